/*
 * Sends an Angel Path button press to the server as an int action and a long sequence. handle
 * converts the int with AngelPath.Action.of and passes it, with the sequence and the sending
 * player, to AngelPath.handle. A packet with no sender is ignored.
 */
package com.cysator.net;

import com.cysator.angelpath.AngelPath;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A button on the Angel Path screen.
 *
 * <p>It carries an action id and a sequence number; the server decides
 * what the action does.
 */
public record AngelPathActionC2SPacket(int action, long sequence) {

    public AngelPathActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeLong(sequence);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null)
            AngelPath.handle(player, AngelPath.Action.of(action), sequence);
    }
}
