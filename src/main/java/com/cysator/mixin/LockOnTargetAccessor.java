/*
 * Exposes write access to LockOnEvent's static lockedTarget field. Once the accessor is applied,
 * Mixin replaces the body with a direct field assignment. The AssertionError is thrown only if
 * that replacement never happened.
 */
package com.cysator.mixin;

import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LockOnEvent.class, remap = false)
public interface LockOnTargetAccessor {

    @Accessor("lockedTarget")
    static void cysator$setLockedTarget(LivingEntity target) {
        throw new AssertionError("LockOnTargetAccessor was not applied");
    }
}
