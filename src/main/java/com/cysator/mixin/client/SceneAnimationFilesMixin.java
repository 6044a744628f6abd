/*
 * Injects at the return of both getAnimationResourceFallbacks overloads on DMZPlayerModel and
 * appends one fixed animation resource to the array they return. If the array already holds that
 * resource, it is left unchanged.
 */
package com.cysator.mixin.client;

import com.dragonminez.client.model.DMZPlayerModel;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the scene animation file to the player model's animation fallbacks, so scene clips can be resolved.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public class SceneAnimationFilesMixin {

    private static final ResourceLocation SCENES = ResourceLocation.fromNamespaceAndPath("cysator",
            "animations/entity/races/ultra_scenes.animation.json");

    /**
     * Listing both signatures covers the player overload and the generic GeoAnimatable overload,
     * and require = 0 lets loading go on if neither matches.
     */
    @Inject(
            method = {
                    "getAnimationResourceFallbacks(Lnet/minecraft/client/player/AbstractClientPlayer;)[Lnet/minecraft/resources/ResourceLocation;",
                    "getAnimationResourceFallbacks(Lsoftware/bernie/geckolib/core/animatable/GeoAnimatable;)[Lnet/minecraft/resources/ResourceLocation;"
            },
            at = @At("RETURN"),
            cancellable = true, require = 0)
    private void cysator$appendScenes(CallbackInfoReturnable<ResourceLocation[]> cir) {
        ResourceLocation[] listed = cir.getReturnValue();
        // A null result is treated as empty, so the fallbacks become just the scenes file.
        if (listed == null) listed = new ResourceLocation[0];
        // The contains check stops a second copy from being appended. For example, a returned
        // array of 3 entries becomes 4 entries with SCENES last, while an array that already holds
        // SCENES is returned as it was.
        if (!Arrays.asList(listed).contains(SCENES)) {
            listed = Arrays.copyOf(listed, listed.length + 1);
            listed[listed.length - 1] = SCENES;
            cir.setReturnValue(listed);
        }
    }
}
