/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: a quest NPC's dialogue
   accepts one of the quests it offers; the server accepts and tracks it (bringing its foes, QuestEvent.spawnFoes) and tells the client. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.QuestEvent;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AcceptQuestC2S {
    /** The quest's key: a side quest id, or "sagaId:questNumber". */
    private final String questKey;

    public AcceptQuestC2S(String questKey) { this.questKey = questKey; }
    public AcceptQuestC2S(FriendlyByteBuf buf) { this.questKey = buf.m_130277_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(questKey); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (data.getPlayerQuestData().isQuestCompleted(questKey)) return;
                if (!data.getPlayerQuestData().isQuestAccepted(questKey)) QuestEvent.spawnFoes(player, questKey);
                data.getPlayerQuestData().acceptQuest(questKey);
                data.getPlayerQuestData().setTrackedQuestId(questKey);
            });
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
