/*
 * Tells a client one player's fused flag: encode writes the UUID and then the flag, the buffer
 * constructor reads them back in that order, and handle stores the pair with AngelFusionState.set.
 */
package com.cysator.net;

import com.cysator.potara.AngelFusionState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client : one player's fusion state.
 */
public record AngelFusionS2CPacket(UUID player, boolean fused) {

    public AngelFusionS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.writeBoolean(fused);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        AngelFusionState.set(player, fused);
    }
}
