/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the tournament bracket screen with its styled button (mixin targets). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TournamentBracketScreen extends Screen {
    public TournamentBracketScreen(Component title) {
        super(title);
    }

    /** The bracket's own button look. */
    public abstract static class StyledButton extends AbstractButton {
        public StyledButton(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }

        /** Draws the button: its label in the middle. */
        @Override
        protected void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            m_280139_(g, net.minecraft.client.Minecraft.m_91087_().f_91062_, 0xFFFFFF);
        }
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
