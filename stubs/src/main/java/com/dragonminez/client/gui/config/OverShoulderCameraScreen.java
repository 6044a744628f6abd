/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.config), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.config;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class OverShoulderCameraScreen extends net.minecraft.client.gui.screens.Screen {
    public OverShoulderCameraScreen(Screen parent) {
        super(Component.m_237113_(""));
    }

    /** A slider (nothing is drawn here). */
    private void renderSlider(GuiGraphics graphics, int x, int y, int width, float value) { graphics.m_280509_(x, y, x + width, y + 4, 0xC0000000); }
}
