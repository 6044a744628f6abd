/*
 * Rewrites the first Integer[] argument of RealisticFormEconomy.prices at its start, before the
 * method reads it.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.RealisticFormEconomy;
import com.cysator.progression.RealisticProgression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets {@link RealisticProgression#prices} supply the price tiers of our groups
 * while the realistic mode and its story pricing are active.
 */
@Mixin(value = RealisticFormEconomy.class, remap = false)
public abstract class NoeaRealisticPricesMixin {

    /**
     * The handler receives the modifiable argument, then all of the prices method's own
     * parameters, and sameOriginal is that same array again. RealisticProgression.prices replaces
     * it only when active and story are both true; otherwise the original array is kept.
     */
    @ModifyVariable(method = "prices", at = @At("HEAD"), argsOnly = true, ordinal = 0,
            require = 0, remap = false)
    private static Integer[] cysator$ourGroupsInTheTiers(Integer[] original, String race, String skill,
                                                          Integer[] sameOriginal, boolean active, boolean story,
                                                          double multiplier) {
        return active && story ? RealisticProgression.prices(race, skill, original) : original;
    }
}
