/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: Majin absorptions under way, one set of players. */
package com.butterjaffa.noeabosses;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class MajinAbsorptionService {
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private MajinAbsorptionService() {}

    public static boolean isActive(ServerPlayer player) { return player != null && ACTIVE.contains(player.m_20148_()); }

    public static void setActive(ServerPlayer player, boolean on) {
        if (on) ACTIVE.add(player.m_20148_()); else ACTIVE.remove(player.m_20148_());
    }
}
