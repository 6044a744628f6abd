/*
 * Passes the player and the planet entity to CelestialEnd.struck at the head of
 * DeepSpaceEvents.grantDestructionRewards, before any reward is given. It never cancels. Its
 * priority of 1500, above the default of 1000, orders it against NoeaCelestialRewardMixin, which
 * hooks the same method head and can cancel it.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.multiverse.CelestialEnd;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceEvents", remap = false, priority = 1500)
public abstract class EndWitnessMixin {

    @Inject(method = "grantDestructionRewards", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$struck(ServerPlayer player, DeepSpacePlanetEntity body, CallbackInfo callback) {
        CelestialEnd.struck(player, body);
    }
}
