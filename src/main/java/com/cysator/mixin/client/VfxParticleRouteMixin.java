/*
 * Offers each particle the client level adds to VfxImpacts.particle first, which routes
 * DragonMineZ' ki explosions, hits, blows, blocks, ki splashes at the hands (muzzle rings), ground
 * dust, rock chips and aura sprites, and vanilla explosions, to the mod's own effects. When it
 * takes one, the level adds nothing.
 */
package com.cysator.mixin.client;

import com.cysator.client.vfx.VfxImpacts;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands particles over to the VFX impacts before the level spawns them. */
@Mixin(value = ClientLevel.class, remap = false)
public abstract class VfxParticleRouteMixin {

    @Inject(method = {"addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
                      "m_7106_(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$route(ParticleOptions options, double x, double y, double z,
                               double vx, double vy, double vz, CallbackInfo info) {
        if (VfxImpacts.particle(options, x, y, z, vx, vy, vz)) info.cancel();
    }

    @Inject(method = {"addParticle(Lnet/minecraft/core/particles/ParticleOptions;ZDDDDDD)V",
                      "m_6493_(Lnet/minecraft/core/particles/ParticleOptions;ZDDDDDD)V"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$routeForced(ParticleOptions options, boolean force, double x, double y, double z,
                                     double vx, double vy, double vz, CallbackInfo info) {
        if (VfxImpacts.particle(options, x, y, z, vx, vy, vz)) info.cancel();
    }
}
