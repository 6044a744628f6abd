/*
 * Hooks the head of DeepSpaceEvents.attemptPlanetDestruction. For a planet whose id passes
 * VegetaWorld.isBody, the projectile is removed and the call cancelled, so Noea's destruction
 * never runs for these bodies. When the projectile's m_19749_() is a ServerPlayer, that player is
 * first sent an UltraNoticeS2CPacket built from the two vegeta translation keys.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Planet Vegeta and its moon cannot be destroyed.
 * <p>
 * A projectile aimed at one of their bodies is discarded before Noea's
 * {@code DeepSpaceEvents.attemptPlanetDestruction} runs, and the player
 * who fired it is shown a notice that the planet stands.
 */
@Mixin(value = DeepSpaceEvents.class, remap = false)
public abstract class NoeaVegetaShieldMixin {

    @Inject(method = "attemptPlanetDestruction", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$planetVegetaStands(AbstractKiProjectile projectile,
                                                    DeepSpacePlanetEntity planet,
                                                    CallbackInfo ci) {
        // A null planet or projectile, or any planet that is not one of VegetaWorld's bodies,
        // leaves the method to Noea unchanged.
        if (planet == null || projectile == null || !VegetaWorld.isBody(planet.getPlanetId())) {
            return;
        }
        if (projectile.m_19749_() instanceof ServerPlayer player) {
            // tell gets, in this order, the name vegeta_stands, the hex value 0x95A1B8, the value
            // 5, and the head and line translation keys.
            UltraNoticeS2CPacket.tell(player, "vegeta_stands", 0x95A1B8, 5,
                    "vegeta.cysator.indestructible.head",
                    "vegeta.cysator.indestructible.line");
        }
        projectile.m_146870_(); // spent: the blast lands on nothing
        // The removal and the cancel happen whoever fired, so a projectile with a non-player owner
        // is removed too and the planet still stands.
        ci.cancel();
    }
}
