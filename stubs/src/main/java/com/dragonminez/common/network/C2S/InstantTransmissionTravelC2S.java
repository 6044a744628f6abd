/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: instant transmission to a listed target: a party member (by UUID) or a master (by NPC id and level, in any of the server's levels) is gone to. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class InstantTransmissionTravelC2S {
    private final ITTargetEntry.Type type;
    private final String targetId;

    public InstantTransmissionTravelC2S(ITTargetEntry.Type type, String targetId) { this.type = type; this.targetId = targetId; }
    public InstantTransmissionTravelC2S(FriendlyByteBuf buf) { this.type = buf.m_130066_(ITTargetEntry.Type.class); this.targetId = buf.m_130277_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130068_(type); buf.m_130070_(targetId); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> travel(player, data));
        });
        ctx.setPacketHandled(true);
    }

    private void travel(ServerPlayer player, StatsData data) {
        if (type == ITTargetEntry.Type.MASTER) {
            MastersEntity.inLevels(player.f_8924_).stream().filter(m -> m.getTransmissionId().equals(targetId)).findFirst()
                    .ifPresent(master -> InstantTransmissionTravelToPlayerC2S.goTo(player, master));
            return;
        }
        try {
            InstantTransmissionTravelToPlayerC2S.goTo(player, player.f_8924_.m_6846_().m_11259_(UUID.fromString(targetId)));
        } catch (IllegalArgumentException ignored) { }
    }
}
