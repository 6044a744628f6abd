/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.world.raid), which cannot be had here: the raids going on, by level and place. */
package com.dragonminez.server.world.raid;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class RaidManager {
    private static final List<Raid> RAIDS = new ArrayList<>();

    /** Starts a raid of a known type at the place, with the player taking part; null for an unknown type. */
    public static synchronized Raid startRaid(ServerLevel level, BlockPos center, ServerPlayer player, String type) {
        if (!RaidTypes.contains(type)) return null;
        Raid raid = new Raid(level, center, type);
        if (player != null) raid.getParticipants().add(player.m_20148_());
        RAIDS.add(raid);
        return raid;
    }

    /** The active raid in that level nearest the place within range, or null. */
    public static synchronized Raid findNearbyRaid(ServerLevel level, BlockPos pos, double range) {
        Raid best = null;
        double bestD = range * range;
        for (Raid r : RAIDS) {
            if (r.getLevel() != level || r.getStatus() != Raid.Status.ACTIVE) continue;
            double d = r.getCenter().m_123331_(pos);
            if (d <= bestD) { best = r; bestD = d; }
        }
        return best;
    }

    /** Cancels the nearest active raid within range; false when there is none. */
    public static synchronized boolean cancelNearbyRaid(ServerLevel level, BlockPos pos, double range) {
        Raid raid = findNearbyRaid(level, pos, range);
        if (raid == null) return false;
        raid.setStatus(Raid.Status.CANCELLED);
        RAIDS.remove(raid);
        return true;
    }

    public static synchronized List<Raid> getRaids() { return new ArrayList<>(RAIDS); }
}
