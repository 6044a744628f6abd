/*
 * Per-bone version of the outfit substitution. The armour layer's bone lookup is intercepted on
 * return, and OutfitStacks.slotForBone maps the bone's name to an equipment slot. The outfit piece
 * for that slot and the player's entity id then replaces a null or m_41619_ result. Bones that map
 * to no slot, and slots already holding equipment, keep whatever the layer returned.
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

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * DragonMineZ's player armour layer. For a bone whose layer lookup came back
 * empty, the absorbed outfit's piece for that bone's slot is drawn, as long as
 * the player wears nothing in that slot.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZPlayerArmorLayer", remap = false)
public class AbsorbedPlayerArmorMixin {

    @Inject(method = "getArmorItemForBone", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private void cysator$absorbedOutfit(GeoBone bone, AbstractClientPlayer animatable,
                                         CallbackInfoReturnable<ItemStack> callback) {
        ItemStack existing = callback.getReturnValue();
        // A non-empty original result, or a null player or bone, leaves nothing to fill in; these
        // checks also keep bone.getName() and m_6844_ from being reached with null.
        if ((existing != null && !existing.m_41619_()) || animatable == null || bone == null) {
            return;
        }

        // A null slot means the bone has no matching equipment slot, and the layer's result
        // stands.
        EquipmentSlot slot = OutfitStacks.slotForBone(bone.getName());
        // Real equipment in the slot always wins over the outfit.
        if (slot == null || !animatable.m_6844_(slot).m_41619_()) {
            return;
        }

        ItemStack outfit = OutfitStacks.forPlayer(animatable.m_19879_(), slot);
        // Only a non-m_41619_ outfit replaces the return, so players without an outfit are
        // unaffected.
        if (!outfit.m_41619_()) {
            callback.setReturnValue(outfit);
        }
    }
}
