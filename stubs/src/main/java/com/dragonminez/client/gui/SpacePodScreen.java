/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class SpacePodScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public SpacePodScreen() {
        super(Component.m_237113_(""));
    }

    /** The list of planets (nothing is drawn here). */
    private void renderPlanetList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); graphics.m_280637_(0, 0, f_96543_, f_96544_, 0xFF404040); }
}
