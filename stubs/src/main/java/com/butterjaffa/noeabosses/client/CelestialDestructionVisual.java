/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the drawing of a body's end; drawing is not rebuilt, so it does nothing. */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public final class CelestialDestructionVisual {
    private CelestialDestructionVisual() {}

    /** Draws a body's end (nothing is drawn here). */
    public static void render(PoseStack pose, MultiBufferSource buffers, CelestialDestructionPacket packet, float blocks, float age, Vec3 cameraPosition, boolean firstPerson) { }
}
