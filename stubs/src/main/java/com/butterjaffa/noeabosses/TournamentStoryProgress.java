/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: which story tournaments a player has won, a bit each (8 = the Buu Saga), in the player's persistent NBT; finishing the DragonMineZ saga a tournament belongs to wins it. */
package com.butterjaffa.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.Quest;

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

    /** DragonMineZ's quest-completed event: the last quest of the Buu Saga wins its tournament, for the party that finished it. */
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        if (!"buu_saga".equals(event.getSaga().getId())
                || event.getQuest().getId() != event.getSaga().getQuests().stream().mapToInt(Quest::getId).max().orElse(0)) return;
        for (ServerPlayer member : event.getPartyMembers()) complete(member, 8);
    }
}
