/*
 * Injects at the start of SpacePodEntity's travel method. On the client, while
 * PodVoyageClient.holding reports the pod held, it calls m_20256_ with Vec3.f_82478_ and cancels
 * the rest of travel.
 */
package com.cysator.mixin.client;

import com.cysator.client.PodVoyageClient;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the pod still on the client while a voyage holds it: its motion is zeroed and its travel step skipped.
 */
@Mixin(value = SpacePodEntity.class, remap = false)
public abstract class SpacePodHoldMixin {

    /**
     * Both the readable name and m_7023_ are listed with remap off, so whichever name exists at
     * runtime is matched, and require = 0 lets loading go on if neither does.
     */
    @Inject(method = {"travel", "m_7023_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$holdForVoyage(Vec3 input, CallbackInfo ci) {
        Entity pod = (Entity) (Object) this;
        // Returns early unless the level's f_46443_ flag is set and the pod is held, so in every
        // other case travel runs normally.
        if (!pod.m_9236_().f_46443_ || !PodVoyageClient.holding(pod)) return;
        pod.m_20256_(Vec3.f_82478_);
        ci.cancel();
    }
}
