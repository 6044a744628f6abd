/*
 * Registers the mod's single Forge channel and wraps every send of its packets in static helpers.
 * register() builds the channel, binds each packet class to a fixed id and direction, then hands
 * the same channel to V2Network. Every helper afterwards reads that shared static field, so
 * register() must run before any send. Server-side helpers address one player, or a player and
 * everyone tracking them, and often build their payload from game state: a tournament bracket
 * flattened into parallel lists, or a lobby status sentence worded for its reader. Client-side
 * helpers only wrap their arguments in a request packet and send it to the server.
 */
package com.cysator.divine;

import com.cysator.arena.ArenaEvent;
import com.cysator.arena.ArenaLobbies;
import com.cysator.arena.ArenaLobby;
import com.cysator.arena.ArenaLobbyActionC2SPacket;
import com.cysator.arena.ArenaLobbyListS2CPacket;
import com.cysator.arena.LobbyView;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.OpenS2CPacket;
import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.battlepower.BattlePower;
import com.cysator.majin.AbsorptionRequestC2SPacket;
import com.cysator.majin.AbsorptionState;
import com.cysator.majin.AbsorptionSyncS2CPacket;
import com.cysator.quest.TravelC2SPacket;
import com.cysator.sparring.SparringListS2CPacket;
import com.cysator.sparring.SparringOpenC2SPacket;
import com.cysator.sparring.SparringStartC2SPacket;
import com.cysator.tournament.TournamentBoardS2CPacket;
import com.cysator.tournament.TournamentFormat;
import com.cysator.tournament.TournamentLeaveC2SPacket;
import com.cysator.tournament.TournamentOpenC2SPacket;
import com.cysator.tournament.TournamentParticipant;
import com.cysator.tournament.TournamentSetupS2CPacket;
import com.cysator.tournament.TournamentStartC2SPacket;
import com.cysator.tournament.TournamentState;
import com.dragonminez.common.quest.PartyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's network channel and the helpers that send its packets. */
public final class SparkingNetwork {
    /**
     * Both sides must report exactly this string, because the client and server accept predicates
     * in register() compare it with equals; a peer with any other value is refused the channel.
     */
    private static final String PROTOCOL = "21";
    /**
     * Null until register() runs, and every helper below dereferences it, so a send before
     * registration throws NullPointerException.
     */
    private static SimpleChannel channel;

    private SparkingNetwork() {}

    public static void register() {
        // The ids passed to messageBuilder below are the wire discriminators, so each must be
        // unique within this channel and identical on client and server. They need not be
        // contiguous or registered in ascending order, as 15 registered after 19 and 20 shows.
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("cysator", "deep_space"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();
        // Each registration pairs an encoder, a constructor used as the decoder, and a handler
        // given to consumerMainThread, so the handler runs on the receiving side's main thread
        // rather than the network thread.
        channel.messageBuilder(TravelC2SPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelC2SPacket::encode).decoder(TravelC2SPacket::new)
                .consumerMainThread(TravelC2SPacket::handle).add();
        channel.messageBuilder(DestroyerPlanetUnlockS2CPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DestroyerPlanetUnlockS2CPacket::encode).decoder(DestroyerPlanetUnlockS2CPacket::new)
                .consumerMainThread(DestroyerPlanetUnlockS2CPacket::handle).add();
        channel.messageBuilder(AbsorptionSyncS2CPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AbsorptionSyncS2CPacket::encode).decoder(AbsorptionSyncS2CPacket::new)
                .consumerMainThread(AbsorptionSyncS2CPacket::handle).add();
        channel.messageBuilder(AbsorptionRequestC2SPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AbsorptionRequestC2SPacket::encode).decoder(AbsorptionRequestC2SPacket::new)
                .consumerMainThread(AbsorptionRequestC2SPacket::handle).add();
        channel.messageBuilder(SparringOpenC2SPacket.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SparringOpenC2SPacket::encode).decoder(SparringOpenC2SPacket::new)
                .consumerMainThread(SparringOpenC2SPacket::handle).add();
        channel.messageBuilder(SparringListS2CPacket.class, 9, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SparringListS2CPacket::encode).decoder(SparringListS2CPacket::new)
                .consumerMainThread(SparringListS2CPacket::handle).add();
        channel.messageBuilder(SparringStartC2SPacket.class, 10, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SparringStartC2SPacket::encode).decoder(SparringStartC2SPacket::new)
                .consumerMainThread(SparringStartC2SPacket::handle).add();
        channel.messageBuilder(TournamentOpenC2SPacket.class, 11, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentOpenC2SPacket::encode).decoder(TournamentOpenC2SPacket::new)
                .consumerMainThread(TournamentOpenC2SPacket::handle).add();
        channel.messageBuilder(TournamentSetupS2CPacket.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentSetupS2CPacket::encode).decoder(TournamentSetupS2CPacket::new)
                .consumerMainThread(TournamentSetupS2CPacket::handle).add();
        channel.messageBuilder(TournamentStartC2SPacket.class, 13, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentStartC2SPacket::encode).decoder(TournamentStartC2SPacket::new)
                .consumerMainThread(TournamentStartC2SPacket::handle).add();
        channel.messageBuilder(TournamentBoardS2CPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentBoardS2CPacket::encode).decoder(TournamentBoardS2CPacket::new)
                .consumerMainThread(TournamentBoardS2CPacket::handle).add();
        channel.messageBuilder(ArenaLobbyActionC2SPacket.class, 19, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ArenaLobbyActionC2SPacket::encode).decoder(ArenaLobbyActionC2SPacket::new)
                .consumerMainThread(ArenaLobbyActionC2SPacket::handle).add();
        channel.messageBuilder(ArenaLobbyListS2CPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArenaLobbyListS2CPacket::encode).decoder(ArenaLobbyListS2CPacket::new)
                .consumerMainThread(ArenaLobbyListS2CPacket::handle).add();
        channel.messageBuilder(TournamentLeaveC2SPacket.class, 15, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentLeaveC2SPacket::encode).decoder(TournamentLeaveC2SPacket::new)
                .consumerMainThread(TournamentLeaveC2SPacket::handle).add();
        channel.messageBuilder(ActionC2SPacket.class, 21, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ActionC2SPacket::encode).decoder(ActionC2SPacket::new)
                .consumerMainThread(ActionC2SPacket::handle).add();
        channel.messageBuilder(StatusS2CPacket.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StatusS2CPacket::encode).decoder(StatusS2CPacket::new)
                .consumerMainThread(StatusS2CPacket::handle).add();
        channel.messageBuilder(OpenS2CPacket.class, 23, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenS2CPacket::encode).decoder(OpenS2CPacket::new)
                .consumerMainThread(OpenS2CPacket::handle).add();
        // The arena v2 packets send through this same channel.
        V2Network.useChannel(channel);
    }

    /** Tells the client to expect the tournament board. */
    public static void expectBoard(ServerPlayer player) {
        // Reuses the setup packet with the kind "@expect" and two empty lists instead of a packet
        // type of its own, so whatever the client does with that marker lives in
        // TournamentSetupS2CPacket's handler.
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new TournamentSetupS2CPacket("@expect", List.of(), List.of()));
    }

    /** Ask the server to open a tournament for the given host. */
    public static void requestTournament(String host) {
        channel.sendToServer(new TournamentOpenC2SPacket(host));
    }

    /** Send a client the tournament setup: its kind, the fighters and their powers. */
    public static void sendTournamentSetup(ServerPlayer player, String kind, List<String> fighters,
            List<Long> powers) {
        // fighters and powers are passed through unchanged as two separate lists; nothing here
        // checks that they have the same length.
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new TournamentSetupS2CPacket(kind, fighters, powers));
    }

    /** Ask the server to start a tournament. */
    public static void startTournament(String kind, boolean joinSelf, String power, List<String> teamNames,
            List<String> fighters, List<Integer> teams) {
        // No checking or conversion happens here; every argument is wrapped exactly as given.
        channel.sendToServer(new TournamentStartC2SPacket(kind, joinSelf, power, teamNames,
                fighters, teams));
    }

    /** Quit a running tournament. */
    public static void leaveTournament() {
        channel.sendToServer(new TournamentLeaveC2SPacket());
    }

    /** Push the bracket of a tournament to one player. */
    public static void sendTournamentBoard(ServerPlayer player, TournamentState state) {
        // The bracket goes out as four parallel lists with one entry per pairing, so index i of
        // rounds, lefts, rights and winners all describe the same match.
        List<Integer> rounds = new ArrayList<>();
        List<String> lefts = new ArrayList<>();
        List<String> rights = new ArrayList<>();
        List<String> winners = new ArrayList<>();
        TournamentFormat bracket = state.format();
        // With no format the lists stay empty, but the packet is still sent, so the client still
        // gets the kind, phase and round.
        if (bracket != null) {
            // Example: a format whose rounds hold 2 and 1 pairings yields rounds [0, 0, 1], and
            // lefts, rights and winners each three names long.
            for (int round = 0; round < bracket.rounds().size(); round++) {
                for (TournamentFormat.Pairing pairing : bracket.rounds().get(round)) {
                    rounds.add(round);
                    lefts.add(nameOf(player, state, pairing.left()));
                    rights.add(nameOf(player, state, pairing.right()));
                    // An undecided pairing gets an empty winner, which keeps this list the same
                    // length as the others.
                    winners.add(pairing.decided() ? nameOf(player, state, pairing.winner()) : "");
                }
            }
        }
        // Kind and phase travel as enum constant names, so renaming those constants changes what
        // the client receives.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new TournamentBoardS2CPacket(
                state.kind().name(), state.phase().name(), state.round(), rounds, lefts, rights, winners));
    }

    /** Display name for a bracket slot: empty for no slot, the fighter id for NPCs, the player's name otherwise. */
    private static String nameOf(ServerPlayer viewer, TournamentState state, int slot) {
        // -1 marks an unfilled side of a pairing; a slot that bySlot cannot resolve also yields an
        // empty name.
        if (slot == -1) return "";
        TournamentParticipant who = state.bySlot(slot);
        if (who == null) return "";
        if (!who.isPlayer()) return who.fighterId();
        // Players are looked up by playerId among those online on the viewer's server; a player
        // who has since logged off shows as "a fighter" instead of failing the whole board.
        ServerPlayer found = viewer.f_8924_.m_6846_().m_11259_(who.playerId());
        return found == null ? "a fighter" : found.m_36316_().getName();
    }

    /** Ask the server to open the sparring list for an NPC. */
    public static void requestSparring(String npcId) {
        channel.sendToServer(new SparringOpenC2SPacket(npcId));
    }

    /** Send a client the fighters an NPC offers, with their battle powers. */
    public static void sendSparringList(ServerPlayer player, String npcId, List<String> fighters) {
        // powers is built in the same order as fighters, so the client can match them by index;
        // each value comes from BattlePower.of on the fighter string.
        List<Long> powers = new ArrayList<>(fighters.size());
        for (String fighter : fighters) powers.add(BattlePower.of(fighter));
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new SparringListS2CPacket(npcId, fighters, powers));
    }

    /** Ask the server to start sparring against the chosen fighter. */
    public static void startSparring(String npcId, String fighter, String power) {
        channel.sendToServer(new SparringStartC2SPacket(npcId, fighter, power));
    }

    /** Push a player the lobby list for an arena, and tell it about their own lobby. */
    public static void sendLobbies(ServerPlayer to, ArenaLobbies lobbies, String arenaKey) {
        // One row per lobby at this arena. The host is looked up among online players, and a lobby
        // with an empty title is listed as "?".
        List<LobbyView.Row> rows = new ArrayList<>();
        for (ArenaLobby one : lobbies.at(arenaKey)) {
            ServerPlayer host = to.m_20194_().m_6846_().m_11259_(one.host());
            rows.add(new LobbyView.Row(one.id().toString(), one.title().isEmpty() ? "?" : one.title(),
                    one.kind().name(), one.stage().name(), one.players().size(), one.fieldSize(),
                    LobbyView.levelOf(host), LobbyView.powerOf(host)));
        }
        // The player's own lobby, or null when they are in none; null goes on to membersOf and to
        // standing, which then returns an empty sentence.
        ArenaLobby ours = lobbies.of(to.m_20148_());
        // The arena key ends in "@" followed by the packed block position of the arena.
        boolean busy = false;
        // Example: for the key "x@42", at is 1 and "42" is parsed and passed on. A key with no
        // '@', a key starting with '@', or a suffix that is not a number all leave busy false.
        int at = arenaKey.lastIndexOf('@');
        if (at > 0) {
            try {
                busy = ArenaEvent.busy(to.m_284548_(),
                        BlockPos.m_122022_(Long.parseLong(arenaKey.substring(at + 1))));
            } catch (NumberFormatException notAKey) {
                busy = false;
            }
        }
        // mine supplies the player's own lobby fields for the packet, while the reader's level,
        // power and party flag are read fresh on every send.
        LobbyView.Mine mine = LobbyView.Mine.of(lobbies, to.m_20148_());
        channel.send(PacketDistributor.PLAYER.with(() -> to), new ArenaLobbyListS2CPacket(rows,
                LobbyView.membersOf(ours, to.m_20194_()),
                mine.lobbyId(), mine.kind(), mine.stage(), mine.side(), mine.host(), mine.queuePosition(),
                busy, LobbyView.levelOf(to), LobbyView.powerOf(to), PartyManager.isInParty(to),
                mine.fillWithRoster(), mine.rosterWatch(),
                standing(to, ours, lobbies, arenaKey)));
    }

    /**
     * A sentence about the state of the player's lobby, written for this player, since "you"
     * and "somebody who left" depend on who reads it.
     */
    private static String standing(ServerPlayer to, ArenaLobby ours, ArenaLobbies lobbies,
            String arenaKey) {
        // Checks run in priority order: a locked lobby first, then a team lobby with an empty
        // side, then the open stage, then readiness.
        if (ours == null) return "";
        // TEAM and TOURNAMENT lobbies count as fields that take many joiners; every other kind is
        // treated as needing a set number of players, which missing() reports while the lobby is
        // open.
        boolean field = ours.kind() == ArenaLobby.Kind.TEAM || ours.kind() == ArenaLobby.Kind.TOURNAMENT;
        if (ours.stage() == ArenaLobby.Stage.LOCKED) return "The field is closed. Waiting for the ring.";
        if (ours.kind() == ArenaLobby.Kind.TEAM) {
            int teamA = 0, teamB = 0;
            for (UUID who : ours.players()) {
                // A teamOf of 0 counts for the first side and any other value for the second, so a
                // team lobby with everyone on one side reports waiting for a second party even
                // while it is open.
                if (ours.teamOf(who) == 0) teamA++; else teamB++;
            }
            if (teamA == 0 || teamB == 0) return "Waiting for a second party to join.";
        }
        if (ours.stage() == ArenaLobby.Stage.OPEN) {
            return field ? "Others may still join."
                    : "Waiting for a challenger - " + ours.missing() + " more needed.";
        }
        // Past the open stage, every player who has not pressed ready is named from this reader's
        // view: the reader becomes "you" and an offline member becomes "somebody who left".
        List<String> waitingOn = new ArrayList<>();
        for (UUID who : ours.players()) {
            if (ours.ready(who)) continue;
            ServerPlayer them = to.m_20194_().m_6846_().m_11259_(who);
            waitingOn.add(them == null ? "somebody who left"
                    : to.m_20148_().equals(who) ? "you" : them.m_36316_().getName());
        }
        if (!waitingOn.isEmpty()) {
            // Example: the reader is not ready and one other member has gone offline, which gives
            // "Waiting for you and somebody who left to press READY.".
            return "Waiting for " + String.join(" and ", waitingOn) + " to press READY.";
        }
        if (field) {
            // Only the host is told to close the field; every other member is told they are
            // waiting on the host.
            return to.m_20148_().equals(ours.host())
                    ? "Everybody is ready - close the field to start."
                    : "Everybody is ready - waiting for the host to close the field.";
        }
        // Reached only for kinds other than TEAM and TOURNAMENT, with every player ready and the
        // stage neither OPEN nor LOCKED.
        return "Both ready. Waiting for the ring.";
    }

    /** Send a lobby action from the client to the server. */
    public static void lobbyAction(String action, String lobbyId, String power) {
        channel.sendToServer(new ArenaLobbyActionC2SPacket(action, lobbyId, power));
    }

    /** Ask the server to travel to a target. */
    public static void travel(String target) {
        channel.sendToServer(new TravelC2SPacket(target));
    }

    /** Tells one player's client whether Beerus' planet is unlocked. */
    public static void syncBeerusPlanetUnlock(ServerPlayer player, boolean unlocked) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new DestroyerPlanetUnlockS2CPacket(unlocked));
    }

    /** Sends a player's absorption state to everyone tracking them, the player included. */
    public static void syncAbsorption(ServerPlayer player) {
        // The state is written once and the same packet goes to the player and to everyone
        // tracking them.
        AbsorptionSyncS2CPacket packet = new AbsorptionSyncS2CPacket(player.m_19879_(),
                AbsorptionState.of(player).write());
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    /** Sends one player's absorption state to a single viewer. */
    public static void sendAbsorptionTo(ServerPlayer viewer, Player subject) {
        // Unlike syncAbsorption, the subject may be any Player and only the viewer receives the
        // state.
        AbsorptionSyncS2CPacket packet = new AbsorptionSyncS2CPacket(subject.m_19879_(),
                AbsorptionState.of(subject).write());
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    /** Sends an absorption request for the given index to the server. */
    public static void requestAbsorption(int index) {
        channel.sendToServer(new AbsorptionRequestC2SPacket(index));
    }
}
