/*
 * Hooks the head of planet destruction and asks KaiService whether a Kai spares the targeted
 * planet. When sparing returns a Spare, the thrower gets a message naming the world, the Kai and
 * who spared it, if the projectile's owner is a server player. The projectile is then discarded
 * and the destruction cancelled.
 */
package com.cysator.mixin.kai;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.kai.KaiCompat;
import com.cysator.kai.KaiSeats;
import com.cysator.kai.KaiService;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels a planet destruction at its head when a Kai spares that world: the thrower
 * is told who spared it and the projectile is discarded.
 */
@Mixin(value = DeepSpaceEvents.class, remap = false)
public abstract class KaiSparedWorldMixin {

    @Inject(method = "attemptPlanetDestruction", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$kaiSpared(AbstractKiProjectile proj, DeepSpacePlanetEntity planet, CallbackInfo ci) {
        if (proj == null || planet == null) return;
        if (KaiCompat.addonPresent()) return; // the addon is loaded and handles Kai itself
        // An owner that is not a server player, or no owner at all, leaves thrower null. Sparing
        // is still asked, and only the message is skipped.
        ServerPlayer thrower = (proj.m_19749_() instanceof ServerPlayer sp) ? sp : null;
        KaiSeats.Spare spare;
        try {
            spare = KaiService.sparing(planet.m_20194_(), planet.getPlanetId(), thrower);
        } catch (RuntimeException contractDrift) {
            return;
        }
        if (spare == null) return;
        if (thrower != null) {
            thrower.m_5661_(Component.m_237110_("kai.cysator.spared.blocked", spare.world(), spare.kaiName(), spare.by()), true);
        }
        // Discard the projectile and skip the destruction.
        proj.m_146870_();
        ci.cancel();
    }
}
