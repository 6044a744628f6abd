/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   whether a player has finished a quest, read from the player's quest data; and finishing one. */
package com.dragonminez.common.quest;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class QuestUnlocks {
    public static boolean isCompleted(Player player, String questKey) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData().isQuestCompleted(questKey);
    }

    /** Host-facing (the console's quest): a saga quest finished, as when its last objective is met: it counts as
        completed for the player and the party, who are paid its TP rewards and whose stats go to their clients, and the
        quest-completed event is posted. */
    public static void complete(ServerPlayer player, Saga saga, Quest quest) {
        List<ServerPlayer> party = PartyManager.getAllPartyMembers(player);
        for (ServerPlayer member : party) {
            StatsProvider.get(StatsCapability.INSTANCE, member).ifPresent(data -> {
                data.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()));
                for (TPSReward reward : quest.getRewards()) data.getResources().addTrainingPoints(reward.getAmount(), true);
            });
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(member), member);
        }
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(player, saga, quest, party));
    }
}
