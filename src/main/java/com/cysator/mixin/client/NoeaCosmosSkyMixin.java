/*
 * Hooks the head of CosmosSky.draw and cancels it whenever SpaceSky.draw reports that it drew the
 * sky.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.CosmosSky;
import com.cysator.client.space.SpaceSky;
import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the DMZ Ultra sky in place of the NoeaBosses cosmos whenever SpaceSky
 * handles it; otherwise the NoeaBosses sky is drawn as before.
 */
@Mixin(value = CosmosSky.class, remap = false)
public abstract class NoeaCosmosSkyMixin {

    @Inject(
            method = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;FF)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$sky(PoseStack pose, float time, float warp, CallbackInfo callback) {
        // Only the pose and warp reach SpaceSky; the time argument is dropped.
        if (SpaceSky.draw(pose, warp)) callback.cancel();
    }
}
