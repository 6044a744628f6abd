/*
 * Hooks the start of MouseHandler.turnPlayer and, while TransformCutsceneClient.standing() reports
 * true, cancels the call before any of its body runs.
 */
package com.cysator.mixin.client;

import com.cysator.client.TransformCutsceneClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Discards accumulated mouse movement and skips turning while a transformation cutscene holds the player. */
@Mixin(MouseHandler.class)
public abstract class SceneLookMixin {

    @Shadow private double f_91516_;
    @Shadow private double f_91517_;

    @Inject(method = {"turnPlayer()V", "m_91523_()V"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void cysator$standForScene(CallbackInfo ci) {
        if (!TransformCutsceneClient.standing()) return;
        // Both shadowed fields are cleared before cancelling, so what they held is not carried
        // into the first turnPlayer call after standing() turns false.
        f_91516_ = 0.0;
        f_91517_ = 0.0;
        ci.cancel();
    }
}
