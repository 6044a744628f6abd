/*
 * Intercepts the PoseStack translate calls inside the aura renderer's shader pass and shifts each
 * one by an offset for the player being drawn. FlightAura supplies that offset per entry, and its
 * components are added to the original x, y and z before translating, so the aura moves with that
 * player's body.
 */
package com.cysator.dmz.mixin.client;

import com.cysator.client.FlightAura;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 气场着色器渲染时，把 PoseStack 的平移加上 FlightAura 给出的偏移，
 * 让气场跟随玩家身体。
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class FlightAuraMixin {

    /**
     * Every translate call in renderShaderAura is replaced, not just the first one. The trailing
     * parameters mirror the target method's own arguments, which is what makes the entry, and so
     * its player, available here.
     */
    @Redirect(method = "renderShaderAura", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_85837_(DDD)V", remap = true), remap = false)
    private static void cysator$followTheBody(PoseStack stack, double x, double y, double z,
                                               PlayerEffectQueue.AuraRenderEntry entry,
                                               PoseStack poseStack, Minecraft minecraft, Matrix4f projMatrix) {
        Vec3 offset = FlightAura.offset(entry.player());
        // A zero offset leaves the original translation unchanged; for example, (0, 1.2, 0) plus
        // an offset of (0, 0.3, 0) translates by (0, 1.5, 0).
        stack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
    }
}
