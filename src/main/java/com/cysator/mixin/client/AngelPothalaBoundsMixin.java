/*
 * Brackets NoE's static renderBoundsAccessory with AngelPothalaRender.begin at entry and
 * AngelPothalaRender.end at return. Code that runs during the accessory draw can then tell which
 * player it belongs to. The pair must stay balanced: begin takes the player passed to the target,
 * and end clears it once the draw returns.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.V090Data;
import com.cysator.client.AngelPothalaRender;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the player while NoE's bounds accessory renders, so AngelPothalaRender
 * knows whose accessory is being drawn.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.FusionMobRenderEvents", remap = false)
public abstract class AngelPothalaBoundsMixin {

    @Inject(method = "renderBoundsAccessory", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$trackPlayer(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                             AbstractClientPlayer player, LivingEntity storedMob,
                                             V090Data data, CallbackInfo callback) {
        // Runs before any of the target's drawing, so the player is set for the whole call.
        AngelPothalaRender.begin(player);
    }

    @Inject(method = "renderBoundsAccessory", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$untrackPlayer(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                               AbstractClientPlayer player, LivingEntity storedMob,
                                               V090Data data, CallbackInfo callback) {
        // A RETURN injection is placed before every return in the target, so early exits also
        // reach end.
        AngelPothalaRender.end();
    }
}
