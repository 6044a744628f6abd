/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the look of bodies (textures, air and star colours); drawing is not rebuilt, so render does nothing. */
package com.butterjaffa.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class CelestialVisual {
    private static final int[] STARS = {0xFFF4C0, 0xFFC46A, 0xFF7A4A, 0xB8D4FF, 0xFFFFFF, 0xFFE08A};
    private static final int[] AIRS = {0x87B5FF, 0xFFB37A, 0xB8FFB0, 0xD0A0FF, 0xA0E8FF, 0xFFD0D0};

    private CelestialVisual() {}

    public static ResourceLocation texture(long planet, long seed, int kind, int palette) {
        return new ResourceLocation("noeabosses", "textures/celestial/" + (kind == 4 ? "star" : kind == 2 ? "gas" : kind == 1 ? "moon" : "planet")
                + "_" + Math.floorMod(palette, 6) + ".png");
    }

    public static int starColor(int palette) { return STARS[Math.floorMod(palette, STARS.length)]; }

    /** The colour of a world's air; 0 for airless ones (moons). */
    public static int air(long id, int palette) { return AIRS[Math.floorMod(palette, AIRS.length)]; }

    public static void render(PoseStack pose, MultiBufferSource buffers, long id, long seed, int kind, int palette,
                              float radius, float turning, int segments, Vec3 light, Vec3 eye) {
    }

    /** The parts of a body: its sphere, rings, a star's corona and prominences, the air and a body seen in a world's sky (nothing is drawn here). */
    private static void sphere(PoseStack pose, VertexConsumer consumer, int resolution, float radius, int seed, Vec3 light, float emission) { }
    private static void rings(PoseStack pose, MultiBufferSource buffers, float planetRadius, long seed, int segments, boolean flip) {
        pose.m_85836_();
        buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(texture(0, seed, 0, 0)));
        pose.m_85849_();
    }
    private static void corona(PoseStack pose, MultiBufferSource buffers, float radius, int color, float alpha, long seed, int segments) { }
    private static void prominences(PoseStack pose, MultiBufferSource buffers, float radius, int color, float alpha, long seed) { }
    private static void atmosphere(PoseStack pose, MultiBufferSource buffers, int seed, int color, Vec3 cameraDirection, Vec3 light) { }
    public static void sky(PoseStack pose, long id, long seed, int kind, int palette, float radius, float age, Vec3 sunlight) { }
}
