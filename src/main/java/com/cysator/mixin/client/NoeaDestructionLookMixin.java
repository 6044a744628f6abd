/*
 * Hooks the head of the celestial destruction render and passes all its arguments to
 * SpaceVisuals.destruction; a true result cancels the NoeaBosses visual for that frame, a false
 * one lets it draw as usual.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.client.CelestialDestructionVisual;
import com.cysator.client.space.SpaceVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DMZ Ultra draw a celestial destruction in place of the whole
 * NoeaBosses visual.
 */
@Mixin(value = CelestialDestructionVisual.class, remap = false)
public abstract class NoeaDestructionLookMixin {

    @Inject(
            method = "render",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$destruction(PoseStack pose, MultiBufferSource buffers,
            CelestialDestructionPacket packet, float blocks, float age, Vec3 cameraPosition,
            boolean firstPerson, CallbackInfo callback) {
        // Unlike the black hole hook, the buffer source and camera position are forwarded, so
        // SpaceVisuals gets the same buffers the original would have drawn into.
        if (SpaceVisuals.destruction(pose, buffers, packet, blocks, age, cameraPosition, firstPerson)) {
            callback.cancel();
        }
    }
}
