/*
 * Decides which Saga's last quest unlocks space flight. With the server config switch on, it is
 * the Saiyan Saga's highest registered quest; otherwise it is the fixed key frieza_saga:16. The
 * key, the display name and the refusal message all branch on the same config read, so they always
 * agree. Nothing is cached, and every call rereads the config and the quest registry.
 */
package com.cysator.multiverse;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The saga gate for space flight, shared by the Multiverse so there is only one definition of it.
 */
public final class SpaceAccess {
    private SpaceAccess() {}

    /** The Saga whose last quest opens space when the server config asks for it. */
    public static final String SAGA = "saiyan_saga";

    /** Fallback last quest id when the registry knows no quests for the Saga. */
    private static final int LAST_QUEST = 8;

    public static boolean ours() {
        // True when deep space opens after the Saiyan Saga instead of the Frieza Saga.
        return SparkingServerConfig.deepSpaceAfterSaiyanSaga();
    }

    /** The highest quest id of the Saiyan Saga, read from the registry. */
    public static int lastQuest() {
        Saga saiyan = QuestRegistry.getSaga(SAGA);
        int highest = 0;
        if (saiyan != null && saiyan.getQuests() != null) {
            // Takes the maximum id rather than the last listed quest, so registry order does not
            // matter.
            for (Quest quest : saiyan.getQuests()) highest = Math.max(highest, quest.getId());
        }
        // If the Saga is missing, has no quest list or has only ids of zero or below, highest
        // stays 0 and LAST_QUEST (8) is returned.
        return highest > 0 ? highest : LAST_QUEST;
    }

    /** The quest that must be finished. */
    public static String questKey() {
        // Example: with the switch on and quests 1 to 10 registered this gives "saiyan_saga:10";
        // with nothing registered it gives "saiyan_saga:8".
        return ours()
                ? SAGA + ":" + lastQuest()
                : "frieza_saga:16";
    }

    public static Component sagaName() {
        return Component.m_237115_(ours() ? "dmz.saga.saiyan_saga" : "dmz.saga.frieza_saga");
    }

    /** The message shown while space flight is still locked. */
    public static Component refusal() {
        return Component.m_237110_("message.cysator.multiverse.need_space_flight", sagaName());
    }

    /** Whether this player has completed the Saiyan Saga's last quest. */
    public static boolean saiyanSagaDone(ServerPlayer player) {
        // Always checks the Saiyan Saga, whatever the config says. A player without the stats
        // capability gets an empty Optional and so false.
        final int last = lastQuest();
        return Boolean.TRUE.equals(StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getPlayerQuestData().isQuestCompleted(
                        PlayerQuestData.sagaQuestKey(SAGA, last)))
                .orElse(false));
    }
}
