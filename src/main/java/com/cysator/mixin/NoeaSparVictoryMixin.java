/*
 * At the head of MasterFusionService.recordSparVictory, adds one SPARS_WON progress to the
 * player's Journal missions. The hook does not cancel, so Noea still records the win itself.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts a spar won against one of Noea's masters toward the Journal's
 * missions.
 * <p>
 * The win is recorded at the head of
 * {@code MasterFusionService#recordSparVictory(ServerPlayer, String)}.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.MasterFusionService", remap = false)
public abstract class NoeaSparVictoryMixin {

    @Inject(method = "recordSparVictory(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)V",
            at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$sparWon(ServerPlayer player, String master, CallbackInfo ci) {
        // A null player is ignored. The master name is never read, so a win against any master
        // counts the same.
        if (player == null) return;
        // This runs before Noea's own recording, so a Journal failure is caught and logged as a
        // warning here and cannot stop the victory from being recorded.
        try {
            Journal.progress(player, Missions.Trigger.SPARS_WON, 1L);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.warn("[Journal] A spar won in Dragon Block Noea's sparring could not be counted: {}",
                    failure.toString());
        }
    }
}
