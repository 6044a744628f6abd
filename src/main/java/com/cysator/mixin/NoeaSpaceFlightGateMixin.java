/*
 * Replaces the answer of DeepSpaceTravel.hasUnlockedSpaceFlight at its head with
 * SpaceAccess.saiyanSagaDone(player) whenever SpaceAccess.ours() is true. When ours() is false,
 * nothing is set and Noea's own check runs.
 */
package com.cysator.mixin;

import com.cysator.multiverse.SpaceAccess;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Unlocks space flight once the player has finished the Saiyan Saga.
 * <p>
 * While {@link SpaceAccess#ours()} holds, Noea's
 * {@code hasUnlockedSpaceFlight} answers with
 * {@link SpaceAccess#saiyanSagaDone} instead of its own check.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceTravel", remap = false)
public abstract class NoeaSpaceFlightGateMixin {

    @Inject(method = "hasUnlockedSpaceFlight", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$afterSaiyanSaga(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        if (SpaceAccess.ours()) {
            // Setting the return value on this cancellable callback ends the method here, so
            // Noea's check is skipped.
            cir.setReturnValue(SpaceAccess.saiyanSagaDone(player));
        }
    }
}
