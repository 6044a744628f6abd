/*
 * The third-person twin of FirstPersonAuraLatchMixin: where AuraRenderer gathers the aura layers
 * of a player seen from outside, every Status.isAuraActive() call is replaced with
 * FlightAuraLatch.hold for that player, so a flying player's aura stays through the latch there
 * too. Players that are not client players pass the real flag through.
 */
package com.cysator.mixin;

import com.cysator.client.FlightAuraLatch;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AuraRenderer.class, remap = false)
public abstract class FlightAuraLatchMixin {

    @Redirect(method = "getAuraLayers(Lnet/minecraft/world/entity/player/Player;Lcom/dragonminez/common/stats/StatsData;F)Ljava/util/List;",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Status;isAuraActive()Z"),
            require = 0)
    private static boolean cysator$holdThirdPersonAura(Status status, Player player, StatsData data, float partialTick) {
        // The target method's arguments follow the redirected receiver, so the latch is asked
        // about the player whose aura is being gathered.
        return player instanceof AbstractClientPlayer seen
                ? FlightAuraLatch.hold(seen, status.isAuraActive())
                : status.isAuraActive();
    }
}
