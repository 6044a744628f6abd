/*
 * Scales the three over-shoulder camera distances that GeneralUserConfig returns, using the factor
 * from GiantCamera. Each of the three RETURN injections hands its callback to one shared helper.
 * That helper rewrites the returned value only when the factor is above 1 and the value is a
 * finite number; in every other case the configured value passes through untouched.
 */
package com.cysator.dmz.mixin.client;

import com.cysator.client.GiantCamera;
import com.dragonminez.common.config.GeneralUserConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 把 DMZ 越肩视角的后、上、侧偏移乘以 GiantCamera 的倍率（仅当倍率大于 1）。
 */
@Mixin(value = GeneralUserConfig.class, remap = false)
public abstract class GiantCameraMixin {

    @Inject(method = "getOverShoulderBack", at = @At("RETURN"), cancellable = true, remap = false)
    private void cysator$scaleBack(CallbackInfoReturnable<Float> callback) {
        cysator$scale(callback);
    }

    @Inject(method = "getOverShoulderUp", at = @At("RETURN"), cancellable = true, remap = false)
    private void cysator$scaleUp(CallbackInfoReturnable<Float> callback) {
        cysator$scale(callback);
    }

    @Inject(method = "getOverShoulderSide", at = @At("RETURN"), cancellable = true, remap = false)
    private void cysator$scaleSide(CallbackInfoReturnable<Float> callback) {
        cysator$scale(callback);
    }

    private static void cysator$scale(CallbackInfoReturnable<Float> callback) {
        float factor = GiantCamera.factor();
        Float value = callback.getReturnValue();
        // Factors of 1 or below, null returns and NaN or infinite values are all left alone, so
        // this never pulls the camera closer than configured. For example, a back distance of 4.0
        // with a factor of 2.5 becomes 10.0.
        if (factor > 1.0F && value != null && Float.isFinite(value)) {
            callback.setReturnValue(value * factor);
        }
    }
}
