/*
 * The pacing of a conquest fought in waves only (conquest.mode = waves): how many waves a world
 * of a tier sends, and how many foes each wave brings. Higher tiers send more and larger waves,
 * and each wave of a campaign is larger than the one before it.
 */
package com.cysator.conquest;

/**
 * Wave counts and sizes of a waves-only conquest.
 */
public final class WaveConquest {

    /** The largest wave, before the field cap of the campaign. */
    private static final int MAX_WAVE = 20;

    private WaveConquest() {}

    /** How many waves a world of this tier sends: 3 up to tier 3, 4 up to tier 6, then 5. */
    public static int waveCount(int tier) {
        return tier <= 3 ? 3 : tier <= 6 ? 4 : 5;
    }

    /**
     * How many foes wave {@code number} (1 for the first) of a world of this tier brings: four
     * plus the tier, two more for each wave after the first, at most 20.
     */
    public static int waveSize(int number, int tier) {
        return Math.max(1, Math.min(MAX_WAVE, 4 + Math.max(0, tier) + 2 * Math.max(0, number - 1)));
    }
}
