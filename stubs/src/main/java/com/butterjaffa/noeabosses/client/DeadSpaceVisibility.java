/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: how visible far space is (fully, until the client hides it). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.renderer.MultiBufferSource;

public final class DeadSpaceVisibility {
    private static volatile float opacity = 1.0F;

    private DeadSpaceVisibility() {}

    public static float opacity() { return opacity; }

    public static boolean hidden() { return opacity <= 0.0F; }

    public static void set(float value) { opacity = Math.max(0.0F, Math.min(1.0F, value)); }

    /** The buffers to draw far space into, faded by the opacity; drawing is not rebuilt, so they are handed back. */
    public static MultiBufferSource fade(MultiBufferSource buffers) { return buffers; }
}
