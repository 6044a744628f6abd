/*
 * Sends one player's attire state, keyed by UUID, to clients. encode writes the UUID, the worn
 * flag and the colour in that order, and the buffer constructor must read them in the same order.
 * handle runs AngelAttireClient.accept only on the client dist, so a dedicated server never loads
 * that class.
 */
package com.cysator.net;

import com.cysator.client.AngelAttireClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One player's attire state: whether it is worn and its colour.
 */
public record AngelAttireS2CPacket(UUID player,
                                   boolean worn, int rgb) {

    public AngelAttireS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.readBoolean(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.writeBoolean(worn);
        buf.writeInt(rgb);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelAttireClient.accept(this));
    }
}
