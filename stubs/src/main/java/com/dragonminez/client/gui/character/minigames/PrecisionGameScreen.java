/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character.minigames), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character.minigames;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class PrecisionGameScreen extends net.minecraft.client.gui.screens.Screen {
    public PrecisionGameScreen() {
        super(Component.m_237113_(""));
    }

    /** A target circle (nothing is drawn here). */
    private void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int colorType) { }
}
