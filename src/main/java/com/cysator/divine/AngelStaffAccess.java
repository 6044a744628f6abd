/*
 * Reads the two sources of the Angel Staff tier: the path stage saved under PlayerPersisted in the
 * player's persistent NBT, and the form tier from the DragonMineZ stats capability. tier takes the
 * larger of the two, so either kind of progress alone unlocks the staff functions of that tier.
 */
package com.cysator.divine;

import com.cysator.race.AngelRace;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Read-only window onto Angel facts for the Angel Staff.
 */
public final class AngelStaffAccess {
    // Where the angel path stage is stored in the persisted player data.
    public static final String PATH_ROOT = "cysator_angel_path";
    public static final String PATH_STAGE = "stage";

    private AngelStaffAccess() {}

    /** The angel path stage from the persisted player data, never below 0. */
    public static int pathStage(Player player) {
        // A missing compound reads as empty and a missing stage reads as 0, so a player with no
        // path data has stage 0.
        CompoundTag root = player.getPersistentData()
                .m_128469_("PlayerPersisted")
                .m_128469_(PATH_ROOT);
        // A negative stored stage is clamped to 0.
        return Math.max(0, root.m_128451_(PATH_STAGE));
    }

    /** The angel form tier from the DMZ stats, 0 without stats. */
    public static int formTier(ServerPlayer player) {
        // A player without the stats capability has form tier 0.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? 0 : AngelRace.formTier(stats);
    }

    /**
     * The staff's tier: the higher of the form tier ({@link #formTier}) and the path stage
     * ({@link #pathStage}).
     */
    public static int tier(ServerPlayer player) {
        // Example: path stage 2 and form tier 4 give tier 4, which is enough for Universe but not
        // for Restoration.
        return Math.max(pathStage(player), formTier(player));
    }
}
