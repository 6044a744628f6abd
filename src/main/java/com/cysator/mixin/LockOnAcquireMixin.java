/*
 * Gives SparkingLockOn the first say on every lock-on toggle. When acquire returns true, the
 * original toggleLock is skipped entirely; when it returns false, toggleLock runs unchanged. Here
 * require = 1 turns a missing target method into an error instead of a silent skip.
 */
package com.cysator.mixin;

import com.cysator.client.lockon.SparkingLockOn;
import com.dragonminez.client.events.LockOnEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LockOnEvent.class, remap = false)
public abstract class LockOnAcquireMixin {

    @Inject(method = "toggleLock", at = @At("HEAD"), cancellable = true, require = 1)
    private static void cysator$acquire(CallbackInfo callback) {
        if (SparkingLockOn.acquire()) callback.cancel();
    }
}
