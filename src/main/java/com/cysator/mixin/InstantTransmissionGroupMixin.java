/*
 * Brackets the server-side handling lambda of both instant transmission packets, the location one
 * and the player one, with GroupTransmission calls. before runs at the lambda's head and after at
 * each normal return, so GroupTransmission sees the player on both sides of the travel. One pair
 * of hooks serves both classes because their lambdas share the name lambda$handle$0 and the same
 * parameters.
 */
package com.cysator.mixin;

import com.cysator.party.GroupTransmission;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = { InstantTransmissionTravelC2S.class, InstantTransmissionTravelToPlayerC2S.class }, remap = false)
public abstract class InstantTransmissionGroupMixin {

    @Inject(method = "lambda$handle$0", at = @At("HEAD"), require = 0)
    private void cysator$noteParty(ServerPlayer player, StatsData data, CallbackInfo info) {
        GroupTransmission.before(player);
    }

    // If the lambda throws, this RETURN hook is skipped and after is never called for that before.
    @Inject(method = "lambda$handle$0", at = @At("RETURN"), require = 0)
    private void cysator$bringParty(ServerPlayer player, StatsData data, CallbackInfo info) {
        GroupTransmission.after(player);
    }
}
