/*
 * Asks the server for the GodChamber screen; it carries nothing and the handler answers through
 * GodChamber.request.
 */
package com.cysator.net;

import com.cysator.divine.GodChamber;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GodChamberRequestC2SPacket() {

    public GodChamberRequestC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) GodChamber.request(player);
    }
}
