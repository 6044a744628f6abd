/*
 * Wraps the base ground-dust and floating-rubble spawners. Each HEAD hook either cancels the call
 * when VfxAuras.replacesDust() holds, or raises VfxImpacts.auraDust(true). The matching RETURN
 * hook lowers the flag again, so it is up only while the base spawn code runs.
 */
package com.cysator.mixin.client;

import com.cysator.client.vfx.VfxAuras;
import com.cysator.client.vfx.VfxImpacts;
import com.dragonminez.client.events.ClientStatsEvents;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Base charge dust and rubble: skipped when ours replaces it, otherwise flagged as
 * aura dust for the duration of the spawn call.
 */
@Mixin(value = ClientStatsEvents.class, remap = false)
public abstract class VfxChargeDustMixin {

    @Inject(method = "spawnGroundDust", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$dustOfOurOwn(Player player, float kiFactor, CallbackInfo cb) {
        // A cancelled call never reaches its RETURN hook, so the flag is raised only on the branch
        // that lets the spawn go ahead.
        if (VfxAuras.replacesDust()) cb.cancel();
        else VfxImpacts.auraDust(true);
    }

    @Inject(method = "spawnGroundDust", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$dustThrown(Player player, float kiFactor, CallbackInfo cb) {
        // Lowers the flag so particles spawned after this call are no longer treated as aura dust.
        VfxImpacts.auraDust(false);
    }

    @Inject(method = "spawnFloatingRubble", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$pebblesOfOurOwn(Player player, float kiFactor, CallbackInfo cb) {
        if (VfxAuras.replacesDust()) cb.cancel();
        else VfxImpacts.auraDust(true);
    }

    @Inject(method = "spawnFloatingRubble", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$pebblesThrown(Player player, float kiFactor, CallbackInfo cb) {
        VfxImpacts.auraDust(false);
    }
}
