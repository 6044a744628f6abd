/*
 * Cancels GalaxyClientState.hud at its start on every frame where PodJumpClient.ownsScreen() is
 * true; on all other frames hud runs unchanged.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.GalaxyClientState;
import com.cysator.client.PodJumpClient;

import net.minecraftforge.client.event.RenderGuiEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the galaxy HUD while a pod jump owns the screen. */
@Mixin(value = GalaxyClientState.class, remap = false)
public abstract class TravelAutopilotHudMixin {

    /**
     * The static hook receives the same RenderGuiEvent.Post that hud does, and require = 0 lets
     * the game load if hud is absent.
     */
    @Inject(method = "hud", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$restDuringFold(RenderGuiEvent.Post event, CallbackInfo ci) {
        if (PodJumpClient.ownsScreen()) ci.cancel();
    }
}
