/* Stand-in for Minecraft (net.minecraft.stats), which cannot be had here: statistics as plain counters. */
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** Counts per statistic (0 for one never counted). */
public class StatsCounter {
    private final Map<Stat<?>, Integer> counts = new HashMap<>();

    public synchronized int m_13015_(Stat<?> stat) { return counts.getOrDefault(stat, 0); }

    public synchronized void setValue(Stat<?> stat, int value) { counts.put(stat, value); }

    public synchronized void increment(Stat<?> stat, int by) { counts.merge(stat, by, Integer::sum); }
}
