/*
 * Intercepts the start of the NoeaBosses black hole render and asks SpaceVisuals.blackHole to draw
 * it instead; a true result cancels the original, a false one lets it draw as usual. The buffer
 * source and eye distance are not passed on.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.BlackHoleVisual;
import com.cysator.client.space.SpaceVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DMZ Ultra draw the black hole in place of the NoeaBosses visual.
 */
@Mixin(value = BlackHoleVisual.class, remap = false)
public abstract class NoeaBlackHoleLookMixin {

    @Inject(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;FFJDZ)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$tracedHole(PoseStack pose, MultiBufferSource buffers, float displayRadius,
            float shellRadius, long seed, double eyeDistance, boolean firstPerson, CallbackInfo callback) {
        // The caller's pose stack is handed over as is, so SpaceVisuals draws in the transform the
        // original render would have used.
        if (SpaceVisuals.blackHole(pose, displayRadius, shellRadius, seed, firstPerson)) {
            callback.cancel();
        }
    }
}
