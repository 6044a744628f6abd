/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: what the client knows of each player's Destroyer look (uniform unlocked, hue). */
package com.butterjaffa.noeabosses.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DestroyerAppearanceClientState {
    public record State(boolean uniformUnlocked, boolean uniformOn, int hue) {
        public static final State NONE = new State(false, false, 0);
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private DestroyerAppearanceClientState() {}

    public static State get(UUID player) { return STATES.getOrDefault(player, State.NONE); }

    public static void set(UUID player, State state) { STATES.put(player, state); }
}
