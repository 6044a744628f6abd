/*
 * Runs after NoeaBosses' client destroyer state apply has finished and tells
 * DestroyerPathUltraScreen whether the packet asked for the screen to open.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.DestroyerStateS2CPacket;
import com.butterjaffa.noeabosses.client.V095ClientDestroyerState;
import com.cysator.CysaTor;
import com.cysator.client.divine.DestroyerPathUltraScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DMZ Ultra's Destroyer Path screen react once NoeaBosses has applied a
 * destroyer state packet.
 */
@Mixin(value = V095ClientDestroyerState.class, remap = false)
public abstract class NoeaDestroyerPathScreenMixin {

    @Inject(method = "apply", at = @At("TAIL"), require = 0, remap = false)
    private static void cysator$ownScreen(DestroyerStateS2CPacket packet, CallbackInfo callback) {
        try {
            // A null packet counts as no open request, so afterNoea still runs, with false.
            DestroyerPathUltraScreen.afterNoea(packet != null && packet.openScreen());
        } catch (final RuntimeException failure) {
            CysaTor.LOGGER.debug("[Destroyer] DMZ Ultra's Destroyer Path screen was not opened: {}",
                    failure.toString());
        }
    }
}
