/*
 * Carries a player's wish to quit the tournament they are entered in. It has no fields. On the
 * server thread it hands the sender to TournamentService.leave, which marks them out, sends them
 * home and, if they were in the ring, judges the fight at once.
 */
package com.cysator.tournament;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client quitting its tournament.
 */
public record TournamentLeaveC2SPacket() {

    public TournamentLeaveC2SPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
        // Nothing to write: the sender is the whole message.
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) TournamentService.leave(player);
        });
        context.setPacketHandled(true);
    }
}
