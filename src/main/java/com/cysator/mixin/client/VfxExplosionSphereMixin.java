/*
 * Cancels the base ki explosion sphere render for any explosion entity at a spot where VfxImpacts
 * reports its own impact fire burning. Only one of the two effects is then drawn there.
 */
package com.cysator.mixin.client;

import com.cysator.client.vfx.VfxImpacts;
import com.dragonminez.client.init.entities.renderer.ki.KiExplosionVisualRenderer;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the base explosion sphere wherever our own impact fire burns at its position.
 */
@Mixin(value = KiExplosionVisualRenderer.class, remap = false)
public abstract class VfxExplosionSphereMixin {

    @Inject(method = {"render(Lcom/dragonminez/common/init/entities/ki/KiExplosionVisualEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                      "m_7392_(Lcom/dragonminez/common/init/entities/ki/KiExplosionVisualEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"},
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$fireStandsThere(KiExplosionVisualEntity entity, float entityYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight, CallbackInfo cb) {
        // The check runs at the head of every render call and uses the entity's current
        // coordinates. When burnsAt is false, the base sphere renders untouched, with the pose
        // stack and buffers unchanged.
        if (VfxImpacts.burnsAt(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) cb.cancel();
    }
}
