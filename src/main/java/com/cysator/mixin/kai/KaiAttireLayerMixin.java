/*
 * Extends an appearance layer's per-bone render with a second drawing of each uniform bone for
 * players who wear the Kai coat. After the layer's own renderForBone returns, it looks up the
 * wearer's coat colour and keeps only bones named in the layer's UNIFORM_BONES set. It then calls
 * the layer's drawInflatedBone twice with the same scales: first the colour texture tinted with
 * that colour, then the trims texture tinted white on top of it.
 */
package com.cysator.mixin.kai;

import com.cysator.client.kai.KaiAttireClient;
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
 * Draws the Kai coat over the uniform bones of a player who wears it: a coloured pass,
 * then a white-tinted trims pass, both through the layer's own inflated-bone drawer.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.client.V090GeoAppearanceLayer", remap = false)
public abstract class KaiAttireLayerMixin {

    private static final float COAT_SCALE = 1.1875F; // 19/16

    @Shadow(remap = false) @Final private static Set<String> UNIFORM_BONES;

    /**
     * Mixin binds this shadow to the target's real method when applied, so this body only exists
     * to compile; the AssertionError fires only if the stub itself were ever run.
     */
    @Shadow(remap = false)
    private void drawInflatedBone(PoseStack poseStack, MultiBufferSource bufferSource, AbstractClientPlayer player,
                                  GeoBone bone, int packedLight, ResourceLocation texture,
                                  int color, float sx, float sy, float sz, float alpha) {
        throw new AssertionError();
    }

    @Inject(method = "renderForBone(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;"
            + "Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;FII)V",
            at = @At("RETURN"), require = 0, remap = false)
    private void cysator$kaiCoat(PoseStack poseStack, AbstractClientPlayer player, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  float partialTick, int packedLight, int packedOverlay, CallbackInfo ci) {
        int color = KaiAttireClient.worn(player.m_20148_());
        // A negative colour from worn means the player has no coat. A null UNIFORM_BONES set or a
        // bone outside it also ends the hook without drawing, so nothing throws.
        if (color < 0 || bone == null || UNIFORM_BONES == null || !UNIFORM_BONES.contains(bone.getName())) return;
        ResourceLocation trims = KaiAttireClient.trims();
        // Arms keep their length; every other bone is inflated on all three axes.
        float sx = 1.1875F;
        boolean arm = "right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName());
        float sy = arm ? 1.0F : 1.1875F;
        float sz = 1.1875F;
        drawInflatedBone(poseStack, bufferSource, player, bone, packedLight,
                KaiAttireClient.COLOR, color, sx, sy, sz, 1.0F);
        // A white tint leaves the trims texture in its own colours. The pass reuses the first
        // pass's scales so trims and coat line up exactly.
        drawInflatedBone(poseStack, bufferSource, player, bone, packedLight,
                trims, 0xFFFFFF, sx, sy, sz, 1.0F);
    }
}
