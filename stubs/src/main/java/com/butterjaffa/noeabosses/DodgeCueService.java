/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the dodge cue a player gets after an approved dodge; the cues sent are kept per player. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class DodgeCueService {
    /** How many approved dodges each player has been cued for. */
    private static final Map<UUID, Integer> CUES = new ConcurrentHashMap<>();

    private DodgeCueService() {}

    public static void sendApproved(ServerPlayer player, Entity attacker) {
        if (player != null) CUES.merge(player.m_20148_(), 1, Integer::sum);
    }

    public static int cues(UUID player) { return CUES.getOrDefault(player, 0); }
}
