/*
 * Hooks the deep-space encounter service so that Conquest can take over minion counting, champion
 * completion, final encounters, stranded recovery and combat stat scaling. The injections at the
 * start and end of handleDeath bracket it: Conquest.enter runs before the two redirected calls
 * inside it, and Conquest.leave runs after it returns. This means any state that enter sets is in
 * place while those redirects run. Every hook uses require = 0, so a target method or call that
 * cannot be found is skipped without error, and the original behaviour stays.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.cysator.conquest.Conquest;
import com.cysator.conquest.ConquestScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceEncounterService", remap = false)
public abstract class NoeaWaveConquestMixin {

    /**
     * Runs first in handleDeath, before the minion-kill and completion calls redirected below.
     * This gives Conquest the level, victim and player for the whole death.
     */
    @Inject(method = "handleDeath", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$enter(ServerLevel level, LivingEntity victim, ServerPlayer player,
            CallbackInfoReturnable<Boolean> callback) {
        Conquest.enter(level, victim, player);
    }

    /**
     * Replaces the saved data's own minion-kill recording. Whatever boolean Conquest returns is
     * handed back to handleDeath in place of the original result.
     */
    @Redirect(method = "handleDeath", at = @At(value = "INVOKE",
            target = "Lcom/butterjaffa/noeabosses/DeepSpaceSavedData;recordPlanetMinionKill(JI)Z"),
            require = 0, remap = false)
    private static boolean cysator$wave(DeepSpaceSavedData data, long planetKey, int fallbackTarget) {
        return Conquest.minionKill(data, planetKey, fallbackTarget);
    }

    /**
     * Replaces completePlanet. If championDown returns true, neither completePlanet nor
     * completeMission runs. If it returns false, completeMission gets the same player, key, tier
     * and direct flag, but not the level.
     */
    @Redirect(method = "handleDeath", at = @At(value = "INVOKE",
            target = "Lcom/butterjaffa/noeabosses/DeepSpaceEncounterService;completePlanet(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;JIZ)V"),
            require = 0, remap = false)
    private static void cysator$champion(ServerLevel level, ServerPlayer player, long planetKey,
            int planetTier, boolean direct) {
        if (!Conquest.championDown(level, player, planetKey, planetTier, direct)) {
            DeepSpaceEncounterService.completeMission(player, planetKey, planetTier, direct);
        }
    }

    /**
     * Fires at each return point of handleDeath, undoing enter once the redirected calls are
     * finished.
     */
    @Inject(method = "handleDeath", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$leave(ServerLevel level, LivingEntity victim, ServerPlayer player,
            CallbackInfoReturnable<Boolean> callback) {
        Conquest.leave();
    }

    /**
     * If Conquest takes the final encounter for this planet, the original setup is cancelled
     * completely and the encounter coordinates are unused.
     */
    @Inject(method = "beginFinalEncounter", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$finalEncounter(ServerLevel level, ServerPlayer player, long planetKey,
            int planetTier, double encounterX, double encounterY, double encounterZ, CallbackInfo callback) {
        if (Conquest.finalEncounter(level, player, planetKey)) {
            callback.cancel();
        }
    }

    /**
     * Stranded-encounter recovery is skipped for any planet Conquest reports as its own; other
     * planets recover as usual.
     */
    @Inject(method = "recoverStrandedEncounter", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$stranded(ServerPlayer player, long planetKey, int tier, int strip,
            long deadline, CallbackInfo callback) {
        if (Conquest.ownsEncounter(planetKey)) {
            callback.cancel();
        }
    }

    /**
     * When ConquestScaling.hold returns true, the original stat application is cancelled, and so
     * is the full heal when fullHeal was requested.
     */
    @Inject(method = "applyEncounterCombatStats(Lnet/minecraft/world/entity/LivingEntity;DZ)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$keepMatched(net.minecraft.world.entity.LivingEntity entity, double exactPower,
            boolean fullHeal, CallbackInfo callback) {
        if (ConquestScaling.hold(entity, fullHeal)) {
            callback.cancel();
        }
    }
}
