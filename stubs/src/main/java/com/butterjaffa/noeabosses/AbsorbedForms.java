/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the absorbed form each character has stacked (group, id, mastery), held per stats object. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import com.dragonminez.common.stats.StatsData;
import java.util.WeakHashMap;

public final class AbsorbedForms {
    /** A stacked form: its group, id and mastery (0 to 100). */
    public record Stack(String group, String id, double mastery) {}

    private static final Map<StatsData, Stack> STACKS = new WeakHashMap<>();

    private AbsorbedForms() {}

    public static void set(StatsData stats, String group, String id, double mastery) {
        synchronized (STACKS) { STACKS.put(stats, new Stack(group, id, mastery)); }
    }

    public static void clear(StatsData stats) {
        synchronized (STACKS) { STACKS.remove(stats); }
    }

    private static Stack of(StatsData stats) {
        synchronized (STACKS) { return stats == null ? null : STACKS.get(stats); }
    }

    public static String stackGroup(StatsData stats) {
        Stack s = of(stats);
        return s == null ? "" : s.group();
    }

    public static String stackId(StatsData stats) {
        Stack s = of(stats);
        return s == null ? "" : s.id();
    }

    public static double stackMastery(StatsData stats, String group, String id) {
        Stack s = of(stats);
        return s != null && s.group().equalsIgnoreCase(group) && s.id().equalsIgnoreCase(id) ? s.mastery() : 0.0;
    }
}
