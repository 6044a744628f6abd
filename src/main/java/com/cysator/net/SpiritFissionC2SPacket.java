/*
 * Sent on a press of the spirit fission key; it carries nothing and the handler passes the sender to
 * ForcedSpiritFission.activate.
 */
package com.cysator.net;

import com.cysator.moro.ForcedSpiritFission;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpiritFissionC2SPacket() {

    public SpiritFissionC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ForcedSpiritFission.activate(player);
    }
}
