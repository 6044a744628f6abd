/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the mod's small widget kit (an accent-coloured button). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class NoeaUi {
    private NoeaUi() {}

    /** A button with an accent colour that runs the action when pressed. */
    public static Button button(int x, int y, int width, int height, String label, int accent, Runnable action) {
        return new Button(x, y, width, height, Component.m_237113_(label == null ? "" : label),
                b -> { if (action != null) action.run(); }, text -> text.get()) {
            @Override
            protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                panel(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), accent);
                super.m_87963_(g, mouseX, mouseY, partialTick);
            }
        };
    }

    /** A framed panel in the accent colour; drawing is not rebuilt, so it does nothing. */
    public static void panel(GuiGraphics g, int x, int y, int width, int height, int accent) {
    }
}
