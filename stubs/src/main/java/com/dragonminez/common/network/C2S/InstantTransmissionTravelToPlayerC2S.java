/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: instant transmission to another player: the sender is moved next to them. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class InstantTransmissionTravelToPlayerC2S {
    private final UUID target;

    public InstantTransmissionTravelToPlayerC2S(UUID target) { this.target = target; }
    public InstantTransmissionTravelToPlayerC2S(FriendlyByteBuf buf) { this.target = buf.m_130259_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130077_(target); }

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
        goTo(player, player.f_8924_.m_6846_().m_11259_(target));
    }

    /** Moves the player beside the entity (a player or a master), across levels. */
    static void goTo(ServerPlayer player, Entity to) {
        if (to == null || to == player || !(to.m_9236_() instanceof ServerLevel level)) return;
        BlockPos safe = ITTeleportHelper.findSafeTeleportPos(level, to.m_20183_());
        player.m_8999_(level, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
    }
}
