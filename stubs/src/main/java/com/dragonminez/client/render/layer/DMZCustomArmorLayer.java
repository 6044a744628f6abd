/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the custom armour layer (a mixin target). */
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class DMZCustomArmorLayer {

    /** The chest armour the layer draws: the player's chest slot. */
    private ItemStack resolveChestArmorStack(AbstractClientPlayer player) { return player.m_6844_(EquipmentSlot.CHEST); }
}
