/*
 * Lets CelestialRewards replace planet destruction rewards and watch detonation ticks. At the head
 * of grantDestructionRewards, when CelestialRewards.ours() is true, grant runs instead and the
 * original is cancelled; otherwise the original runs. handlePlanetDetonationTick is only observed:
 * detonationTick receives the level, the body and the tick number, and then the original
 * continues.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.multiverse.CelestialRewards;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceEvents", remap = false)
public abstract class NoeaCelestialRewardMixin {

    @Inject(method = "grantDestructionRewards", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$scaledReward(ServerPlayer player, DeepSpacePlanetEntity body, CallbackInfo callback) {
        if (CelestialRewards.ours()) {
            CelestialRewards.grant(player, body);
            callback.cancel();
        }
    }

    @Inject(method = "handlePlanetDetonationTick", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$collapse(ServerLevel level, DeepSpacePlanetEntity body, int tick,
            CallbackInfo callback) {
        CelestialRewards.detonationTick(level, body, tick);
    }
}
