/*
 * Sends the Destroyer menu's data to the client. The data is an open flag, a CompoundTag and an
 * optional chat message, and DestroyerClient.receive takes it on the client. The message is
 * written only after a presence boolean, so it can be null.
 */
package com.cysator.net;

import com.cysator.client.divine.DestroyerClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The Destroyer menu's data for the client, with an optional message. */
public record DestroyerViewS2CPacket(boolean open, CompoundTag data, Component message) {
    public DestroyerViewS2CPacket(FriendlyByteBuf buffer) {
        // The presence boolean is read before the message. When it is false, the message is null
        // and nothing more is read.
        this(buffer.readBoolean(), buffer.m_130260_(), buffer.readBoolean() ? buffer.m_130238_() : null);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(open);
        buffer.m_130079_(data);
        buffer.writeBoolean(message != null);
        if (message != null) buffer.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The packet is marked handled on every side, and the client work only runs on the client.
        context.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DestroyerClient.receive(this));
    }
}
