/*
 * Hooks the return of RealisticModeService.targetMultiplier and passes the computed value, with
 * race, group and key, to RealisticProgression.multiplier, then substitutes its answer;
 * displayName is not used.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.RealisticModeService;
import com.cysator.progression.RealisticProgression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link RealisticProgression} adjust the realistic mode's target
 * multiplier for our forms.
 */
@Mixin(value = RealisticModeService.class, remap = false)
public abstract class NoeaRealisticFormsMixin {

    @Inject(method = "targetMultiplier", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private static void cysator$ourFormsOnTheScale(String race, String group, String key, String displayName,
                                                    CallbackInfoReturnable<Double> callback) {
        final double noea = callback.getReturnValueD();
        final double ours = RealisticProgression.multiplier(race, group, key, noea);
        // Double.compare treats two NaNs as equal and 0.0 and -0.0 as different. The return value
        // is replaced only when the result really changes, e.g. 1.5 coming back as 1.5 is left
        // alone.
        if (Double.compare(ours, noea) != 0) {
            callback.setReturnValue(ours);
        }
    }
}
