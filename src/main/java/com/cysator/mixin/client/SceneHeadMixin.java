/*
 * Pairs a HEAD and a TAIL injection on setCustomAnimations so the head bone's rotation from before
 * the custom animations ran can be partly restored afterwards. The HEAD hook takes a weight from
 * SceneActing.headWeight and copies the head rotation into instance fields. The TAIL hook reads
 * those fields back and interpolates. The two hooks share state only through these fields, so they
 * rely on running in that order for the same model within one call.
 */
package com.cysator.mixin.client;

import com.cysator.client.cutscene.SceneActing;
import com.dragonminez.client.model.DMZPlayerModel;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** During a scene, blends the head back toward the rotation it had before the custom look was applied. */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class SceneHeadMixin {

    /**
     * Set fresh at the start of every setCustomAnimations call; a value of zero or below turns the
     * blend off for that call.
     */
    @Unique private float cysator$sceneWeight;
    @Unique private float cysator$sceneHeadX;
    @Unique private float cysator$sceneHeadY;
    @Unique private float cysator$sceneHeadZ;

    @Unique
    @SuppressWarnings("unchecked")
    private CoreGeoBone cysator$head() {
        // Looks the bone named head up through the GeckoLib animation processor; the result is
        // null when the model has no such bone.
        return ((GeoModel) (Object) this).getAnimationProcessor().getBone("head");
    }

    /** Remembers the head rotation before the custom animations run. */
    @Inject(
            method = "setCustomAnimations(Lnet/minecraft/client/player/AbstractClientPlayer;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("HEAD"), require = 0)
    private void cysator$rememberSceneHead(AbstractClientPlayer player, long instanceId,
                                            AnimationState<?> state, CallbackInfo ci) {
        cysator$sceneWeight = SceneActing.headWeight(player);
        // When the weight is not positive, the snapshot is skipped and the rotation fields keep
        // old values, but they stay unused because the TAIL hook checks the same weight.
        if (cysator$sceneWeight <= 0.0f) return;
        CoreGeoBone head = cysator$head();
        // No head bone: nothing to restore later.
        if (head == null) {
            cysator$sceneWeight = 0.0f;
            return;
        }
        // The rotation is copied before any custom animation changes it, which is what the TAIL
        // blend pulls back toward.
        cysator$sceneHeadX = head.getRotX();
        cysator$sceneHeadY = head.getRotY();
        cysator$sceneHeadZ = head.getRotZ();
    }

    /** Blends the head toward the remembered rotation by the scene weight. */
    @Inject(
            method = "setCustomAnimations(Lnet/minecraft/client/player/AbstractClientPlayer;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("TAIL"), require = 0)
    private void cysator$giveSceneHead(AbstractClientPlayer player, long instanceId,
                                        AnimationState<?> state, CallbackInfo ci) {
        // Reads the weight stored by the HEAD hook rather than asking SceneActing again, so both
        // hooks agree for this call.
        float weight = cysator$sceneWeight;
        if (weight <= 0.0f) return;
        CoreGeoBone head = cysator$head();
        if (head == null) return;
        // Linear interpolation per axis: weight 1 restores the snapshot exactly and weight 0 keeps
        // the animated value. For example, current 0.4, snapshot 0.0 and weight 0.5 give 0.4 +
        // (0.0 - 0.4) * 0.5 = 0.2.
        head.setRotX(head.getRotX() + (cysator$sceneHeadX - head.getRotX()) * weight);
        head.setRotY(head.getRotY() + (cysator$sceneHeadY - head.getRotY()) * weight);
        head.setRotZ(head.getRotZ() + (cysator$sceneHeadZ - head.getRotZ()) * weight);
    }
}
