/*
 * Fills in saga requirements that the locked-transformations mod leaves blank. After
 * TransformationLockConfig.getRequiredSaga returns a null or empty string, LockedForms.requirement
 * is asked with the same skill, level and race. A non-empty answer from the other mod always wins.
 */
package com.cysator.mixin;

import com.cysator.compat.LockedForms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.lcd.dmzlockedtransformations.config.TransformationLockConfig", remap = false)
public abstract class LockedTransformationsMixin {

    @Inject(method = "getRequiredSaga", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$ourForms(String skill, int level, String race,
                                           CallbackInfoReturnable<String> cir) {
        String theirs = cir.getReturnValue();
        if (theirs == null || theirs.isEmpty()) {
            String ours = LockedForms.requirement(skill, level, race);
            // An empty answer here keeps the original null or empty value, so callers still see
            // "no requirement".
            if (!ours.isEmpty()) {
                cir.setReturnValue(ours);
            }
        }
    }
}
