/*
 * Overrides the camera at the end of Camera.setup for three client-side sequences. Whis's
 * departure is asked first, then the pod voyage, and the transformation cutscene only when neither
 * returns a pose. Each source receives m_90583_() and the partial tick, and returns null when
 * idle. A pose sets f_90560_, then calls m_90572_ with yaw and pitch and m_90584_ with the
 * position.
 */
package com.cysator.mixin.client;

import com.cysator.client.PodVoyageClient;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.WhisDepartureClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flies the camera for Whis's departure, the pod voyage and the transformation
 * cutscene, after the camera's own setup.
 */
@Mixin(Camera.class)
public abstract class CameraCinematicMixin {

    @Shadow private boolean f_90560_;

    @Shadow protected abstract void m_90572_(float p0, float p1);

    @Shadow protected abstract void m_90584_(double p0, double p1, double p2);

    @Shadow public abstract Vec3 m_90583_();

    /**
     * TAIL placement lets setup finish its own positioning first, so these writes are the last
     * ones for the frame.
     */
    @Inject(method = {"setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V",
                      "m_90575_(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V"},
            at = @At("TAIL"), require = 0)
    private void cysator$whisDeparture(BlockGetter level, Entity entity, boolean thirdPerson,
                                        boolean inverseView, float partialTick, CallbackInfo callback) {
        // Whis's departure takes priority over the pod voyage.
        WhisDepartureClient.Pose pose = WhisDepartureClient.camera(m_90583_(), partialTick);
        // A null pose means the departure is idle, so the pod voyage may claim the camera.
        if (pose == null) {
            pose = PodVoyageClient.camera(m_90583_(), partialTick);
        }
        if (pose != null) {
            f_90560_ = true; // detach the view from the entity
            m_90572_(pose.yaw(), pose.pitch());
            m_90584_(pose.x(), pose.y(), pose.z());
            // Returning here keeps the transformation cutscene from overriding an active departure
            // or voyage.
            return;
        }

        TransformCutsceneClient.Pose shot = TransformCutsceneClient.camera(m_90583_(), partialTick);
        // When this is null too, the camera keeps the result of setup untouched.
        if (shot != null) {
            f_90560_ = true;
            m_90572_(shot.yaw(), shot.pitch());
            m_90584_(shot.x(), shot.y(), shot.z());
        }
    }

}
