/*
 * The client asks for its DragonMineZ stats again (after a transformation scene); the handler
 * resends DMZ's StatsSyncS2C to the sender.
 */
package com.cysator.net;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StatsResyncC2SPacket() {

    public StatsResyncC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
