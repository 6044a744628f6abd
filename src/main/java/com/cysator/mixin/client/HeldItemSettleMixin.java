/*
 * Runs at the head of the player item layer's per-bone item render and, for the two hand item
 * bones, calls HeldItemSettle.apply on the pose stack before the layer draws the stack. The
 * layer's own combatPlacementWeight and resolveWeaponType are reached through shadows, so the
 * weight check and the weapon type are the ones the layer itself computes. Nothing is cancelled,
 * so the original render always continues with whatever pose apply left.
 */
package com.cysator.mixin.client;

import com.cysator.client.HeldItemSettle;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Settles items held on the hand bones of the player item layer once the
 * combat placement is fully applied.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZPlayerItemInHandLayer", remap = false)
public abstract class HeldItemSettleMixin {

    /**
     * Shadow of the layer's own method; once merged, calls reach the target's method, so this
     * throwing body never runs.
     */
    @Shadow(remap = false)
    private float combatPlacementWeight(GeoBone bone, AbstractClientPlayer player) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private String resolveWeaponType(ItemStack stack) {
        throw new AssertionError();
    }

    @Inject(
            method = "renderStackForBone(Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/MultiBufferSource;FII)V",
            at = @At("HEAD"),
            require = 0,
            remap = false)
    private void cysator$settleHeldItem(PoseStack pose, GeoBone bone, ItemStack stack,
            AbstractClientPlayer player, MultiBufferSource buffers, float partialTick,
            int light, int overlay, CallbackInfo callback) {
        // Null inputs, or a player for which m_20145_ is true, leave the render untouched.
        if (bone == null || stack == null || player == null || player.m_20145_()) return;

        String name = bone.getName();
        boolean dominant = "right_hand_item".equals(name);
        if (!dominant && !"left_hand_item".equals(name)) return;

        // Only a weight of at least 1.0 applies the settle; a weight of 0.99 does nothing. The
        // weapon type is resolved only when that check passes.
        if (combatPlacementWeight(bone, player) >= 1.0F) {
            HeldItemSettle.apply(pose, bone, stack, player, partialTick, resolveWeaponType(stack));
        }
    }
}
