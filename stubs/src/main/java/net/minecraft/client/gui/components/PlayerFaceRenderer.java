/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: draws a player's face (nothing drawn). */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {}
}
