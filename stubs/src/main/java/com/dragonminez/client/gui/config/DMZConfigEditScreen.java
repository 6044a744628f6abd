/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.config), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.config;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DMZConfigEditScreen extends net.minecraft.client.gui.screens.Screen {
    public DMZConfigEditScreen(Screen parent, String file) {
        super(Component.m_237113_(""));
    }

    /** Draws the list's scrollbar (nothing drawn), then the widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(f_96543_ - 6, 0, f_96543_ - 2, f_96544_, 0xFF808080);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
