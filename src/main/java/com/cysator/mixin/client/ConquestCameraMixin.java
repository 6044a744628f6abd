/*
 * Runs at the tail of Camera.setup and gives the scene priority over the impact.
 * ConquestScene.camera returns a pose for the partial tick, or null. A pose sets f_90560_, calls
 * m_90572_ and m_90584_, and returns. Only when there is no scene pose is ConquestImpact.offset
 * read, and its two values go to m_90568_ as the up and side arguments, with zero forward.
 */
package com.cysator.mixin.client;

import com.cysator.client.conquest.ConquestImpact;
import com.cysator.client.conquest.ConquestScene;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Conquest's scene view and impact jolt. A running scene frees the view
 * from the entity; otherwise an active impact shifts the camera.
 */
@Mixin(Camera.class)
public abstract class ConquestCameraMixin {

    @Shadow private boolean f_90560_;

    @Shadow protected abstract void m_90572_(float yaw, float pitch);

    @Shadow protected abstract void m_90584_(double x, double y, double z);

    @Shadow protected abstract void m_90568_(double forward, double up, double side);

    @Inject(method = {"setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V",
                      "m_90575_(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V"},
            at = @At("TAIL"), require = 0)
    private void cysator$conquestScene(BlockGetter level, Entity entity, boolean thirdPerson,
                                        boolean inverseView, float partialTick, CallbackInfo callback) {
        // Unlike the other camera sources, this one takes only the partial tick.
        ConquestScene.Pose pose = ConquestScene.camera(partialTick);
        if (pose != null) {
            f_90560_ = true;
            m_90572_(pose.yaw(), pose.pitch());
            m_90584_(pose.x(), pose.y(), pose.z());
            return;
        }

        // A null array means no impact is active, and the camera stays as setup left it.
        float[] jolt = ConquestImpact.offset();
        if (jolt != null) {
            // Reads two elements, jolt[0] as up and jolt[1] as side; for example {0.1, -0.05}
            // moves the camera 0.1 up and 0.05 toward the negative side.
            m_90568_(0.0D, jolt[0], jolt[1]);
        }
    }

}
