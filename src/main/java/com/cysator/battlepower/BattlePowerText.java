/*
 * Turns a long power figure into short display text by testing it against thresholds from largest
 * to smallest and dividing by the unit of the first one it reaches (K starts at 10,000 and counts
 * thousands; M, B and T start where one decimal of the smaller unit would round up to 1000).
 */
package com.cysator.battlepower;

import java.util.Locale;

/**
 * Formats a power figure in short form: one decimal and a letter for large
 * values, period-grouped digits below that.
 */
public final class BattlePowerText {

    /**
     * Ordered largest first so the first match picks the biggest unit. Each step but K starts
     * where rounding carries, so 999,950 shows as 1M, not 1000K.
     */
    private static final long[] STEPS = {999_950_000_000L, 999_950_000L, 999_950L, 10_000L};
    private static final long[] UNITS = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
    private static final String[] SUFFIX = {"T", "B", "M", "K"};

    private BattlePowerText() {}

    /** 231.5K / 4.2M / 1.1B / 9.8T, and "???" for the ceiling. */
    public static String of(long power) {
        if (power >= Long.MAX_VALUE) return "???";
        for (int i = 0; i < STEPS.length; i++) {
            if (power >= STEPS[i]) {
                String body = String.format(Locale.ROOT, "%.1f", power / (double) UNITS[i]);
                // Drop a trailing ".0".
                if (body.endsWith(".0")) body = body.substring(0, body.length() - 2);
                return body + SUFFIX[i];
            }
        }
        // Anything below every step, negatives included, is digit-grouped with periods, so 9876
        // becomes "9.876".
        return String.format(Locale.ROOT, "%,d", power).replace(",", ".");
    }
}
