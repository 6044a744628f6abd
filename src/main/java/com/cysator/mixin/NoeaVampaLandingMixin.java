/*
 * Takes over DeepSpaceTravel.completePlanetEntry at its head for two planets. When the planet id
 * equals VampaWorld.planetId() or CerealWorld.planetId() and the player's m_9236_().m_46472_() is
 * DeepSpaceTravel.SPACE, the matching world's land runs and Noea's entry is cancelled. Any other
 * planet goes through Noea's code untouched.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.travel.CerealWorld;
import com.cysator.travel.VampaWorld;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lands a player entering Planet Vampa or Planet Cereal from deep space on
 * our own world for it, instead of Noea's planet entry.
 */
@Mixin(value = DeepSpaceTravel.class, remap = false)
public abstract class NoeaVampaLandingMixin {

    @Inject(method = "completePlanetEntry", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$landOnVampa(ServerPlayer player, DeepSpacePlanetEntity planet, CallbackInfo ci) {
        // Vampa is tested first, so if both ids were ever equal, the Cereal branch would not be
        // reached.
        if (planet != null && planet.getPlanetId() == VampaWorld.planetId()
                && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            VampaWorld.land(player, planet);
            // Cancelling keeps Noea's own entry from also running after VampaWorld.land.
            ci.cancel();
        } else if (planet != null && planet.getPlanetId() == CerealWorld.planetId()
                && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            CerealWorld.land(player, planet);
            // As with Vampa, cancelling stops Noea's entry from running after CerealWorld.land.
            ci.cancel();
        }
    }
}
