/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: the client's lock-on target. */
package com.dragonminez.client.events;

import net.minecraft.world.entity.LivingEntity;

public class LockOnEvent {
    private static LivingEntity lockedTarget;

    public static LivingEntity getLockedTarget() { return lockedTarget; }

    /** Lets go of the target when one is held (the stand-in has no aim to pick a new one). */
    public static void toggleLock() { lockedTarget = null; }
}
