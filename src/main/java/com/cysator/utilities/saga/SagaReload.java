/*
 * Reloads the quest registry from the server and pushes the fresh saga and quest lists to every
 * online player, reporting failure as false instead of throwing. loaded and storyLoaded query the
 * registry in whatever state it is in, so they reflect a reload only after apply has run.
 */
package com.cysator.utilities.saga;

import com.cysator.CysaTor;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reloads DragonMineZ's quest registry and sends it to the connected players.
 */
public final class SagaReload {

    private SagaReload() {}

    /**
     * Re-reads the registry and tells every connected player.
     *
     * @return {@code true} once the registry has been reloaded and sent; {@code false} if either failed.
     */
    public static boolean apply(MinecraftServer server) {
        try {
            QuestRegistry.loadAll(server);
            SyncQuestRegistryS2C packet = new SyncQuestRegistryS2C(QuestRegistry.getAllSagas(), QuestRegistry.getAllQuests());
            // One packet is built and sent to each player, so every player receives the same
            // registry contents.
            for (ServerPlayer player : server.m_6846_().m_11314_()) NetworkHandler.sendToPlayer(packet, player);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            CysaTor.LOGGER.error("[SagaEditor] DragonMineZ could not reload the quests", failure);
            return false;
        }
    }

    /**
     * Whether the registry holds this quest of this saga.
     */
    public static boolean loaded(String sagaId, int questId) {
        Saga saga = QuestRegistry.getAllSagas().get(sagaId);
        // Either an unknown saga or an unknown quest id within it gives false.
        return saga != null && saga.getQuestById(questId) != null;
    }

    /**
     * Whether the registry holds any saga at all.
     */
    public static boolean storyLoaded() {
        return !QuestRegistry.getAllSagas().isEmpty();
    }
}
