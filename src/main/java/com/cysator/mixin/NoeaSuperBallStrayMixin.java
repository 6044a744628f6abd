/*
 * Checks a SuperDragonBallEntity at the head of its tick. When SuperBallUniverses.stray reports
 * the ball, it is logged, removed through m_146870_, and the rest of that tick is cancelled. Both
 * tick and m_8119_ are listed as targets, so the hook applies under either method name.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.entity.SuperDragonBallEntity;
import com.cysator.CysaTor;
import com.cysator.multiverse.SuperBallUniverses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes a super dragon ball that is left lying where it no longer
 * belongs, because its place now lies in another universe.
 */
@Mixin(value = SuperDragonBallEntity.class, remap = false)
public abstract class NoeaSuperBallStrayMixin {

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$leftoverGoes(CallbackInfo ci) {
        // The cast through Object lets this mixin class refer to the entity it is merged into.
        SuperDragonBallEntity self = (SuperDragonBallEntity) (Object) this;
        // Checked once every 40 ticks.
        if (self.f_19797_ % 40 != 5 || self.m_213877_() || !SuperBallUniverses.stray(self)) {
            return;
        }
        CysaTor.LOGGER.info("[SuperDragonBalls] The {}-star ball left at {} is gone: it lies in another universe now.",
                self.getStar(), self.m_20183_());
        self.m_146870_();
        // Cancelling skips the rest of the tick for the ball just removed.
        ci.cancel();
    }
}
