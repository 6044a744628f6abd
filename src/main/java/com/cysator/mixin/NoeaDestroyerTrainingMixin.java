/*
 * Intercepts DestroyerRoleService.train at its start. When the entity named by sourceEntityId is
 * registered as dragonminez:master_beerus, and an entity registered as dragonminez:master_whis is
 * near the player, the outer call is cancelled and train is invoked again with the nearest Whis's
 * id.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.DestroyerRoleService;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When training is asked of Beerus and Whis stands nearby, the training is
 * redirected to Whis.
 */
@Mixin(value = DestroyerRoleService.class, remap = false)
public abstract class NoeaDestroyerTrainingMixin {

    private static final ResourceLocation BEERUS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_beerus");
    private static final ResourceLocation WHIS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

    @Shadow
    private static void train(ServerPlayer player, int sourceEntityId) {
        throw new AssertionError();
    }

    @Inject(method = "train", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$whisTrains(ServerPlayer player, int sourceEntityId, CallbackInfo ci) {
        // A negative id skips the lookup and yields null, which ends the hook at the next check.
        final Entity source = sourceEntityId < 0 ? null : player.m_9236_().m_6815_(sourceEntityId);
        // Only requests made of Beerus are redirected.
        if (source == null || !BEERUS.equals(ForgeRegistries.ENTITY_TYPES.getKey(source.m_6095_()))) return;

        // The nearest Whis within 12 blocks takes over; without one the original call goes on.
        final Entity whis = player.m_9236_()
                .m_6249_((Entity) null, player.m_20191_().m_82400_(12.0),
                        owl -> WHIS.equals(ForgeRegistries.ENTITY_TYPES.getKey(owl.m_6095_()))
                                && owl.m_20280_(player) <= 144.0)
                .stream().min(Comparator.comparingDouble(whisLiving -> whisLiving.m_20280_(player))).orElse(null);
        // The 144 in the filter above is 12 × 12, the square of the 12.0 used to widen the search
        // box. When no entity passes the filter, Beerus's request continues unchanged.
        if (whis == null) return;

        // Cancelling only stops the outer call once this handler returns; the nested train call
        // below runs first, with Whis as its source.
        ci.cancel();
        train(player, whis.m_19879_());
    }
}
