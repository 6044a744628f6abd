/*
 * Takes over DeepSpaceTravel.completePlanetEntry at its head for Planet Vegeta's bodies. When the
 * planet id passes VegetaWorld.isBody, VegetaWorld.open() holds and the player's
 * m_9236_().m_46472_() equals DeepSpaceTravel.SPACE, VegetaWorld.land runs and Noea's entry is
 * cancelled. While Planet Vegeta is not open, the entry falls through to Noea's own code.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.vegeta.VegetaWorld;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lands a player entering Planet Vegeta or its moon from deep space on our
 * own world for it, while Planet Vegeta is open, instead of Noea's planet
 * entry.
 */
@Mixin(value = DeepSpaceTravel.class, remap = false)
public abstract class NoeaVegetaLandingMixin {

    @Inject(method = "completePlanetEntry", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$landOnPlanetVegeta(ServerPlayer player, DeepSpacePlanetEntity planet,
                                                    CallbackInfo ci) {
        // The null checks come first in the && chain, so planet and player are never dereferenced
        // when null.
        if (planet != null && player != null && VegetaWorld.isBody(planet.getPlanetId()) && VegetaWorld.open()
                && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            VegetaWorld.land(player, planet);
            // Cancelling keeps Noea's entry from also running after VegetaWorld.land.
            ci.cancel();
        }
    }
}
