/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: which players' fusion scenes hold the camera. */
package com.butterjaffa.noeabosses.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FusionSceneClient {
    private static final Set<UUID> SCENES = ConcurrentHashMap.newKeySet();

    private FusionSceneClient() {}

    public static boolean ownsCamera(UUID player) { return SCENES.contains(player); }

    public static void set(UUID player, boolean on) { if (on) SCENES.add(player); else SCENES.remove(player); }
}
