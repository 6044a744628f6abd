/*
 * Recolours DragonMineZ's race accessories in two steps within one renderAccessories call. The
 * HEAD hook stores in a thread-local flag whether the player wears the Angel Pothala. The STORE
 * hook then rewrites the colour local as it is assigned. The order matters, because the flag read
 * at STORE is only correct after HEAD has set it for the current player.
 */
package com.cysator.mixin.client;

import com.cysator.item.AngelPothala;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Draws DragonMineZ's race accessories in black for a player wearing the
 * Angel Pothala.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZRacePartsLayer", remap = false)
public abstract class AngelPothalaWornMixin {

    /** Set in the HEAD injection and read when choosing the colour below. */
    private static final ThreadLocal<Boolean> ANGEL = ThreadLocal.withInitial(() -> false);

    @Inject(method = "renderAccessories", at = @At("HEAD"), require = 0, remap = false)
    private void cysator$who(PoseStack poseStack, AbstractClientPlayer player,
                              BakedGeoModel bakedModel,
                              MultiBufferSource bufferSource,
                              float partialTick, int packedLight, CallbackInfo callback) {
        // Set on every call, true or false, so a previous player's value never carries over to
        // this one.
        ANGEL.set(AngelPothala.isWornAngel(player));
    }

    /**
     * Replaces the colour local stored in renderAccessories with "black" while
     * the player being rendered wears the Angel Pothala.
     */
    @ModifyVariable(method = "renderAccessories", at = @At("STORE"),
            index = 16, require = 0, remap = false)
    private String cysator$black(String colour) {
        // With the flag false, the assigned colour passes through unchanged.
        return ANGEL.get() ? "black" : colour;
    }
}
