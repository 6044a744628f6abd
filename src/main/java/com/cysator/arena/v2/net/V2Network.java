/*
 * Server-side send helpers around one shared channel, set through useChannel. Every send does
 * nothing until that channel is set, and also when the player or server is missing. statusFor
 * builds each player's StatusS2CPacket from Guard's active match, queue, lobbies, ring state and
 * tournament view, adding the player's level and battle power. Both broadcast and
 * ActionC2SPacket's handler reach it through sendStatus.
 */
package com.cysator.arena.v2.net;

import com.cysator.arena.v2.Guard;
import com.cysator.arena.v2.Match;
import com.cysator.arena.v2.Queue;
import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.battlepower.BattlePowerApply;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Channel holder and server send-helpers; the {@link SimpleChannel} is handed in through {@link #useChannel}. */
public final class V2Network {

    /**
     * Null until useChannel runs. All helpers read this static field.
     */
    private static SimpleChannel channel;

    private V2Network() {}

    public static void useChannel(SimpleChannel shared) {
        channel = shared;
    }

    public static void sendToServer(ActionC2SPacket action) {
        // Calls made before a channel is set are dropped without error.
        if (channel != null) channel.sendToServer(action);
    }

    public static void sendOpen(ServerPlayer player, String preselect) {
        if (player == null || channel == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenS2CPacket(TenkaichiRoster.eras(), preselect == null ? "" : preselect));
    }

    /** Push the current state to every online player. */
    public static void broadcast(MinecraftServer server) {
        if (server == null || channel == null) return;
        // Each online player gets their own statusFor, so one broadcast builds one packet per
        // player.
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendStatus(player);
    }

    public static void sendStatus(ServerPlayer player) {
        // Returns early when the player has no server, because statusFor needs the server to look
        // up lobby players and describe the fight.
        if (player == null || channel == null || player.m_20194_() == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), statusFor(player));
    }

    // ── building one player's view ───────────────────────────────────────────

    public static StatusS2CPacket statusFor(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        UUID me = player.m_20148_();
        Match active = Guard.active();

        Queue queue = Guard.queue();
        Queue.Entry mine = queue.of(me);

        String state = StatusS2CPacket.FREE;
        // A place in the active match wins over a queue entry. Otherwise a PVP_1V1 entry shows as
        // LOBBY and any other kind as QUEUED.
        if (active != null && active.involves(me)) state = StatusS2CPacket.FIGHTING;
        else if (mine != null) {
            state = mine.kind() == Match.Kind.PVP_1V1 ? StatusS2CPacket.LOBBY : StatusS2CPacket.QUEUED;
        }

        List<StatusS2CPacket.LobbyRow> rows = new ArrayList<>();
        for (Queue.Entry entry : queue.lobbies()) {
            ServerPlayer host = server.m_6846_().m_11259_(entry.owner());
            // A lobby with no guest skips the lookup, and Guard.snapshotOf is handed null for that
            // seat.
            ServerPlayer guest = entry.guest() == null ? null : server.m_6846_().m_11259_(entry.guest());
            rows.add(new StatusS2CPacket.LobbyRow(entry.id(),
                    Guard.snapshotOf(host), Guard.snapshotOf(guest),
                    entry.hostReady(), entry.guestReady()));
        }

        // myLobbyId is set only for a PVP_1V1 entry. iAmHost is true whenever the player owns
        // their entry, queue entries included. Fields that have no value become empty strings,
        // because encode writes them without a null guard.
        return new StatusS2CPacket(state, queue.position(me), Guard.ringBusy(player.m_284548_()),
                levelOf(player), powerOf(player),
                rows,
                mine != null && mine.kind() == Match.Kind.PVP_1V1 ? mine.id() : null,
                mine != null && mine.owner().equals(me),
                mine == null ? "" : mine.fighterId(),
                mine == null ? "" : mine.strength().name(),
                mine == null ? "" : mine.difficulty().name(),
                active == null ? "" : active.describe(server),
                Guard.tournamentView(player));
    }

    private static String nameOf(ServerPlayer who, String orElse) {
        return who == null ? orElse : who.m_36316_().getName();
    }

    private static int levelOf(ServerPlayer who) {
        // Level is 0 for a null player and also when the stats capability is absent.
        return who == null ? 0 : StatsProvider.get(StatsCapability.INSTANCE, who)
                .map(StatsData::getLevel).orElse(0);
    }

    /** The true battle power, never below zero. */
    private static long powerOf(ServerPlayer who) {
        // A negative battle power is sent as 0; for example, -5 becomes 0.
        return who == null ? 0 : Math.max(0, BattlePowerApply.trueValue(who));
    }
}
