/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client picks the story difficulty; the server keeps it in the player's quest data. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetStoryDifficultyC2S {
    private final Difficulty difficulty;

    public SetStoryDifficultyC2S(Difficulty difficulty) { this.difficulty = difficulty; }
    public SetStoryDifficultyC2S(FriendlyByteBuf buf) { this.difficulty = buf.m_130066_(Difficulty.class); }

    public void encode(FriendlyByteBuf buf) { buf.m_130068_(difficulty); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getPlayerQuestData().setDifficulty(difficulty));
            NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
