/*
 * Carries a spar choice from the client as three length-capped strings. On the server thread it
 * checks the fighter against what SparringGate makes available to the sender at that NPC. Then it
 * hands the choice to SparringService.request, shows any message that comes back, and refreshes
 * the lobby list for a player near a Tenkaichi ring.
 */
package com.cysator.sparring;

import com.cysator.tournament.TournamentPower;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client saying which of the NPC's fighters it wants to spar.
 */
public record SparringStartC2SPacket(String npcId, String fighter, String power) {

    public SparringStartC2SPacket(FriendlyByteBuf buf) {
        // Reads in the same order encode writes, with the same caps of 64, 64 and 16 characters.
        this(buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(16));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(npcId, 64);
        buf.m_130072_(fighter, 64);
        buf.m_130072_(power, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The queued work runs on the server's main thread; a request with no sender is dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Only a fighter this player has available at this NPC.
            if (!SparringGate.available(player, npcId).contains(fighter)) {
                player.m_5661_(Component.m_237115_("message.cysator.sparring.locked"), false);
                return;
            }
            Component failure = SparringService.request(player, npcId, fighter, TournamentPower.named(power));
            if (failure != null) {
                player.m_5661_(failure, false);
            }
            // A player standing at Tenkaichi's ring gets the lobby list refreshed.
            com.cysator.arena.ArenaLobbies lobbies = com.cysator.arena.ArenaLobbies.of(player.m_284548_());
            net.minecraft.core.BlockPos ring = com.cysator.tournament.TournamentArena.ringCentre(
                    player.m_284548_(), player.m_20183_(), com.cysator.tournament.TournamentState.Kind.TENKAICHI);
            if (lobbies != null && ring != null) {
                com.cysator.divine.SparkingNetwork.sendLobbies(player, lobbies,
                        com.cysator.arena.ArenaEvent.keyOf(player.m_284548_(), ring));
            }
        });
        context.setPacketHandled(true);
    }
}
