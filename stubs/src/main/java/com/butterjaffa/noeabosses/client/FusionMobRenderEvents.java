/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: fusion render events (a mixin target). */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.V090Data;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public class FusionMobRenderEvents {

    /** Draws a fused player's bounds accessory (nothing is drawn here). */
    private static void renderBoundsAccessory(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, LivingEntity storedMob, V090Data data) { }
}
