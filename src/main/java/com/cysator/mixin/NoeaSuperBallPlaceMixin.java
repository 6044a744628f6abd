/*
 * Rewrites the result of DeepSpaceEvents.getSuperDragonBallPosition at its return. Noea's
 * position, with the draw and star, goes to SuperBallUniverses.place, and a non-null position that
 * differs from Noea's replaces it.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.cysator.multiverse.SuperBallUniverses;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Places each super dragon ball in its own universe.
 * <p>
 * Noea's position for a ball is handed to
 * {@link SuperBallUniverses#place}; when that gives a different position,
 * the ball is placed there instead.
 */
@Mixin(value = DeepSpaceEvents.class, remap = false)
public abstract class NoeaSuperBallPlaceMixin {

    @Inject(method = "getSuperDragonBallPosition", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$eachInItsUniverse(long draw, int star, CallbackInfoReturnable<BlockPos> cir) {
        // Noea's result is passed to place as it is, including when it is null.
        BlockPos noea = cir.getReturnValue();
        BlockPos ours = SuperBallUniverses.place(draw, star, noea);
        // A null from place, or an equal position, leaves Noea's answer standing; setReturnValue
        // is called only on a real change.
        if (ours != null && !ours.equals(noea)) {
            cir.setReturnValue(ours);
        }
    }
}
