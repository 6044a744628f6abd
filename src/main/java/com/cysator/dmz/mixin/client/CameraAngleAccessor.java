/*
 * Exposes Camera's non-public setPosition through a Mixin invoker, so other client code can cast a
 * Camera to this interface and move it.
 */
package com.cysator.dmz.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * 调用摄像机的非公开 setPosition，用来把相机放到指定位置。
 */
@Mixin(Camera.class)
public interface CameraAngleAccessor {

    @Invoker("setPosition")
    void cysator$setPosition(Vec3 position);
}
