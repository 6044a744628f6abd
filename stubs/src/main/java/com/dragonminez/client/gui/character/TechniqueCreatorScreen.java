/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class TechniqueCreatorScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public TechniqueCreatorScreen(Screen parent) {
        super(Component.m_237113_(""));
    }

    /** The progress bar and the colour picker's backdrop (nothing is drawn here). */
    private void renderProgress(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000); }
    private void renderColorPickerBackground(GuiGraphics graphics, int x, int y) { graphics.m_280509_(x, y, x + 100, y + 100, 0xC0000000); }
}
