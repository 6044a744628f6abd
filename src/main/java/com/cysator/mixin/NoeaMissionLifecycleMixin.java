/*
 * Observes PlanetMissionData at the return of start and finish and forwards each outcome to
 * Conquest without altering it. Neither hook is cancellable, so mission behaviour stays as the
 * original defines it.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.PlanetMissionData;
import com.cysator.conquest.Conquest;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports planet missions starting and finishing to {@link Conquest}.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.PlanetMissionData", remap = false)
public abstract class NoeaMissionLifecycleMixin {

    /** Passes on the mission that {@code start} returned. */
    @Inject(method = "start", at = @At("RETURN"), require = 0, remap = false)
    private void cysator$started(long planet, UUID owner, String name, double power, int mode,
                                  CallbackInfoReturnable<PlanetMissionData.Mission> result) {
        // The returned mission is forwarded as is, with no null check, so Conquest.missionStarted
        // receives whatever start produced.
        Conquest.missionStarted(planet, result.getReturnValue());
    }

    /** Reports a finish only when {@code finish} returned true. */
    @Inject(method = "finish", at = @At("RETURN"), require = 0, remap = false)
    private void cysator$finished(long planet, float tp, int alignment, boolean heroic,
                                   CallbackInfoReturnable<Boolean> result) {
        // A null or false result counts as not finished, so Conquest hears only of finishes the
        // original accepted.
        if (Boolean.TRUE.equals(result.getReturnValue())) {
            Conquest.missionFinished(planet, tp, alignment, heroic);
        }
    }
}
