/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: sonic flight, one set of flying players. */
package com.butterjaffa.noeabosses;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class SonicFlightService {
    private static final Set<UUID> FLYING = ConcurrentHashMap.newKeySet();

    private SonicFlightService() {}

    public static void start(ServerPlayer player) { FLYING.add(player.m_20148_()); }

    public static void stop(ServerPlayer player) { if (player != null) FLYING.remove(player.m_20148_()); }

    public static boolean active(ServerPlayer player) { return player != null && FLYING.contains(player.m_20148_()); }
}
