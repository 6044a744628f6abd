/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here:
   the item a transformation costs: whether a cost is usable and how many matching items a player carries. */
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
            if (byId || tag != null && stack.m_204117_(tag)) total += stack.m_41613_();
        }
        return total;
    }
}
