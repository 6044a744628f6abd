/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the utility menu picks
   what the action key does (forms, or the race's racial skill); the server keeps it and tells the client. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SwitchActionC2S {
    private final ActionMode mode;

    public SwitchActionC2S(ActionMode mode) { this.mode = mode; }
    public SwitchActionC2S(FriendlyByteBuf buf) { this.mode = buf.m_130066_(ActionMode.class); }

    public void encode(FriendlyByteBuf buf) { buf.m_130068_(mode); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getStatus().setSelectedAction(mode));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
