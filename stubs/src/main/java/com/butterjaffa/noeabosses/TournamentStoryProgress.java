/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: which story tournaments a player has won, a bit each (8 = the Buu Saga), in the player's persistent NBT. */
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class TournamentStoryProgress {
    private static final String KEY = "NoeaTournamentStory";

    private TournamentStoryProgress() {}

    public static int completedMask(ServerPlayer player) {
        return player == null ? 0 : player.getPersistentData().m_128451_(KEY);
    }

    public static void complete(ServerPlayer player, int bit) {
        player.getPersistentData().m_128405_(KEY, completedMask(player) | bit);
    }
}
