/*
 * Maps an equipment slot to the dragonminez armour item that matches a player's active absorption,
 * so that armour can be drawn on the absorbed body. slotForBone turns a bone name into a slot.
 * forPlayer turns that slot into an item path suffix, joins it to the outfit id from
 * AbsorptionOutfits, and looks the item up in the Forge item registry.
 */
package com.cysator.client.majin;

import com.cysator.client.AbsorptionClientState;
import com.cysator.majin.AbsorptionOutfits;
import com.cysator.majin.AbsorptionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves the dragonminez armour an absorbed body wears, stack by stack, per equipment slot.
 * Only the chest slot is covered; resolved stacks are cached by item path.
 */
public final class OutfitStacks {

    /**
     * Keyed by full item path; ConcurrentHashMap allows lookups from any thread. Misses are stored
     * as the empty stack, so an unknown id reaches the registry only once. Every caller receives
     * the same ItemStack instance.
     */
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();

    private OutfitStacks() {}

    /**
     * The armour stack for the given player's active absorption in the given equipment slot, or
     * an empty stack when none applies (no absorption, no outfit, or an unknown item).
     */
    public static ItemStack forPlayer(int playerId, EquipmentSlot slot) {
        String suffix = suffixFor(slot);
        // Any slot other than CHEST, including null, ends here.
        if (suffix == null) return ItemStack.f_41583_;
        com.cysator.majin.AbsorptionState.Entry active =
                com.cysator.client.AbsorptionClientState.active(playerId);
        if (active == null) return ItemStack.f_41583_;
        String outfit = com.cysator.majin.AbsorptionOutfits.outfitFor(active.source(), active.race());
        if (outfit == null) return ItemStack.f_41583_;
        // For example, an outfit "x_armor" with the chest suffix looks up
        // dragonminez:x_armor_chestplate.
        return CACHE.computeIfAbsent(outfit + suffix, id -> {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", id));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        });
    }

    private static String suffixFor(EquipmentSlot slot) {
        return slot == EquipmentSlot.CHEST ? "_chestplate" : null;
    }

    /**
     * The equipment slot an armour bone belongs to; both camelCase and snake_case bone names are
     * accepted.
     */
    public static EquipmentSlot slotForBone(String boneName) {
        return switch (boneName) {
            // Both arm bones also map to CHEST, so the body and both arms take the chestplate; any
            // other bone gives null, which forPlayer answers with an empty stack.
            case "armorBody", "armor_body",
                 "armorRightArm", "armor_right_arm",
                 "armorLeftArm", "armor_left_arm" -> EquipmentSlot.CHEST;
            default -> null;
        };
    }
}
