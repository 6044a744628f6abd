/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: fusion features drawn at a player's head (a mixin target). */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.V090Data;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

public class FusionMobPlayerFeatures {

    /** Draws fusion features at a player's head; true when something was drawn (nothing is here). */
    public static boolean renderAtHead(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, V090Data data, float bodyYawDegrees,
                                       float eyeHeight, boolean bobMirror, double distanceMoved, double moveSpeed, double bob, float headYaw) { return false; }
}
