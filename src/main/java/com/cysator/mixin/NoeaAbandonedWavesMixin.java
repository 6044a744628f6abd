/*
 * Lets Conquest take over planet mission completion and know which player is acting inside
 * PlanetMissionService.action and ensure. Each of those methods is bracketed: its head hook sets
 * the acting player, and its return hook sets it back to null. Conquest code called between the
 * two can therefore see who triggered it. Within action, the completeMission call goes through
 * only when Conquest.abandonedStart returns false.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.PlanetMissionData;
import com.cysator.conquest.Conquest;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.butterjaffa.noeabosses.PlanetMissionService", remap = false)
public abstract class NoeaAbandonedWavesMixin {

    // Completion is skipped when Conquest takes over the mission as an abandoned start.
    @Redirect(method = "action", at = @At(value = "INVOKE", target = "Lcom/butterjaffa/noeabosses/DeepSpaceEncounterService;completeMission(Lnet/minecraft/server/level/ServerPlayer;JIZ)V"), require = 0, remap = false)
    private static void cysator$waves(ServerPlayer player, long planet, int outcome, boolean rescued) {
        if (!Conquest.abandonedStart(player, planet)) {
            DeepSpaceEncounterService.completeMission(player, planet, outcome, rescued);
        }
    }

    /**
     * The head hook runs before any redirected completeMission call, so the acting player is
     * already set when abandonedStart is consulted.
     */
    @Inject(method = "action", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$actionIn(ServerPlayer player, long planet, int action, CallbackInfo info) {
        Conquest.acting(player);
    }

    /**
     * If action throws, this hook is skipped and the acting player is not cleared here.
     */
    @Inject(method = "action", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$actionOut(ServerPlayer player, long planet, int action, CallbackInfo info) {
        Conquest.acting(null);
    }

    /**
     * Nested calls are not tracked: whichever bracketed method returns first sets the acting
     * player back to null.
     */
    @Inject(method = "ensure", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$ensureIn(ServerPlayer player, long planet,
                                          CallbackInfoReturnable<PlanetMissionData.Mission> result) {
        Conquest.acting(player);
    }

    @Inject(method = "ensure", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$ensureOut(ServerPlayer player, long planet,
                                           CallbackInfoReturnable<PlanetMissionData.Mission> result) {
        Conquest.acting(null);
    }
}
