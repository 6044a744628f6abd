/*
 * Each time DMZPlayerModel finishes setCustomAnimations, reads the right_hand_item and
 * left_hand_item bones and gives them to HandProbe. Each bone first goes through follow, and then
 * handFrom turns it into a position. Both positions are stored for the animatable only when at
 * least one hand yields a position.
 */
package com.cysator.mixin;

import com.cysator.client.HandProbe;
import com.dragonminez.client.model.DMZPlayerModel;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class HandProbeMixin<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {

    /**
     * Injecting at TAIL means the bones already carry this call's custom animation changes when
     * they are read.
     */
    @Inject(method = "setCustomAnimations", at = @At("TAIL"))
    private void cysator$readHands(T animatable, long instanceId, AnimationState<T> animationState, CallbackInfo ci) {
        // A model without these bones gives null here, and follow and handFrom then receive null.
        GeoBone right = bone("right_hand_item");
        GeoBone left = bone("left_hand_item");
        HandProbe.follow(right);
        HandProbe.follow(left);
        Vec3 pr = HandProbe.handFrom(right);
        Vec3 pl = HandProbe.handFrom(left);
        // When both positions are null, store is skipped, so whatever was stored earlier for this
        // animatable remains.
        if (pr != null || pl != null) {
            HandProbe.store(animatable, pr, pl);
        }
    }

    private GeoBone bone(String name) {
        // Returns null both for a missing bone and for a bone that is not a GeoBone.
        return getAnimationProcessor().getBone(name) instanceof GeoBone g ? g : null;
    }
}
