/*
 * Stops a ki blast from destroying a deep-space planet unless its thrower holds a destroyer decree
 * for that planet. The hook runs at the head of attemptPlanetDestruction. It leaves the original
 * alone when decrees are not required, when either argument is null, when the owner is not a
 * server player, or when the decree check throws. Otherwise it removes the blast and cancels the
 * call.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.divine.DestroyerDecrees;
import com.cysator.divine.DestroyerOptions;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeepSpaceEvents.class, remap = false)
public abstract class DestroyerDecreeMixin {

    @Inject(method = "attemptPlanetDestruction", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$sentenceFirst(AbstractKiProjectile projectile, DeepSpacePlanetEntity planet,
            CallbackInfo callback) {
        if (projectile == null || planet == null || !DestroyerOptions.decreeRequired()) {
            return;
        }
        // Blasts with no owner, or with a non-player owner, are never held back by decrees.
        if (!(projectile.m_19749_() instanceof ServerPlayer thrower)) {
            return;
        }
        try {
            if (DestroyerDecrees.allows(planet.m_20194_(), thrower, planet.getPlanetId())) {
                return;
            }
        } catch (RuntimeException failure) {
            return;
        }
        // No decree for this planet: the blast is removed before it can destroy anything.
        thrower.m_5661_(Component.m_237115_("destroyer.cysator.decree.blast_held"), true);
        projectile.m_146870_();
        callback.cancel();
    }
}
