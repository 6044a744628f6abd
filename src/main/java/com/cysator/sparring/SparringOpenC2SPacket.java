/*
 * Carries a spar request from the client, naming the NPC whose fighters the player wants to see.
 * On the server thread it answers with the list of fighters SparringGate makes available to the
 * sender at that NPC.
 */
package com.cysator.sparring;

import com.cysator.divine.SparkingNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client asking which fighters an NPC offers to spar.
 */
public record SparringOpenC2SPacket(String npcId) {

    public SparringOpenC2SPacket(FriendlyByteBuf buf) {
        // Read with the same cap of 64 characters encode writes with.
        this(buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(npcId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The queued work runs on the server's main thread; a request with no sender is dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            SparkingNetwork.sendSparringList(player, npcId, SparringGate.available(player, npcId));
        });
        context.setPacketHandled(true);
    }
}
