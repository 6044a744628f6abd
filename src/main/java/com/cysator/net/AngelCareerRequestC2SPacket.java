/*
 * Sends one career-UI request to the server: an id string, a long argument and a long sequence
 * number. encode writes them and the buffer constructor reads them back in the same order. handle
 * looks up the sending player and passes all three values to AngelService.handle.
 */
package com.cysator.net;

import com.cysator.angelpath.AngelService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One request from the Angel career UI: a request id, an argument and a
 * sequence number.
 */
public record AngelCareerRequestC2SPacket(String id, long argument,
                                          long sequence) {

    public AngelCareerRequestC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.readLong(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        // The 32 here matches the limit the reading constructor passes, so both ends agree on the
        // id's bound.
        buf.m_130072_(id, 32);
        buf.writeLong(argument);
        buf.writeLong(sequence);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        AngelService.handle(player, id, argument, sequence);
    }
}
