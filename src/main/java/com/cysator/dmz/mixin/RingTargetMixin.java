/*
 * Extends the ring exemption to TargetHelper.canAttack so that targeting also allows ring
 * opponents.
 */
package com.cysator.dmz.mixin;

import com.cysator.tournament.TournamentService;
import com.dragonminez.common.combat.logic.player.TargetHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TargetHelper.class, remap = false)
public abstract class RingTargetMixin {

    /**
     * require = 1 makes loading fail if this signature is not found, rather than leaving ring
     * fights blocked without notice.
     */
    @Inject(method = "canAttack(Lnet/minecraft/world/entity/player/Player;"
            + "Lnet/minecraft/world/entity/Entity;D)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void cysator$allowInTheRing(Player attacker, Entity target, double maxRange,
                                                CallbackInfoReturnable<Boolean> cir) {
        // Non-player targets and players outside a ring match fall through to the original check;
        // a ring match returns true before the original logic runs, so maxRange is not applied to
        // it.
        if (target instanceof Player other && TournamentService.facingInTheRing(attacker, other)) {
            cir.setReturnValue(true);
        }
    }
}
