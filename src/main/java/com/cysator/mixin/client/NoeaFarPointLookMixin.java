/*
 * Hooks the far landmark renderer: renderPlanet passes each planet's landmark id to
 * SpaceVisuals.farBody before it draws, and renderTintedBillboard lets SpaceVisuals.point replace
 * two specific billboard textures. The planet hook never cancels, so the planet render always goes
 * on; the billboard hook cancels only when point draws.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.client.DeepSpaceFarLandmarks;
import com.cysator.client.space.SpaceVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DMZ Ultra draw the far deep space landmarks: each planet is marked
 * by its landmark id, and the star and world billboards may be replaced.
 */
@Mixin(value = DeepSpaceFarLandmarks.class, remap = false)
public abstract class NoeaFarPointLookMixin {

    @Inject(
            method = "renderPlanet",
            at = @At("HEAD"),
            require = 0,
            remap = false)
    private static void cysator$farBody(DeepSpaceLandmarksPacket.Entry entry, PoseStack pose,
            MultiBufferSource buffers, double sightRange, float age, CallbackInfo callback) {
        SpaceVisuals.farBody(entry.id());
    }

    @Inject(
            method = "renderTintedBillboard",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$point(PoseStack pose, MultiBufferSource buffers, Minecraft client,
            ResourceLocation texture, float apparentPx, int color, float alpha, CallbackInfo callback) {
        // Without a texture there is nothing to match, so the billboard draws unchanged.
        if (texture == null) {
            return;
        }

        final String path = texture.m_135815_();
        // Only the star glow and the world quad are taken over, matched by
        // namespace and path; every other billboard is drawn as before.
        final boolean star = "noeabosses".equals(texture.m_135827_())
                && path.endsWith("deep_space/celestial_glow.png");
        final boolean world = "minecraft".equals(texture.m_135827_())
                && path.endsWith("block/white_concrete.png");

        // star tells point which case it got: true for the glow, false for the world quad. Any
        // other texture, such as a noeabosses texture with a different path, never reaches point.
        if ((star || world) && SpaceVisuals.point(pose, star, apparentPx, color)) {
            callback.cancel();
        }
    }
}
