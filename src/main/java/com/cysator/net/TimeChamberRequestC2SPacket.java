/*
 * Asks the server for the TimeChamber screen; it carries nothing and the handler answers through
 * TimeChamber.request.
 */
package com.cysator.net;

import com.cysator.divine.TimeChamber;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TimeChamberRequestC2SPacket() {

    public TimeChamberRequestC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) TimeChamber.request(player);
    }
}
