/*
 * Lets two players who TournamentService reports as facing each other in the ring harm each other,
 * even where Player.canHarmPlayer would refuse. Outside that case the vanilla result stands.
 */
package com.cysator.dmz.mixin;

import com.cysator.tournament.TournamentService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class RingPvpMixin {

    @Inject(method = {"canHarmPlayer(Lnet/minecraft/world/entity/player/Player;)Z", "m_7099_(Lnet/minecraft/world/entity/player/Player;)Z"},
            at = @At("HEAD"), cancellable = true, require = 1)
    private void cysator$allowInTheRing(Player other, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not itself a Player subtype
        // at compile time.
        if (TournamentService.facingInTheRing((Player) (Object) this, other)) {
            cir.setReturnValue(true);
        }
    }
}
