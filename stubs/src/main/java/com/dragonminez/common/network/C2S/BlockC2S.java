/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client holds or lets go of block; the server's player blocks while it is held. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BlockC2S {
    private final boolean held;

    public BlockC2S(boolean held) { this.held = held; }
    public BlockC2S(FriendlyByteBuf buf) { this.held = buf.readBoolean(); }

    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(held); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getStatus().setBlocking(held));
        });
        ctx.setPacketHandled(true);
    }
}
