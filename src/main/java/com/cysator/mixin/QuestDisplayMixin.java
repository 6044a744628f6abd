/*
 * Replaces both getDescription overloads of the TPS quest reward with a line whose figure is three
 * times the scaled amount. The no-argument form uses a factor of 1.0. The original description
 * code never runs.
 */
package com.cysator.mixin;

import com.dragonminez.common.quest.rewards.TPSReward;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TPSReward.class, remap = false)
public abstract class QuestDisplayMixin {

    @Shadow
    public abstract int scaledAmount(double factor);

    @Inject(method = "getDescription()Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$withoutFactor(CallbackInfoReturnable<Component> callback) {
        callback.setReturnValue(cysator$line(1.0D));
    }

    @Inject(method = "getDescription(D)Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$withFactor(double rewardMultiplier, CallbackInfoReturnable<Component> callback) {
        callback.setReturnValue(cysator$line(rewardMultiplier));
    }

    private net.minecraft.network.chat.Component cysator$line(double rewardMultiplier) {
        // The tripled amount is rounded and floored at 1. For example, scaledAmount giving 7 shows
        // 21, and giving 0 shows 1.
        long figure = Math.max(1L, Math.round(scaledAmount(rewardMultiplier) * 3.0D));
        return net.minecraft.network.chat.Component.m_237110_("gui.dragonminez.quests.rewards.tps", figure);
    }
}
