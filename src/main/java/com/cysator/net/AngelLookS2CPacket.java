/*
 * Sends one player's look to clients: a UUID, a pieces value and an RGB colour, written by encode
 * and read by the buffer constructor in the same order. handle marks the packet handled and runs
 * AngelLookClient.accept only on the client dist.
 */
package com.cysator.net;

import com.cysator.client.angel.AngelLookClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The look of one player: the pieces shown and their colour. */
public record AngelLookS2CPacket(UUID player, int pieces, int rgb) {

    public AngelLookS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.m_130242_(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130130_(pieces);
        buf.writeInt(rgb);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelLookClient.accept(this));
    }
}
