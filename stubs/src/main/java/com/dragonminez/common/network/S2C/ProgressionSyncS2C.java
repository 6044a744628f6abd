/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: sends a player's quest progress to the client. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class ProgressionSyncS2C {
    private final int entityId;
    private final UUID uuid;
    private final CompoundTag quests;

    public ProgressionSyncS2C(Player player) {
        this.entityId = player.m_19879_();
        this.uuid = player.m_20148_();
        this.quests = StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.getPlayerQuestData().serializeNBT()).orElse(new CompoundTag());
    }

    public ProgressionSyncS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.uuid = buf.m_130259_();
        this.quests = buf.m_130260_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130077_(uuid);
        buf.m_130079_(quests);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            Entity target = StatsSyncS2C.ClientTarget.find(entityId, uuid);
            if (target != null) StatsProvider.get(StatsCapability.INSTANCE, target).ifPresent(d -> d.getPlayerQuestData().deserializeNBT(quests));
        });
        context.get().setPacketHandled(true);
    }
}
