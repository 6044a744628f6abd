/*
 * Wraps each per-bone renderForBone call of NoE's appearance layer in AngelPothalaRender.begin and
 * end. This way AngelPothalaRender knows the player during that one bone's rendering. Tracking is
 * per call: begin and end run once for every bone drawn, so the player is set and cleared many
 * times per frame.
 */
package com.cysator.mixin.client;

import com.cysator.client.AngelPothalaRender;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Tracks the player while NoE's appearance layer renders each bone, so
 * AngelPothalaRender knows whose overlay is being drawn.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.V090GeoAppearanceLayer", remap = false)
public abstract class AngelPothalaGeoLayerMixin {

    /**
     * At HEAD, before the bone's own rendering, begin records the player argument.
     */
    @Inject(method = "renderForBone", at = @At("HEAD"), require = 0, remap = false)
    private void cysator$trackPlayer(PoseStack pose, AbstractClientPlayer player, GeoBone bone,
                                      RenderType type, MultiBufferSource buffer, VertexConsumer consumer,
                                      float partialTick, int packedLight, int packedOverlay,
                                      CallbackInfo callback) {
        AngelPothalaRender.begin(player);
    }

    @Inject(method = "renderForBone", at = @At("RETURN"), require = 0, remap = false)
    private void cysator$untrackPlayer(PoseStack pose, AbstractClientPlayer player, GeoBone bone,
                                        RenderType type, MultiBufferSource buffer, VertexConsumer consumer,
                                        float partialTick, int packedLight, int packedOverlay,
                                        CallbackInfo callback) {
        // Clears the tracked player on return, so it does not carry into rendering outside this
        // bone's call.
        AngelPothalaRender.end();
    }
}
