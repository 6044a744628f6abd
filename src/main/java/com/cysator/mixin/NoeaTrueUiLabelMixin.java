/*
 * Forces TrueUltraInstinct.unlocked to answer false for every StatsData by setting the return
 * value at its head, so Noea's own check never runs.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.TrueUltraInstinct;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Noea's {@code TrueUltraInstinct.unlocked} always answer false, so
 * Noea's True Ultra Instinct never counts as unlocked.
 */
@Mixin(value = TrueUltraInstinct.class, remap = false)
public abstract class NoeaTrueUiLabelMixin {

    /**
     * Unlike the other hooks in this package, this one gives no require = 0, so Mixin's default
     * requirement applies to finding unlocked.
     */
    @Inject(method = "unlocked", at = @At("HEAD"), cancellable = true)
    private static void cysator$signKeepsItsName(StatsData stats, CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }
}
