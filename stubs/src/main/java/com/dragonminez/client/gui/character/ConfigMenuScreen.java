/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class ConfigMenuScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public ConfigMenuScreen() {
        super(Component.m_237113_(""));
    }

    /** The list of config files (nothing is drawn here). */
    private void renderConfigsList(GuiGraphics graphics, int mouseX, int mouseY) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
}
