/*
 * Takes over DeepSpaceTravel.completePlanetEntry at its head. When the player and planet are
 * present, the planet is a sanctuary body and the player is in DeepSpaceTravel.SPACE,
 * Sanctuaries.land does the landing and Noea's entry is cancelled. In every other case Noea's
 * method runs unchanged.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.divine.Sanctuaries;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lands a player on a sanctuary planet.
 * <p>
 * When a planet entered from deep space is a sanctuary body
 * ({@link Sanctuaries#isSanctuaryBody}), the landing is handed to
 * {@link Sanctuaries#land} and Noea's own planet entry is cancelled.
 */
@Mixin(value = DeepSpaceTravel.class, remap = false)
public abstract class NoeaSanctuaryLandingMixin {

    @Inject(method = "completePlanetEntry", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$landOnSanctuary(ServerPlayer player, DeepSpacePlanetEntity planet, CallbackInfo ci) {
        // A null player or planet falls through to Noea's own entry untouched. With require = 0,
        // the hook is skipped instead of failing when completePlanetEntry cannot be found.
        if (planet == null || player == null) return;
        if (!Sanctuaries.isSanctuaryBody(planet.getPlanetId())) return;
        // The landing is taken over only when the player's m_9236_().m_46472_() equals
        // DeepSpaceTravel.SPACE; otherwise Noea handles the entry.
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        Sanctuaries.land(player, planet);
        // Cancelling at the head keeps Noea's entry from also running after Sanctuaries.land.
        ci.cancel();
    }
}
