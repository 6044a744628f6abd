/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: which players show the spirit-infusion aura. */
package com.butterjaffa.noeabosses.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class SpiritInfusionClient {
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private SpiritInfusionClient() {}

    public static boolean active(Player player) { return player != null && ACTIVE.contains(player.m_20148_()); }

    public static void set(UUID player, boolean on) { if (on) ACTIVE.add(player); else ACTIVE.remove(player); }
}
