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

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    /** The pool for background work. */
    public static ExecutorService m_183992_() { return BACKGROUND; }
}
