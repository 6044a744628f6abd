/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: which entities show the fast-flight windup or textured aura (by entity id). */
package com.butterjaffa.noeabosses.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FastFlightAuraEvents {
    private static final Set<Integer> WINDUP = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> TEXTURED = ConcurrentHashMap.newKeySet();

    private FastFlightAuraEvents() {}

    public static boolean isWindupAuraActive(int entityId) { return WINDUP.contains(entityId); }

    public static boolean isTexturedAuraActive(int entityId) { return TEXTURED.contains(entityId); }

    public static void setWindup(int entityId, boolean on) { if (on) WINDUP.add(entityId); else WINDUP.remove(entityId); }

    public static void setTextured(int entityId, boolean on) { if (on) TEXTURED.add(entityId); else TEXTURED.remove(entityId); }
}
