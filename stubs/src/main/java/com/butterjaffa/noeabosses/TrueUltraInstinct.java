/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the names of the True Ultra Instinct form and who has it unlocked. */
package com.butterjaffa.noeabosses;

import java.util.Collections;
import java.util.Set;
import com.dragonminez.common.stats.StatsData;
import java.util.WeakHashMap;

public final class TrueUltraInstinct {
    public static final String ULTRA_INSTINCT = "ultra_instinct";
    public static final String FORM = "true_ultra_instinct";

    private static final Set<StatsData> UNLOCKED = Collections.newSetFromMap(new WeakHashMap<>());

    private TrueUltraInstinct() {}

    public static boolean unlocked(StatsData stats) {
        synchronized (UNLOCKED) { return UNLOCKED.contains(stats); }
    }

    public static void unlock(StatsData stats) {
        synchronized (UNLOCKED) { UNLOCKED.add(stats); }
    }
}
