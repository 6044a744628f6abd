/*
 * Reports a planet restoration to CelestialEnd by id, after DeepSpaceSavedData.restorePlanet has
 * returned, and only when that call reported success.
 */
package com.cysator.mixin;

import com.cysator.multiverse.CelestialEnd;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceSavedData", remap = false)
public abstract class EndRestoreMixin {

    @Inject(method = "restorePlanet", at = @At("RETURN"), require = 0, remap = false)
    private void cysator$restored(long id, CallbackInfoReturnable<Boolean> callback) {
        // Boolean.TRUE.equals also treats a null return value as failure, without a
        // NullPointerException from unboxing.
        if (Boolean.TRUE.equals(callback.getReturnValue())) {
            CelestialEnd.restored(id);
        }
    }
}
