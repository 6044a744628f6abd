/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class CharacterStatsScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    /** Whether the stats are drawn as a hexagon instead of a list. */
    private boolean useHexagonView;

    public CharacterStatsScreen() {
        super(Component.m_237113_(""));
    }

    /** The tooltip on the TP multiplier (nothing is drawn here). */
    private void renderTpMultiplierInfo(GuiGraphics graphics, int mouseX, int mouseY) {
        com.dragonminez.client.util.TextUtil.renderAdvancedTooltip(graphics, f_96547_, mouseX, mouseY, f_96543_, f_96544_, Component.m_237119_(), java.util.List.of(), java.util.List.of(), 200);
    }

    /** The stats hexagon of the hexagon view (nothing is drawn here). */
    private void drawHexagon(GuiGraphics graphics, int centerX, int centerY, float[] pointsX, float[] pointsY, float[] maxPointsX, float[] maxPointsY) { }
}
