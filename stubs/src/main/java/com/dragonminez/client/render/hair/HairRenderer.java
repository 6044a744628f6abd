/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.hair), which cannot be had here: the hair renderer (a mixin target). */
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

public class HairRenderer {

    /** Draws a hairstyle, fading into another (nothing is drawn here). */
    public static void render(PoseStack pose, MultiBufferSource buffers, CustomHair hair, CustomHair fade, float width, Character character, StatsData stats,
                              AbstractClientPlayer player, float[] colorA, float[] colorB, boolean shadow, boolean glow, float alpha,
                              int light, int overlay, float x, float y, float z) {
        // each strand in its own colour, or the hair's
        for (com.dragonminez.common.hair.HairStrand strand : hair.getStrands()) { float[] color = strand.hasCustomColor() ? strand.getRgbColor() : colorA; }
    }
}
