/*
 * Hooks the end of the passive reset wish's grant so the absorption data this mod keeps on the
 * player is removed as part of the same wish.
 */
package com.cysator.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * When the passive reset wish is granted, the player's stored absorptions are
 * cleared as well and the change is broadcast.
 */
@Mixin(targets = "com.dragonminez.common.wish.wishes.PassiveResetWish", remap = false)
public class WishClearsAbsorptionsMixin {

    @Inject(method = "grant", at = @At("TAIL"), require = 0, remap = false)
    private void cysator$clearAbsorptions(ServerPlayer player,
                                         org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Returns early for a null player or when the check on the "cysator_absorb" key fails, so
        // players without that entry trigger no broadcast.
        if (player == null || !player.getPersistentData().m_128441_("cysator_absorb")) return;
        player.getPersistentData().m_128473_("cysator_absorb");
        // The broadcast comes after the removal, so it is sent once the entry is gone.
        com.cysator.majin.AbsorptionSync.broadcast(player);
    }
}
