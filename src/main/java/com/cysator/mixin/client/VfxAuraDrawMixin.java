/*
 * Cancels two of the base aura renderer's draws at their head. The aura shader draw is skipped
 * when VfxAuras.replacesAuras() is true. The single ground pulse is skipped when either
 * replacesAuras() or replacesDust() is true.
 */
package com.cysator.mixin.client;

import com.cysator.client.vfx.VfxAuras;
import com.dragonminez.client.render.effects.AuraRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the base aura draws whenever our own auras or ground dust replace them.
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class VfxAuraDrawMixin {

    /**
     * With require = 0, if this target method cannot be matched the injection is dropped instead
     * of failing the load, and the base draw then runs as usual.
     */
    @Inject(method = "executeAuraShaderDraw", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$flameInstead(CallbackInfo cb) {
        if (VfxAuras.replacesAuras()) cb.cancel();
    }

    @Inject(method = "drawSinglePulseInstance", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$groundInstead(CallbackInfo cb) {
        // The ground pulse goes when either our auras or our dust take over.
        if (VfxAuras.replacesAuras() || VfxAuras.replacesDust()) cb.cancel();
    }
}
