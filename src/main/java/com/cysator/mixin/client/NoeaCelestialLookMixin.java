/*
 * Each CelestialVisual.render call is bracketed: SpaceVisuals.beginBody at its head records the
 * body's id, seed, kind, colour, age and light, and endBody at its return closes that body.
 * Between the two, the part hooks ask SpaceVisuals whether to take over and cancel the NoeaBosses
 * part when it does. The sky path stands apart and hands all its body data straight to skyBody.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.CelestialVisual;
import com.cysator.client.space.SpaceVisuals;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DMZ Ultra take over parts of the NoeaBosses celestial bodies. The body
 * scope opened around render covers the sphere, ring, corona, prominence and
 * atmosphere calls made inside it.
 */
@Mixin(value = CelestialVisual.class, remap = false)
public abstract class NoeaCelestialLookMixin {

    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 0,
            remap = false)
    private static void cysator$beginBody(PoseStack pose, MultiBufferSource buffers, long id, long seed, int kind,
            int color, float blocks, float age, int sectors, Vec3 light, Vec3 eye, CallbackInfo callback) {
        // Runs before anything in render does, so the part hooks called inside render see the body
        // begun here; blocks, sectors, eye and the buffer source are not recorded.
        SpaceVisuals.beginBody(pose, id, seed, kind, color, age, light);
    }

    @Inject(
            method = "render",
            at = @At("RETURN"),
            require = 0,
            remap = false)
    private static void cysator$endBody(PoseStack pose, MultiBufferSource buffers, long id, long seed, int kind,
            int color, float blocks, float age, int sectors, Vec3 light, Vec3 eye, CallbackInfo callback) {
        // A RETURN injection fires at every normal return of render; if render throws, endBody is
        // not reached.
        SpaceVisuals.endBody();
    }

    @Inject(
            method = "sphere",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$body(PoseStack pose, VertexConsumer consumer, int resolution, float radius, int seed,
            Vec3 light, float emission, CallbackInfo callback) {
        // When body returns true, the whole sphere is skipped, its resolution and emission
        // included.
        if (SpaceVisuals.body(pose, radius, seed)) {
            callback.cancel();
        }
    }

    @Inject(
            method = "rings",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;m_6299_(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;", remap = true),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$rings(PoseStack pose, MultiBufferSource buffers, float planetRadius, long seed, int segs,
            boolean flip, CallbackInfo callback) {
        // This hook fires just before rings fetches its buffer, so the pose push that rings made
        // earlier has already happened; without the pop, cancelling would leave the stack one
        // level deeper for the rest of the frame.
        if (SpaceVisuals.rings(pose, planetRadius, seed, flip)) {
            // Closes the pose that rings opened before this call.
            pose.m_85849_();
            callback.cancel();
        }
    }

    @Inject(
            method = "corona",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$corona(PoseStack pose, MultiBufferSource buffers, float radius, int color, float alpha,
            long seed, int segs, CallbackInfo callback) {
        // Skipped while DMZ Ultra draws the body's light itself.
        if (SpaceVisuals.ownLight()) callback.cancel();
    }

    @Inject(
            method = "prominences",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$prominences(PoseStack pose, MultiBufferSource buffers, float radius, int color,
            float alpha, long seed, CallbackInfo callback) {
        // Same rule as the corona: while ownLight is true the prominences are skipped.
        if (SpaceVisuals.ownLight()) callback.cancel();
    }

    @Inject(
            method = "atmosphere",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$air(PoseStack pose, MultiBufferSource buffers, int seed, int color, Vec3 cameraDirection,
            Vec3 light, CallbackInfo callback) {
        if (SpaceVisuals.ownLight()) callback.cancel();
    }

    @Inject(
            method = "sky(Lcom/mojang/blaze3d/vertex/PoseStack;JJIIFFLnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void cysator$skyBody(PoseStack pose, long id, long seed, int kind, int palette,
            float radius, float age, Vec3 sunlight, CallbackInfo callback) {
        // All body data is passed directly to skyBody; a false result leaves the NoeaBosses sky
        // body drawn.
        if (SpaceVisuals.skyBody(pose, id, seed, kind, palette, radius, age, sunlight)) {
            callback.cancel();
        }
    }
}
