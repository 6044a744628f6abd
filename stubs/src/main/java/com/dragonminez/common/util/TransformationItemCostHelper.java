/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here:
   the item a transformation costs: whether a cost is usable, how many matching items a player carries, the cost
   a player can pay and the taking of its items. */
package com.dragonminez.common.util;

import com.dragonminez.common.config.FormConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class TransformationItemCostHelper {
    /** A cost names an item or an item tag and asks for at least one. */
    private static boolean isValidTriggerCost(FormConfig.FormData.TriggerItemCost cost) {
        return cost != null && cost.getCount() > 0
                && (cost.getItemId() != null && !cost.getItemId().isBlank() || cost.getItemTag() != null && !cost.getItemTag().isBlank());
    }

    /** How many items in the player's inventory are that item (or carry that tag); the NBT filter is not checked. */
    private static int countMatchingItems(Player player, String itemId, String itemTag, String nbt) {
        return takeMatchingItems(player, itemId, itemTag, 0);
    }

    /** Finds the first valid cost the player carries in its counted amount (a creative player pays nothing: its first valid cost). */
    public static FormConfig.FormData.TriggerItemCost payableCost(Player player, FormConfig.FormData form) {
        for (FormConfig.FormData.TriggerItemCost cost : form.getTriggerItemCosts())
            if (isValidTriggerCost(cost) && (player.m_7500_()
                    || countMatchingItems(player, cost.getItemId(), cost.getItemTag(), cost.getNbt()) >= cost.getCount()))
                return cost;
        return null;
    }

    /** Uses up a cost's items, when it is to be consumed and the player is not in creative. */
    public static void consume(Player player, FormConfig.FormData.TriggerItemCost cost) {
        if (cost != null && cost.isConsume() && !player.m_7500_())
            takeMatchingItems(player, cost.getItemId(), cost.getItemTag(), cost.getCount());
    }

    /** Takes up to take matching items out of the inventory (none with 0) and counts those it found. */
    private static int takeMatchingItems(Player player, String itemId, String itemTag, int take) {
        if (player == null) return 0;
        TagKey<net.minecraft.world.item.Item> tag = itemTag == null || itemTag.isBlank() ? null
                : TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, ResourceLocation.m_135820_(itemTag.startsWith("#") ? itemTag.substring(1) : itemTag));
        Inventory inv = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            boolean byId = itemId != null && id != null && id.toString().equals(itemId);
            if (!byId && (tag == null || !stack.m_204117_(tag))) continue;
            total += stack.m_41613_();
            int taken = Math.min(take, stack.m_41613_());
            stack.m_41774_(taken);
            take -= taken;
        }
        return total;
    }
}
