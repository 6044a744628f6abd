/*
 * Limits Majin absorption to targets that AbsorptionEligibility counts as fighters, and records
 * the absorptions that go through. The head hook cancels handleMajinAbsorption for an ineligible
 * target and shows an action-bar message naming it. The second hook runs just before the call to
 * finalizeKill, so AbsorptionRecorder only sees absorptions that reach that point.
 */
package com.cysator.mixin;

import com.cysator.majin.AbsorptionEligibility;
import com.cysator.majin.AbsorptionRecorder;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.dragonminez.server.util.RacialSkillLogic", remap = false)
public class MajinAbsorptionRecordMixin {

    @Inject(method = "handleMajinAbsorption", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$onlyFighters(ServerPlayer player, StatsData data, LivingEntity target,
                                              CallbackInfo ci) {
        // A null target is not checked here and passes on to the original method.
        if (target != null && !AbsorptionEligibility.isFighter(target)) {
            player.m_5661_(Component.m_237110_(
                    "message.cysator.absorb.not_a_fighter", target.m_7755_()), true);
            ci.cancel();
        }
    }

    /**
     * Without an ordinal, this hook runs before every finalizeKill call in the method, so each one
     * records.
     */
    @Inject(method = "handleMajinAbsorption",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/server/util/RacialSkillLogic;finalizeKill"
                            + "(Lnet/minecraft/server/level/ServerPlayer;"
                            + "Lcom/dragonminez/common/stats/StatsData;"
                            + "Lnet/minecraft/world/entity/LivingEntity;D)V"),
            require = 0, remap = false)
    private static void cysator$record(ServerPlayer player, StatsData data, LivingEntity target, CallbackInfo ci) {
        AbsorptionRecorder.record(player, target);
    }

}
