/* Stand-in for Minecraft (net.minecraft.Util), which cannot be had here: the clock and the background worker pool. */
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** How far the host has moved the clock on, as its ticks run faster than the game's 50 ms each. */
    private static long ahead;
    private static long lastTick = Long.MIN_VALUE;

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L + ahead; }

    /** The host ran a tick: the clock reads at least a game tick (50 ms) past the last one, as in the game. */
    public static void hostTicked() {
        long now = m_137550_();
        if (lastTick != Long.MIN_VALUE && now < lastTick + 50) ahead += lastTick + 50 - now;
        lastTick = m_137550_();
    }

    /** The pool for background work. */
    public static ExecutorService m_183992_() { return BACKGROUND; }
}
