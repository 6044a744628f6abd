/*
 * Tells the server whether the player holds the conquest plant key; the handler passes the flag to
 * Conquest.holding.
 */
package com.cysator.net;

import com.cysator.conquest.Conquest;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ConquestPlantC2SPacket(boolean holding) {

    public ConquestPlantC2SPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(holding);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) Conquest.holding(player, holding);
    }
}
