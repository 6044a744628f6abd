/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the deep-space sky; drawing is not rebuilt, so it does nothing. */
package com.butterjaffa.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;

public final class CosmosSky {
    private CosmosSky() {}

    /** Draws the deep-space sky (nothing is drawn here). */
    public static void draw(PoseStack pose, float time, float warp) { }
}
