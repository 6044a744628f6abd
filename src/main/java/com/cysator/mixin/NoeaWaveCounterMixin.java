/*
 * Overrides the minion target and kill counts that the saved data reports for a planet, using
 * Conquest's values. Both hooks run at RETURN, after the stored value has been computed. A
 * negative result from Conquest leaves that stored value in place, while zero or more replaces it,
 * so 0 is a real override.
 */
package com.cysator.mixin;

import com.cysator.conquest.Conquest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceSavedData", remap = false)
public abstract class NoeaWaveCounterMixin {

    @Inject(method = "getPlanetMinionTarget", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void cysator$target(long planetKey, CallbackInfoReturnable<Integer> callback) {
        int shown = Conquest.shownTarget(planetKey);
        if (shown >= 0) {
            callback.setReturnValue(shown);
        }
    }

    @Inject(method = "getPlanetMinionKills", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void cysator$kills(long planetKey, CallbackInfoReturnable<Integer> callback) {
        int shown = Conquest.shownKills(planetKey);
        if (shown >= 0) {
            callback.setReturnValue(shown);
        }
    }
}
