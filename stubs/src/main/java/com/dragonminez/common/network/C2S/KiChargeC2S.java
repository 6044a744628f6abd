/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client holds or lets go of the ki charge key; the server's player charges ki while it is held, and its client and those tracking it are told. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class KiChargeC2S {
    private final boolean held;

    public KiChargeC2S(boolean held) { this.held = held; }
    public KiChargeC2S(FriendlyByteBuf buf) { this.held = buf.readBoolean(); }

    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(held); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getStatus().setChargingKi(held));
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
