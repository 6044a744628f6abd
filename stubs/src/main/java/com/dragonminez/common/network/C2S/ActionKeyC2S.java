/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client holds or lets go of the action key; the server starts (with the first available form selected when none is) or ends the action's charge. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ActionKeyC2S {
    private final boolean held;

    public ActionKeyC2S(boolean held) { this.held = held; }
    public ActionKeyC2S(FriendlyByteBuf buf) { this.held = buf.readBoolean(); }

    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(held); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (held) TransformationsHelper.ensureSelectedFormDefault(data);
                data.getStatus().setActionCharging(held);
                data.getResources().setActionCharge(0);
            });
        });
        ctx.setPacketHandled(true);
    }
}
