/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here: reads Curios slots. */
package com.dragonminez.common.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class CuriosUtil {
    /** The first item worn in the player's Curios slot of that id; empty when there is none. */
    public static ItemStack getFirstStack(Player player, String slot) {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> inv.findCurios(slot).stream().map(SlotResult::stack).findFirst().orElse(ItemStack.f_41583_))
                .orElse(ItemStack.f_41583_);
    }
}
