/*
 * How strong a roster fighter is made for a v2 fight: MATCHED to the player it faces, or at its
 * ORIGINAL table strength. named and difficultyNamed turn the names the client sends back into
 * values, falling back to MATCHED and NORMAL for anything unknown.
 */
package com.cysator.arena.v2;

import com.dragonminez.common.quest.Difficulty;

/** A roster fighter's strength: matched to you, or its own. */
public enum Strength {
    /** Built to the player it faces. */
    MATCHED,
    /** At its own table strength. */
    ORIGINAL;

    /** The word shown for it. */
    public String label() {
        return this == MATCHED ? "matched" : "original";
    }

    /** The strength with this name, case ignored; MATCHED for anything else. */
    public static Strength named(String name) {
        for (Strength one : values()) {
            if (one.name().equalsIgnoreCase(name == null ? "" : name.trim())) return one;
        }
        return MATCHED;
    }

    /** The difficulty with this name, case ignored; NORMAL for anything else. */
    public static Difficulty difficultyNamed(String name) {
        for (Difficulty one : Difficulty.values()) {
            if (one.name().equalsIgnoreCase(name == null ? "" : name.trim())) return one;
        }
        return Difficulty.NORMAL;
    }
}
