/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the player armour layer (a mixin target). */
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;

public class DMZPlayerArmorLayer {

    /** The armour item drawn on a bone (none here). */
    private ItemStack getArmorItemForBone(GeoBone bone, AbstractClientPlayer player) { return ItemStack.f_41583_; }
}
