/*
 * Carries an art number from client to server: encode writes it with m_130130_, the buffer
 * constructor reads it back with m_130242_, and handle passes it with the sending player to
 * AngelArts.request.
 */
package com.cysator.net;

import com.cysator.angelpath.AngelArts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server : "use this art". The client names an art; the
 * server is the one who decides whether you may.
 */
public record AngelArtUseC2SPacket(int art) {

    public AngelArtUseC2SPacket(FriendlyByteBuf buf) { this(buf.m_130242_()); }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(art);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
        ServerPlayer player = context.get().getSender();
        // With no sending player there is nobody to act for, so the request is dropped.
        if (player == null) return;
        AngelArts.request(player, art);
    }
}
