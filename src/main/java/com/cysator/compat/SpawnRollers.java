/*
 * Marks an entity by writing a cysator-prefixed value under a fixed persistent-data key, without
 * touching any value already stored there, so an existing tag wins.
 */
package com.cysator.compat;

import net.minecraft.world.entity.Entity;

/**
 * Exempts fighters from spawn rollers by tagging them with a quest key in
 * their persistent data.
 */
public final class SpawnRollers {

    private static final String KEY = "dmz_quest_key";

    private SpawnRollers() {}

    /** Tags {@code fighter} with the given reason unless it already carries a quest key. */
    public static void exempt(Entity fighter, String protectorId) {
        if (fighter == null) return;
        if (!fighter.getPersistentData().m_128441_(KEY)) {
            fighter.getPersistentData().m_128359_(KEY, "cysator:" + protectorId);
        }
    }
}
