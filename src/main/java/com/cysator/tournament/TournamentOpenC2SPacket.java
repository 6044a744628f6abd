/*
 * Carries a request from the client to host a tournament, naming who hosts it. On the server
 * thread it works out the kind of tournament from that name and has TournamentHost send the setup
 * screen back: a kind's own name picks that kind, the Grand Priest hosts the Tournament of Power,
 * and anyone else hosts Tenkaichi.
 */
package com.cysator.tournament;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client asking to host a tournament.
 */
public record TournamentOpenC2SPacket(String host) {

    public TournamentOpenC2SPacket(FriendlyByteBuf buf) {
        // Read with the same cap of 64 characters encode writes with.
        this(buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(host, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The queued work runs on the server's main thread; a request with no sender is dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            TournamentHost.show(player, kindFor(host));
        });
        context.setPacketHandled(true);
    }

    /** The kind a host holds. */
    private static TournamentState.Kind kindFor(String host) {
        for (TournamentState.Kind kind : TournamentState.Kind.values()) {
            if (kind.name().equalsIgnoreCase(host)) return kind;
        }
        return "saga_gp_daishinkan".equals(host)
                ? TournamentState.Kind.TOURNAMENT_OF_POWER : TournamentState.Kind.TENKAICHI;
    }
}
