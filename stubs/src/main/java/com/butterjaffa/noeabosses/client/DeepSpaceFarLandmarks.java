/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the far landmarks the client knows (the list it was sent, and those in this frame). */
package com.butterjaffa.noeabosses.client;

import java.util.ArrayList;
import java.util.List;

import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;

import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class DeepSpaceFarLandmarks {
    private static List<DeepSpaceLandmarksPacket.Entry> entries = new ArrayList<>();
    private static List<DeepSpaceLandmarksPacket.Entry> frameBodies = new ArrayList<>();

    private DeepSpaceFarLandmarks() {}

    public static void receive(DeepSpaceLandmarksPacket packet) {
        entries = new ArrayList<>(packet.entries());
        frameBodies = new ArrayList<>(packet.entries());
    }

    public static List<DeepSpaceLandmarksPacket.Entry> entries() { return List.copyOf(entries); }

    /** The distance from a point to the nearest known star, or infinity. */
    private static double nearestStarDistance(Vec3 from) {
        double best = Double.POSITIVE_INFINITY;
        for (DeepSpaceLandmarksPacket.Entry e : entries) {
            if (e.isStar()) best = Math.min(best, Math.sqrt(from.m_82531_(e.x(), e.y(), e.z())));
        }
        return best;
    }

    /** Draws a far body and a tinted point of light (nothing is drawn here). */
    private static void renderPlanet(DeepSpaceLandmarksPacket.Entry entry, PoseStack pose, MultiBufferSource buffers, double sightRange, float age) { }
    private static void renderTintedBillboard(PoseStack pose, MultiBufferSource buffers, Minecraft client, ResourceLocation texture, float apparentPx, int color, float alpha) { }
}
