/*
 * The divine hub key's request; it carries nothing and the handler answers through DivineHub.send.
 */
package com.cysator.net;

import com.cysator.divine.DivineHub;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DivineHubRequestC2SPacket() {

    public DivineHubRequestC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) DivineHub.send(player);
    }
}
