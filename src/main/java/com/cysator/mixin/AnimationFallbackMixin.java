/*
 * Appends three animation resource locations to the fallback array the player model returns, on
 * both overloads. Each entry is added only if it is absent, so repeated calls or an earlier append
 * never duplicate it.
 */
package com.cysator.mixin;

import com.dragonminez.client.model.DMZPlayerModel;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds our animation files to those that DragonMinez's player model will search
 * through.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public class AnimationFallbackMixin {

    private static final ResourceLocation[] OWN_ANIMATIONS = {
            ResourceLocation.fromNamespaceAndPath("cysator", "animations/entity/races/sparking.animation.json"),
            ResourceLocation.fromNamespaceAndPath("cysator", "animations/entity/races/ultra_combat.animation.json"),
            ResourceLocation.fromNamespaceAndPath("cysator", "animations/entity/races/ultra_techniques.animation.json")
    };

    @Inject(
            method = {
                    "getAnimationResourceFallbacks(Lnet/minecraft/client/player/AbstractClientPlayer;)[Lnet/minecraft/resources/ResourceLocation;",
                    "getAnimationResourceFallbacks(Lsoftware/bernie/geckolib/core/animatable/GeoAnimatable;)[Lnet/minecraft/resources/ResourceLocation;"
            },
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void cysator$appendOwn(CallbackInfoReturnable<ResourceLocation[]> cir) {
        ResourceLocation[] previous = cir.getReturnValue();
        // A null result is treated as empty, so the returned array then holds just the three
        // entries.
        ResourceLocation[] fresh = previous == null ? new ResourceLocation[0] : previous;

        for (ResourceLocation own : OWN_ANIMATIONS) {
            // The check wraps the current array, so entries appended earlier in this loop are also
            // seen.
            if (!Arrays.asList(fresh).contains(own)) {
                // copyOf makes a new array one element longer, so the array returned by the
                // original method is never written to.
                fresh = Arrays.copyOf(fresh, fresh.length + 1);
                fresh[fresh.length - 1] = own;
            }
        }
        // This is an identity check: if every entry was already present, no new array was made and
        // the original return value stays.
        if (fresh != previous) {
            cir.setReturnValue(fresh);
        }
    }
}
