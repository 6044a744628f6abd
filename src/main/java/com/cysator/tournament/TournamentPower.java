/*
 * The three strengths a roster fighter can be set to for a spar or a tournament. EVEN builds the
 * fighter to the player's own battle power, EASY halves the fighter's own figure and HARD doubles
 * it. The constants travel and are saved by name, and named() turns a name back, falling back to
 * EVEN for anything unknown. Client switches over these constants have no default, so the set is
 * exactly these three.
 */
package com.cysator.tournament;

import java.util.Locale;

/** How strong the roster fights: matched to the player, at half, or at twice its own power. */
public enum TournamentPower {
    /** The roster is built to match the player's own power. */
    EVEN,
    /** The roster fights at half its own strength. */
    EASY,
    /** The roster fights at twice its own strength. */
    HARD;

    /** The word shown on buttons: the constant's name in lower case with a capital first letter. */
    public String label() {
        String lower = name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** The power with this name, case ignored; null, blank or unknown gives EVEN. */
    public static TournamentPower named(String name) {
        if (name == null) return EVEN;
        for (TournamentPower one : values()) {
            if (one.name().equalsIgnoreCase(name.trim())) return one;
        }
        return EVEN;
    }

    /**
     * The battle power a fighter fights at: EVEN gives the player's own, EASY half the fighter's
     * and HARD twice the fighter's. Never below zero.
     */
    public long scale(long fighterBattlePower, long playerBattlePower) {
        long value = switch (this) {
            case EVEN -> playerBattlePower;
            case EASY -> fighterBattlePower / 2;
            case HARD -> fighterBattlePower > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : fighterBattlePower * 2;
        };
        return Math.max(0L, value);
    }
}
