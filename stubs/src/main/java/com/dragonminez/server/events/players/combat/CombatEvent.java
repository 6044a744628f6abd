/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.combat), which cannot be had here: the mod's combat event handlers (not rebuilt). */
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import net.minecraft.world.item.ItemStack;

public class CombatEvent {

    /** Stands in for onLivingHurt's lambda that looks up the held item's weapon attributes. */
    private static WeaponAttributes lambda$onLivingHurt$3(ItemStack stack) { return WeaponRegistry.getAttributes(stack); }
}
