/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: fusions with a master, the spars won against masters, and ending a fusion. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class MasterFusionService {
    /** Fused players and the master they are fused with. */
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();
    /** Spars won per player and master. */
    private static final Map<UUID, Map<String, Integer>> VICTORIES = new ConcurrentHashMap<>();

    private MasterFusionService() {}

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    public static void fuse(ServerPlayer player, String master) {
        ACTIVE.put(player.m_20148_(), master);
        V090Data.getOrMigrate(player).fusionSessionId = "master:" + master;
    }

    /** Ends the player's master fusion; forced says it was not their own choice. */
    public static void revert(ServerPlayer player, boolean forced) {
        if (player == null || ACTIVE.remove(player.m_20148_()) == null) return;
        V090Data.getOrMigrate(player).fusionSessionId = "";
    }

    public static void recordSparVictory(ServerPlayer player, String master) {
        if (player == null || master == null) return;
        VICTORIES.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>()).merge(master, 1, Integer::sum);
    }

    /** Races for which a Potara fusion never wears off (the Supreme Kais). */
    private static boolean isPermanentPotaraRace(String race) {
        return race != null && java.util.Set.of("kaioshin", "supremekai").contains(race.toLowerCase(java.util.Locale.ROOT));
    }

    public static int sparVictories(UUID player, String master) {
        return VICTORIES.getOrDefault(player, Map.of()).getOrDefault(master, 0);
    }
}
