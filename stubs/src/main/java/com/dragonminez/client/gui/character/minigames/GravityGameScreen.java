/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character.minigames), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character.minigames;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class GravityGameScreen extends net.minecraft.client.gui.screens.Screen {
    public GravityGameScreen() {
        super(Component.m_237113_(""));
    }

    /** The game's board (nothing is drawn here). */
    private void renderGame(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); graphics.m_280637_(0, 0, f_96543_, f_96544_, 0xFF404040); }
}
