/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: which entities show the close-range flow aura (by entity id). */
package com.butterjaffa.noeabosses.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientCloseRangeCombatState {
    private static final Set<Integer> FLOW = ConcurrentHashMap.newKeySet();

    private ClientCloseRangeCombatState() {}

    public static boolean isFlowAuraActive(int entityId) { return FLOW.contains(entityId); }

    public static void setFlowAura(int entityId, boolean on) { if (on) FLOW.add(entityId); else FLOW.remove(entityId); }
}
