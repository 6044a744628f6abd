/*
 * When the server config turns form level gates off, every form passes the revamp level check.
 * Otherwise the original allows method decides.
 */
package com.cysator.mixin;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dmzrevamp.revamp.forms.RequiredDmzLevelGuard", remap = false)
public abstract class RevampLevelGateMixin {

    @Inject(method = "allows", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$noLevelGate(ServerPlayer player, StatsData stats, FormConfig.FormData form,
                                             CallbackInfoReturnable<Boolean> callback) {
        // Only an allow is ever forced. This hook never denies a form, and when gates are on it
        // sets nothing.
        if (SparkingServerConfig.formLevelGatesOff()) {
            callback.setReturnValue(true);
        }
    }
}
