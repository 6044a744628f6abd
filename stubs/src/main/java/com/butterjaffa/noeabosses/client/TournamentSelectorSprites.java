/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the tournament selector sprites (a mixin target). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class TournamentSelectorSprites {

    /** Draws a whole sprite sheet scaled into a box. */
    public static void blitScaled(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int sourceWidth, int sourceHeight) {
        graphics.m_280163_(texture, x, y, 0.0f, 0.0f, width, height, sourceWidth, sourceHeight);
    }
}
