/*
 * Intercepts three static methods of DestroyerRoleService at their start and lets DestroyerDomains
 * decide first. A Destroyer action goes to DestroyerDomains.handle, and the original is skipped
 * only when that call reports true. Planetary judgment and erasure end early with false when
 * outsideOwnUniverse says the planet lies outside the player's universe. Each hook catches
 * RuntimeException and logs it without cancelling, so any failure leaves the original method to
 * run.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.CysaTor;
import com.cysator.divine.DestroyerDomains;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands Destroyer actions for our own gods to {@link DestroyerDomains} and keeps
 * planetary judgment and erasure inside the Destroyer's own universe.
 */
@Mixin(value = DestroyerRoleService.class, remap = false)
public abstract class NoeaDestroyerDomainsMixin {

    /**
     * Runs before the original handle body, and require = 0 lets the game load without error if no
     * such method is found. Cancelling means DestroyerDomains already took the action, so the
     * original must not act on it a second time.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$otherGods(ServerPlayer player, DestroyerAction action, int sourceEntityId,
                                           CallbackInfo callback) {
        try {
            if (DestroyerDomains.handle(player, action, sourceEntityId)) {
                callback.cancel();
            }
        } catch (final RuntimeException failure) {
            // On failure the request falls through to Dragon Block Noea's own handling.
            CysaTor.LOGGER.error("[Destroyer] A request to another god's path failed; it is left to Dragon Block Noea.",
                    failure);
        }
    }

    @Inject(method = "completePlanetaryJudgment", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$judgmentInOwnUniverse(ServerPlayer player, long planetId, boolean liberated,
                                                       CallbackInfoReturnable<Boolean> callback) {
        try {
            if (DestroyerDomains.outsideOwnUniverse(player, planetId)) {
                // On this cancellable callback, setReturnValue also cancels, so the original trial
                // never runs and its caller sees false; a planet inside the player's universe
                // leaves the original untouched.
                callback.setReturnValue(false);
            }
        } catch (final RuntimeException failure) {
            CysaTor.LOGGER.error("[Destroyer] The universe of a judged world could not be worked out; the trial is left to Dragon Block Noea.",
                    failure);
        }
    }

    @Inject(method = "completePlanetaryErasure", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$erasureInOwnUniverse(ServerPlayer player, long planetId,
                                                      CallbackInfoReturnable<Boolean> callback) {
        try {
            // The same test as for judgment is made before erasure, so neither trial can complete
            // outside the player's universe.
            if (DestroyerDomains.outsideOwnUniverse(player, planetId)) {
                callback.setReturnValue(false);
            }
        } catch (final RuntimeException failure) {
            CysaTor.LOGGER.error("[Destroyer] The universe of an erased world could not be worked out; the trial is left to Dragon Block Noea.",
                    failure);
        }
    }
}
