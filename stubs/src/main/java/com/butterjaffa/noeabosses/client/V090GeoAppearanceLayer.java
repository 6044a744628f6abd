/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the GeckoLib appearance layer (a mixin target). */
package com.butterjaffa.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.GeoBone;

public class V090GeoAppearanceLayer {
    /** The bones the uniform is drawn on. */
    private static final java.util.Set<String> UNIFORM_BONES = java.util.Set.of("body", "right_arm", "left_arm", "right_leg", "left_leg");

    /** Draws a player's appearance on one bone (nothing is drawn here). */
    public void renderForBone(PoseStack pose, AbstractClientPlayer player, GeoBone bone, RenderType type, MultiBufferSource buffers,
                              VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) { }

    /** Draws a bone scaled up, with a texture and tint (nothing is drawn here). */
    private void drawInflatedBone(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player, GeoBone bone, int packedLight,
                                  ResourceLocation texture, int tintRgb, float xScale, float yScale, float zScale, float alpha) { }
}
