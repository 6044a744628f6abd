/*
 * Answers whether a player has finished every quest of a saga. It reads the player's quest data
 * through the stats capability and checks each quest's status under the key sagaId:questId. The
 * private data helper turns a missing capability or any exception into null, so sagaCompleted then
 * reports false instead of failing.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/**
 * Central reading of quest status.
 *
 * <p>Quest ids are formed as {@code sagaId + ":" + quest.getId()}.</p>
 */
public final class QuestProgress {

    private QuestProgress() {
    }

    /**
     * Checks whether every quest of the saga is completed. An unknown or empty
     * saga counts as not completed.
     */
    public static boolean sagaCompleted(Player player, String sagaId) {
        PlayerQuestData data = data(player);
        if (data == null) {
            return false;
        }

        Saga saga = QuestRegistry.getSaga(sagaId);
        // A null or empty quest list returns false, so an empty saga is never counted as done just
        // because the loop below has nothing to check.
        if (saga == null || saga.getQuests() == null || saga.getQuests().isEmpty()) {
            return false;
        }

        for (Quest quest : saga.getQuests()) {
            // Any status other than SUCCESS, including a quest never started, ends the check at
            // once.
            if (data.getQuestStatus(sagaId + ":" + quest.getId()) != PlayerQuestData.QuestStatus.SUCCESS) {
                return false;
            }
        }
        return true;
    }

    private static PlayerQuestData data(Player player) {
        try {
            // An absent capability gives null here, and the catch below also gives null, so
            // callers see both cases the same way.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return stats == null ? null : stats.getPlayerQuestData();
        } catch (Exception exception) {
            CysaTor.LOGGER.error("[Quest] Progress of {} is not readable.", player.m_36316_().getName(), exception);
            return null;
        }
    }
}
