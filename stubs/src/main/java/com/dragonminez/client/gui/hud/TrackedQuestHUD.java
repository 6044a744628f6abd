/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.hud), which cannot be had here: the tracked-quest HUD panel (a mixin target). */
package com.dragonminez.client.gui.hud;

import net.minecraft.client.gui.GuiGraphics;

public class TrackedQuestHUD {

    /** The tracked quest's panel (nothing is drawn here). */
    private static void renderPanel(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
}
