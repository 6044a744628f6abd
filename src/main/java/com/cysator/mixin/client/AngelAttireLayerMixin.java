/*
 * Adds a second pass to NoE's per-bone appearance rendering. After renderForBone finishes, the
 * attire tint for the player's UUID is looked up. For bones listed in the layer's UNIFORM_BONES
 * set, the layer's own drawInflatedBone is then called twice to draw enlarged copies of the bone.
 * The shadowed set and method give the injection access to the target's private members, and the
 * tint lookup doubles as the worn check.
 */
package com.cysator.mixin.client;

import com.cysator.client.AngelAttireClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Draws the worn Angel attire over the uniform bones of NoE's appearance layer,
 * as inflated copies of each bone.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.V090GeoAppearanceLayer", remap = false)
public abstract class AngelAttireLayerMixin {

    /** Inflation applied to each bone the attire is drawn over. */
    private static final float ATTIRE_SCALE = 1.15625F;

    /**
     * The target layer's set of bone names that carry the uniform; only these bones receive
     * attire.
     */
    @Shadow(remap = false)
    @Final
    private static Set<String> UNIFORM_BONES;

    @Shadow(remap = false)
    private void drawInflatedBone(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player, GeoBone bone,
                                  int packedLight, ResourceLocation texture, int tintRgb,
                                  float xScale, float yScale, float zScale, float alpha) {
        // Never runs: the shadow binds calls to the target class's own drawInflatedBone.
        throw new AssertionError();
    }

    /**
     * At RETURN the attire is drawn after, and so over, the bone's normal appearance; with require
     * = 0 a missing target leaves the hook unapplied instead of failing the load.
     */
    @Inject(method = "renderForBone(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;FII)V",
            at = @At("RETURN"), require = 0, remap = false)
    private void cysator$angelAttire(PoseStack pose, AbstractClientPlayer player, GeoBone bone,
                                      RenderType type, MultiBufferSource buffers, VertexConsumer consumer,
                                      float partialTick, int packedLight, int packedOverlay,
                                      CallbackInfo callback) {
        int rgb = AngelAttireClient.worn(player.m_20148_());
        // A negative rgb from AngelAttireClient.worn means no attire for this player; the null
        // checks cover a missing bone or an unset shadow field.
        if (rgb < 0 || bone == null || UNIFORM_BONES == null || !UNIFORM_BONES.contains(bone.getName())) {
            return;
        }

        // The dyed layer first, then the fixed untinted detail over it.
        // Arms are inflated sideways only, not lengthened.
        boolean arm = "right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName());
        // For an arm, y stays 1.0 so only x and z grow by ATTIRE_SCALE; a bone 12 units long stays
        // 12 instead of becoming 13.875.
        float y = arm ? 1.0F : ATTIRE_SCALE;
        // Tinted pass: the COLOR texture multiplied by the player's rgb at full alpha.
        drawInflatedBone(pose, buffers, player, bone, packedLight, AngelAttireClient.COLOR, rgb,
                ATTIRE_SCALE, y, ATTIRE_SCALE, 1.0F);
        // Detail pass with white tint 0xFFFFFF, so the FIXED texture keeps its own colours; it
        // comes second so it lands on top of the dyed layer.
        drawInflatedBone(pose, buffers, player, bone, packedLight, AngelAttireClient.FIXED, 0xFFFFFF,
                ATTIRE_SCALE, y, ATTIRE_SCALE, 1.0F);
    }
}
