/*
 * Sends a Destroyer menu choice from the client to the server. The choice is an action code, two
 * long arguments and up to 40 characters of text. handle marks the packet handled and passes
 * everything to DestroyerActions.handle with the sending player.
 */
package com.cysator.net;

import com.cysator.divine.DestroyerActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A Destroyer menu choice sent to the server. */
public record DestroyerRequestC2SPacket(int action, long arg, long arg2, String text) {
    public DestroyerRequestC2SPacket(FriendlyByteBuf buffer) {
        // The text is read with a 40-character limit, the same limit encode passes.
        this(buffer.m_130242_(), buffer.readLong(), buffer.readLong(), buffer.m_130136_(40));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(action);
        buffer.writeLong(arg);
        buffer.writeLong(arg2);
        // A null text is sent as an empty string.
        buffer.m_130072_(text == null ? "" : text, 40);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The packet is marked handled before the sender check, so it counts as handled even when
        // there is no sending player.
        context.get().setPacketHandled(true);
        ServerPlayer player = context.get().getSender();
        if (player != null) DestroyerActions.handle(player, action, arg, arg2, text);
    }
}
