/*
 * Two hooks on DeepSpaceEvents guard sanctuary planets. At the head of attemptPlanetDestruction, a
 * planet that Sanctuaries maps to a nonzero universe has the projectile removed and the
 * destruction cancelled, and a player who fired it gets a message. At the return of
 * isNearCustomPlanet, a false answer becomes true when Sanctuaries.crowds reports the spot as
 * crowding a sanctuary, so Noea treats that space as taken.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps sanctuary planets from being destroyed, and keeps room around them.
 * <p>
 * A projectile aimed at a sanctuary planet is discarded before Noea's
 * destruction runs, and the player who fired it is told the planet cannot
 * be destroyed with {@code message.cysator.sanctuary.indestructible}.
 */
@Mixin(value = DeepSpaceEvents.class, remap = false)
public abstract class NoeaSanctuaryShieldMixin {

    @Inject(method = "attemptPlanetDestruction", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$sanctuaryStands(AbstractKiProjectile projectile,
                                                 DeepSpacePlanetEntity planet,
                                                 CallbackInfo ci) {
        // Universe 0 means the planet is not a sanctuary. A null planet is mapped to 0 here, so
        // the single check below covers both cases.
        int universe = planet == null ? 0 : Sanctuaries.universeOfBody(planet.getPlanetId());
        if (universe == 0 || projectile == null) return;
        // Only a projectile whose m_19749_() is a ServerPlayer produces a message; the planet is
        // shielded no matter who fired.
        if (projectile.m_19749_() instanceof ServerPlayer shooter) {
            // The translation key gets two arguments in this order: the world name, then the god's
            // display, both taken from Domains.of(universe).
            shooter.m_5661_(Component.m_237110_(
                            "message.cysator.sanctuary.indestructible",
                            Domains.of(universe).worldName(),
                            Domains.of(universe).god().display()),
                    true);
        }
        // The projectile is removed through m_146870_. The cancel then keeps Noea's destruction
        // code from running at all.
        projectile.m_146870_();
        ci.cancel();
    }

    /**
     * Also reports a spot as near a custom planet when it crowds a
     * sanctuary. A "yes" from Noea is never turned into a "no".
     */
    @Inject(method = "isNearCustomPlanet", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$roomRoundSanctuaries(double x, double y, double z,
                                                      double wishedRadius,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // This runs at RETURN, after Noea's own answer. A true from Noea is kept, and because of
        // the short-circuit, Sanctuaries.crowds is asked only when Noea said false.
        if (!cir.getReturnValueZ()
                && Sanctuaries.crowds(x, y, z, wishedRadius)) {
            cir.setReturnValue(true);
        }
    }
}
