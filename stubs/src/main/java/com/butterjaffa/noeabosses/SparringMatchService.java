/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: sparring matches under way, one set of fighters. */
package com.butterjaffa.noeabosses;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SparringMatchService {
    private static final Set<UUID> FIGHTING = ConcurrentHashMap.newKeySet();

    private SparringMatchService() {}

    public static boolean isPlayerBusyForFeature(UUID player) { return player != null && FIGHTING.contains(player); }

    public static void begin(UUID player) { FIGHTING.add(player); }

    public static void end(UUID player) { FIGHTING.remove(player); }
}
