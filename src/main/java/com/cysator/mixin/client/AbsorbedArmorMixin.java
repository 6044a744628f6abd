/*
 * Hooks the return of DragonMineZ's chest-armour lookup and substitutes an outfit stack only when
 * nothing else would be drawn. The replacement comes from OutfitStacks.forPlayer, keyed by the
 * entity id and the chest slot. It is applied through the callback's return value, so the layer
 * renders it as if it had resolved it itself.
 */
package com.cysator.mixin.client;

import com.cysator.client.majin.OutfitStacks;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * DragonMineZ's own armour layer. When the layer finds no chest piece and the
 * player's chest slot is empty, the absorbed outfit's chest piece is drawn instead.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZCustomArmorLayer", remap = false)
public class AbsorbedArmorMixin {

    @Inject(method = "resolveChestArmorStack", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private void cysator$absorbedOutfit(AbstractClientPlayer animatable,
                                         CallbackInfoReturnable<ItemStack> callback) {
        ItemStack existing = callback.getReturnValue();
        // Java groups this as (existing non-null and not m_41619_) or animatable null, so a real
        // result or a missing player leaves the original return untouched.
        if (existing != null && !existing.m_41619_() || animatable == null) {
            return;
        }

        // Equipment in the chest slot is left to the layer's own handling, so the outfit never
        // covers a worn piece.
        if (!animatable.m_6844_(EquipmentSlot.CHEST).m_41619_()) {
            return;
        }

        ItemStack outfit = OutfitStacks.forPlayer(animatable.m_19879_(), EquipmentSlot.CHEST);
        // An m_41619_ outfit stack keeps the original return, so a player with no absorbed outfit
        // sees the layer's own result.
        if (!outfit.m_41619_()) {
            callback.setReturnValue(outfit);
        }
    }
}
