/*
 * Carries a host's tournament layout from client to server and turns it into a locked tournament
 * lobby at the ring TournamentArena finds for the host's position. The buffer constructor reads
 * fields in encode's order, with each list length clamped and capped. handle runs start on the
 * server thread for the sending player. start checks the kind, list shapes, permission, size, team
 * numbers, duplicates and roster membership before looking up the ring and the lobbies. It then
 * builds, readies, locks and registers the lobby and notifies the host. Malformed input is dropped
 * silently, while mistakes a host could make by hand get a red chat message.
 */
package com.cysator.tournament;

import com.cysator.arena.ArenaEvent;
import com.cysator.arena.ArenaLobbies;
import com.cysator.arena.ArenaLobby;
import com.cysator.divine.SparkingNetwork;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Host to server: hold the tournament they have laid out.
 *
 * <p>Every named fighter must be on the roster; the field is checked before a
 * locked tournament lobby is opened at the ring.
 */
public record TournamentStartC2SPacket(
        String kind,
        boolean joinSelf,
        String power,
        List<String> teamNames,
        List<String> fighters,
        List<Integer> teams) {

    /** Team numbers run from 0 to one below this. */
    private static final int TEAMS = 4;

    /** The most entries kept from each list in a packet. */
    private static final int MOST = 32;

    public TournamentStartC2SPacket(FriendlyByteBuf buf) {
        // Kind allows up to 64 characters and power up to 16. Team names and fighters both go
        // through names, and team numbers through teams.
        this(buf.m_130136_(64), buf.readBoolean(), buf.m_130136_(16),
                names(buf), names(buf), teams(buf));
    }

    /**
     * Reads a list whose length came off the wire. The length is taken before
     * the loop and never trusted to be reasonable: it is bounded first, and the
     * list itself is capped, with the reads past the cap still taken so the
     * frame is consumed to its end.
     */
    private static List<String> names(FriendlyByteBuf buf) {
        // Example: a claimed length of 40 reads 40 strings and keeps the first 32. A claim of -3
        // becomes 0, so nothing is read.
        int count = bounded(buf.m_130242_());
        List<String> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            String each = buf.m_130136_(64);
            if (i < MOST) out.add(each);
        }
        return out;
    }

    /** Reads a list of team numbers whose length came off the wire, capped. */
    private static List<Integer> teams(FriendlyByteBuf buf) {
        int count = bounded(buf.m_130242_());
        List<Integer> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            int each = buf.m_130242_();
            if (i < MOST) out.add(each);
        }
        return out;
    }

    private static int bounded(int claimed) {
        // Clamps into 0 to 1024, so a huge or negative length cannot drive the loops or the
        // capacity.
        return Math.max(0, Math.min(claimed, 1024));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(kind, 64);
        buf.writeBoolean(joinSelf);
        buf.m_130072_(power, 16);
        buf.m_130130_(teamNames.size());
        for (String name : teamNames) buf.m_130072_(name, 32);
        buf.m_130130_(fighters.size());
        for (String name : fighters) buf.m_130072_(name, 64);
        buf.m_130130_(teams.size());
        for (int team : teams) buf.m_130130_(team);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no player sender is ignored.
            if (player != null) start(player);
        });
        context.setPacketHandled(true);
    }

    private void start(ServerPlayer player) {
        TournamentState.Kind wanted;
        try {
            // The kind must match an enum constant exactly, case included; anything else is
            // dropped without a reply.
            wanted = TournamentState.Kind.valueOf(kind);
        } catch (IllegalArgumentException given) {
            return;
        }

        // fighters and teams are parallel lists, with teams.get(i) giving fighter i's team. Both
        // are capped at 32 on decode, so two 40-entry lists still match here.
        if (teams.size() != fighters.size()) return;
        // On a dedicated server only operators may open a tournament.
        if (player.m_20194_().m_6982_() && !player.m_20310_(2)) {
            refuse(player, "Only an operator can open a tournament on this server.");
            return;
        }
        // Example: 32 fighters with the host joining is 33 and is refused; 31 with the host
        // joining is accepted.
        if (fighters.size() + (joinSelf ? 1 : 0) > 32) {
            refuse(player, "That is too many for one ring.");
            return;
        }
        for (int team : teams) {
            // An out-of-range team can only come from a crafted packet, so it is dropped silently.
            if (team < 0 || team >= TEAMS) return;
        }
        // Names are compared exactly, so names differing only in case count as different fighters.
        if (new HashSet<>(fighters).size() != fighters.size()) {
            refuse(player, "The same fighter cannot enter twice.");
            return;
        }

        // Example: one fighter with the host joining gives 2 and is allowed. One fighter with the
        // host watching gives 1 and is refused.
        int actual = fighters.size() + (joinSelf ? 1 : 0);
        if (actual < 2) {
            refuse(player, "A tournament needs at least two fighters.");
            return;
        }

        // Every fighter named must be on the roster.
        for (String name : fighters) {
            if (!TournamentRoster.has(name)) {
                refuse(player, "There is no fighter by that name.");
                return;
            }
        }

        ServerLevel level = player.m_284548_();
        BlockPos ring = TournamentArena.ringCentre(level, player.m_20183_(), wanted);
        if (ring == null) {
            refuse(player, "There is no ring here to fight in.");
            return;
        }

        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) {
            refuse(player, "The arena's records are not loaded yet. Try again in a moment.");
            return;
        }

        // A host already waiting in any lobby cannot open a second one.
        if (lobbies.of(player.m_20148_()) != null) {
            // The host is already waiting in a lobby.
            player.m_5661_(
                    ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }

        ArenaLobby lobby = ArenaLobby.of(ArenaEvent.keyOf(level, ring), ring.m_121878_(),
                ArenaLobby.Kind.TOURNAMENT, player.m_20148_(),
                player.m_36316_().getName(), power, 1, level.m_46467_());
        // The seats are drawn only from the field we were handed, not the whole roster.
        lobby.fieldSize(fighters.size() + 1);
        lobby.fillWithRoster(false);
        lobby.tournamentKind(wanted.name());
        lobby.teamNames(teamNames);
        // The host may watch the tournament instead of fighting in it.
        lobby.hostWatches(!joinSelf);

        // Team numbers pair with fighters by index, as checked above.
        for (int i = 0; i < fighters.size(); i++) {
            lobby.addFighter(fighters.get(i), teams.get(i));
        }
        // The host asked for this field; they do not also have to press ready.
        lobby.ready(player.m_20148_(), true);
        // A lobby that fails to lock was never added, so nothing needs cleaning up.
        if (!lobby.lock()) {
            refuse(player, "The field could not be closed.");
            return;
        }

        lobbies.add(lobby);
        SparkingNetwork.expectBoard(player);
        ArenaEvent.ringFree(level, ring);
        SparkingNetwork.sendLobbies(player, lobbies, ArenaEvent.keyOf(level, ring));

        // Checked again after ringFree and sendLobbies, and the queued notice goes out only if the
        // lobby is still registered under its id.
        if (lobbies.byId(lobby.id()) != null) {
            UltraNoticeS2CPacket.tell(player, "tournament", 0xFFD35A, 6,
                    "notice.cysator.tournament", "notice.cysator.tournament.queued");
        }
    }

    private static void refuse(ServerPlayer player, String message) {
        // Plain literal text coloured red, unlike the translated notices sent with
        // UltraNoticeS2CPacket.
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), false);
    }
}
