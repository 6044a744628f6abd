/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: Tournament of Power matches under way, one set of fighters. */
package com.butterjaffa.noeabosses;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class TournamentOfPowerMatchService {
    private static final Set<UUID> FIGHTING = ConcurrentHashMap.newKeySet();

    private TournamentOfPowerMatchService() {}

    public static boolean isActive(ServerPlayer player) { return player != null && FIGHTING.contains(player.m_20148_()); }

    public static void begin(ServerPlayer player) { FIGHTING.add(player.m_20148_()); }

    public static void end(ServerPlayer player) { FIGHTING.remove(player.m_20148_()); }
}
