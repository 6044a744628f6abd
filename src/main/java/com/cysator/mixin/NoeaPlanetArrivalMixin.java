/*
 * Wraps DeepSpaceTravel.completePlanetEntry so that PlanetArrival is told before the entry runs
 * and again after it returns, giving PlanetArrival a before and after pair around each arrival.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.multiverse.PlanetArrival;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeepSpaceTravel.class, remap = false)
public abstract class NoeaPlanetArrivalMixin {

    @Inject(method = "completePlanetEntry", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$beforeEntry(ServerPlayer player, DeepSpacePlanetEntity planet, CallbackInfo callback) {
        PlanetArrival.beforeEntry(player);
    }

    /**
     * A RETURN injection fires at every normal return. If the original throws, afterEntry is not
     * called even though beforeEntry already ran.
     */
    @Inject(method = "completePlanetEntry", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$afterEntry(ServerPlayer player, DeepSpacePlanetEntity planet, CallbackInfo callback) {
        PlanetArrival.afterEntry(player, planet);
    }
}
