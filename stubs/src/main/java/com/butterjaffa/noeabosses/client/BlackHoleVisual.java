/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the look of a black hole (its seed from where it hangs); drawing is not rebuilt. */
package com.butterjaffa.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public final class BlackHoleVisual {
    private BlackHoleVisual() {}

    public static long seed(double x, double z) {
        long h = Double.doubleToLongBits(Math.floor(x)) * 31L + Double.doubleToLongBits(Math.floor(z));
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        return h ^ (h >>> 33);
    }

    /** Draws a black hole (nothing is drawn here). */
    public static void render(PoseStack pose, MultiBufferSource buffers, float displayRadius, float shellRadius, long seed, double eyeDistance, boolean firstPerson) { }
}
