/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: something a screen renders. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick);
}
