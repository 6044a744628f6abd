/*
 * Builds and uploads RGBA textures for the space renderers. bytes fills a fixed 256 × 256 noise
 * pattern from a chained splitmix64 hash, and texture uploads that pattern once and keeps it.
 * upload turns any RGBA byte array into a DynamicTexture with chosen wrapping and optional
 * mipmaps; SpaceMaps also uses it for baked maps and band strips.
 */
package com.cysator.client.space;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL30;

@OnlyIn(Dist.CLIENT)
public final class SpaceNoise {
    private SpaceNoise() {}

    /**
     * Made on the first texture call and kept; nothing here releases it.
     */
    private static DynamicTexture tex;

    /** One dimension of the noise texture. */
    public static final int SIZE = 256;

    /**
     * Four channels of hashed noise:
     * R - one random byte per texel
     * G - R again, shifted by (37, 17) with wrap-around
     * B - a second random byte per texel
     * A - a third random byte per texel
     */
    static byte[] bytes() {
        int[] layerR = new int[SIZE * SIZE];
        int[] layerB = new int[SIZE * SIZE];
        int[] layerA = new int[SIZE * SIZE];
        // A fixed start state makes the pattern identical on every run.
        long state = 0x5DEECE66DL;
        for (int i = 0; i < layerR.length; i++) {
            // Each texel folds its index into the previous state, so every hash depends on all
            // earlier ones. R, B and A take separate byte windows of each hash: bits 24-31, 40-47
            // and 52-59.
            state = mix(state + 0x9E3779B97F4A7C15L * (i + 1));
            layerR[i] = (int) (state >>> 24) & 0xFF;
            layerB[i] = (int) (state >>> 40) & 0xFF;
            layerA[i] = (int) (state >>> 52) & 0xFF;
        }
        byte[] out = new byte[SIZE * SIZE * 4];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int i = x + y * SIZE;
                // Masking with SIZE - 1 wraps because SIZE is a power of two: texel (230, 250)
                // reads R from (11, 11).
                int shifted = ((x + 37) & (SIZE - 1)) + ((y + 17) & (SIZE - 1)) * SIZE;
                // Row-major RGBA bytes, the order upload reads them in.
                out[i * 4] = (byte) layerR[i];
                out[i * 4 + 1] = (byte) layerR[shifted];
                out[i * 4 + 2] = (byte) layerB[i];
                out[i * 4 + 3] = (byte) layerA[i];
            }
        }
        return out;
    }

    /** splitmix64's finalizer; zero maps to zero, so the state is seeded away from it. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public static DynamicTexture texture() {
        if (tex == null) {
            tex = upload(bytes(), SIZE, SIZE, true, true, false);
        }
        return tex;
    }

    /**
     * Uploads RGBA bytes as a linearly filtered texture, repeating or clamped
     * on each axis, optionally with a full mipmap chain. The in-memory image
     * is released once uploaded.
     */
    static DynamicTexture upload(byte[] rgba, int w, int h, boolean wrapU,
                                 boolean wrapV, boolean mipmapped) {
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = (x + y * w) * 4;
                // Repacked with alpha in the top byte and red in the lowest, the layout this image
                // call takes.
                img.m_84988_(x, y,
                        ((rgba[p + 3] & 0xFF) << 24) | ((rgba[p + 2] & 0xFF) << 16)
                                | ((rgba[p + 1] & 0xFF) << 8) | (rgba[p] & 0xFF));
            }
        }
        DynamicTexture made = new DynamicTexture(img);
        made.m_117966_();
        GlStateManager._texParameter(3553, 10242, wrapU ? 10497 : 33071); // GL_TEXTURE_WRAP_S: repeat or clamp to edge
        GlStateManager._texParameter(3553, 10243, wrapV ? 10497 : 33071); // GL_TEXTURE_WRAP_T: repeat or clamp to edge
        GlStateManager._texParameter(3553, 10240, 9729);   // GL_TEXTURE_MAG_FILTER

        if (mipmapped) {
            // floor(log2) of the longer side: a 512 × 256 map gives 31 - 22 = 9, so the chain runs
            // down to 1 × 1.
            int levels = 31 - Integer.numberOfLeadingZeros(Math.max(w, h));
            GlStateManager._texParameter(3553, 33085, levels);
            GlStateManager._texParameter(3553, 33083, (float) levels);
            GL30.glGenerateMipmap(3553);
            GlStateManager._texParameter(3553, 10241, 9987); // GL_LINEAR_MIPMAP_LINEAR
        } else {
            // Without mipmaps, minification uses the same linear filter as magnification.
            GlStateManager._texParameter(3553, 10241, 9729);
        }
        made.m_117988_(null);
        return made;
    }
}
