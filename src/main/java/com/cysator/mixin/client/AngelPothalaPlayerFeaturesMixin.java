/*
 * Applies the same begin and end bracketing to NoE's static renderAtHead, which draws a feature at
 * the player's head and returns a Boolean. The handlers repeat every target parameter, including
 * the movement and yaw values, because Mixin matches handlers against the target's descriptor.
 * Only the player argument is used.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.V090Data;
import com.cysator.client.AngelPothalaRender;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks the player while NoE's head feature renders, so AngelPothalaRender
 * knows whose Pothala is being drawn.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.FusionMobPlayerFeatures", remap = false)
public abstract class AngelPothalaPlayerFeaturesMixin {

    /**
     * CallbackInfoReturnable is required because the target returns a value, even though neither
     * hook reads or changes it.
     */
    @Inject(method = "renderAtHead", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$trackPlayer(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                             AbstractClientPlayer player, V090Data data,
                                             float bodyYawDegrees, float eyeHeight, boolean bobMirror,
                                             double distanceMoved, double moveSpeed, double bob,
                                             float headYaw, CallbackInfoReturnable<Boolean> callback) {
        // Begins at entry so AngelPothalaRender sees this player for the whole head-feature draw.
        AngelPothalaRender.begin(player);
    }

    @Inject(method = "renderAtHead", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$untrackPlayer(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                               AbstractClientPlayer player, V090Data data,
                                               float bodyYawDegrees, float eyeHeight, boolean bobMirror,
                                               double distanceMoved, double moveSpeed, double bob,
                                               float headYaw, CallbackInfoReturnable<Boolean> callback) {
        // A RETURN hook is inserted before each return in renderAtHead, so every normal exit
        // clears the player.
        AngelPothalaRender.end();
    }
}
