/*
 * Rebuilds the absorption stat bonus from scratch. apply sums the gain arrays of every stored
 * entry per stat. It writes each positive total as the SparkingAbsorption bonus split and removes
 * the split where the total is zero, then sends a stats sync to the player. It rereads
 * AbsorptionState from persistent data, so callers must save their changes first.
 */
package com.cysator.majin;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

/**
 * Folds every absorbed entry's stat gain into one bonus group per stat, removing the group where
 * the total is zero.
 */
public final class AbsorptionPower {
    /**
     * One group name covers all absorptions, so the whole bonus lives in a single split per stat
     * rather than one per entry.
     */
    private static final String BONUS = "SparkingAbsorption";

    private AbsorptionPower() {
    }

    /** Re-derive the group from the current list and push it to the client. */
    public static void apply(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (data == null || data.getBonusStats() == null) {
            return;
        }

        int[] total = new int[AbsorptionState.STATS.length];
        for (AbsorptionState.Entry entry : AbsorptionState.of(player).entries()) {
            int[] gain = entry.gain();
            // Bounded by both lengths, so a gain array of the wrong size cannot index out of
            // range.
            for (int i = 0; i < total.length && i < gain.length; i++) {
                total[i] += gain[i];
            }
        }

        for (int i = 0; i < AbsorptionState.STATS.length; i++) {
            String stat = AbsorptionState.STATS[i];
            if (total[i] > 0) {
                data.getBonusStats().addBonusSplit(stat, BONUS, "+", total[i], true);
            } else {
                // Removal clears a split left by an earlier call once the total for that stat is
                // zero.
                data.getBonusStats().removeBonusSplit(stat, BONUS);
            }
        }
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
