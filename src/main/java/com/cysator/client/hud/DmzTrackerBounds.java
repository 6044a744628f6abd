/*
 * Holds the quest tracker panel's left and bottom edges in static volatile fields, written by
 * record and read through left and bottom. visible treats them as current only while record keeps
 * being called within 250 ms, measured with System.nanoTime.
 */
package com.cysator.client.hud;

/**
 * Last recorded position of the quest tracker panel, with the time it was recorded.
 */
public final class DmzTrackerBounds {
    private static volatile int left;
    private static volatile int bottom;
    private static volatile long stamp;

    private DmzTrackerBounds() {
    }

    public static void record(int panelLeft, int panelBottom) {
        left = panelLeft;
        bottom = panelBottom;
        stamp = System.nanoTime();
    }

    /** True for a quarter of a second after the last record. */
    public static boolean visible() {
        return System.nanoTime() - stamp < 250_000_000L;
    }

    public static int left() {
        return left;
    }

    public static int bottom() {
        return bottom;
    }
}
