/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client pressed dash; the server dashes the player. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.server.events.players.combat.CombatEvent;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class DashC2S {
    public DashC2S() { }
    public DashC2S(FriendlyByteBuf buf) { }

    public void encode(FriendlyByteBuf buf) { }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) CombatEvent.dash(player);
        });
        ctx.setPacketHandled(true);
    }
}
