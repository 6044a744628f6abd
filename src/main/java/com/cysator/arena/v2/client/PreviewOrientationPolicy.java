/*
 * Picks the roster-preview yaw for a fighter id: DEFAULT_YAW, or that plus 180 when the family
 * from TenkaichiRoster.familyOf equals an entry in REVERSED_FORWARD or the lower-cased id contains
 * one. With the array empty the loop never matches, so every id gets the default.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.TenkaichiRoster;

import java.util.Locale;

/**
 * Resolves the roster-preview yaw per model. Fighters whose family or id
 * matches an entry in {@link #REVERSED_FORWARD} are turned half a circle from
 * the default yaw.
 */
public final class PreviewOrientationPolicy {

    /** Default roster preview yaw. */
    public static final float DEFAULT_YAW = 215.0F;

    /**
     * Families or id fragments whose preview faces the other way; currently empty.
     */
    private static final String[] REVERSED_FORWARD = {
    };

    private PreviewOrientationPolicy() {}

    /**
     * Returns the preview yaw for {@code fighterId}.
     * Defensive null handling: a {@code null} id still returns {@link #DEFAULT_YAW}.
     */
    public static float yawFor(String fighterId) {
        if (fighterId == null) return DEFAULT_YAW;
        String family = TenkaichiRoster.familyOf(fighterId);
        String id = fighterId.toLowerCase(Locale.ROOT);
        for (String reversed : REVERSED_FORWARD) {
            // 215 + 180 gives 395; the sum is returned without wrapping.
            if (reversed.equals(family) || id.contains(reversed)) return DEFAULT_YAW + 180.0F;
        }
        return DEFAULT_YAW;
    }
}
