/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the form anatomy screen (a mixin target and a screen the look classes name). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FormAnatomyScreen extends Screen {
    public FormAnatomyScreen(Component title) {
        super(title);
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
