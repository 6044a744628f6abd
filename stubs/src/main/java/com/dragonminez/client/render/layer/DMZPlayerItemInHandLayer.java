/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.layer), which cannot be had here: the held-item layer (a mixin target). */
package com.dragonminez.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;

public class DMZPlayerItemInHandLayer {

    /** How far a bone takes the combat placement of held items, 0 to 1 (none here). */
    private float combatPlacementWeight(GeoBone bone, AbstractClientPlayer player) { return 0.0f; }

    /** The weapon type naming the grip for a held stack (no type here). */
    private String resolveWeaponType(ItemStack stack) { return ""; }

    /** Draws the held stack on a hand bone (nothing is drawn here). */
    private void renderStackForBone(PoseStack pose, GeoBone bone, ItemStack stack, AbstractClientPlayer player, MultiBufferSource buffers, float partialTick, int packedLight, int packedOverlay) { }
}
