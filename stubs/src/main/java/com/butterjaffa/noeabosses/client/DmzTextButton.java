/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: a text button (a mixin target). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

public abstract class DmzTextButton extends AbstractButton {
    /** Whether the button shows as chosen (never here). */
    private final java.util.function.BooleanSupplier selected = () -> false;

    public DmzTextButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Draws the button: its label in the middle. */
    @Override
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280139_(g, net.minecraft.client.Minecraft.m_91087_().f_91062_, 0xFFFFFF);
    }
}
