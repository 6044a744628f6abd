/*
 * Handles one lobby button press from a client at a tournament ring. The constructor and encode
 * carry three short strings, and handle queues the work on the server thread. act finds the ring
 * from the sender's position, loads the level's lobby records, logs the press and dispatches on
 * the action string to one helper. Each helper checks the player's state again against the lobby
 * found by their own UUID (or, for JOIN, by the sent id) and refuses with a red chat line on any
 * failure. Every path that reaches the end of act, refused or not, resends the full lobby board to
 * the presser and to every player in the same level within 96 blocks of the ring.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.divine.SparkingNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentState;
import com.dragonminez.common.quest.PartyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A lobby button pressed by a player standing at one of the tournament rings.
 * The ring is found from the player's own position, not from anything the client sends.
 *
 * <p>Every action is checked again on the server: the ring must be real, the lobby must
 * exist, the player must be free, the host must be the host.
 */
public record ArenaLobbyActionC2SPacket(String action, String lobbyId, String power) {

    /**
     * Reads the three strings in the same order and with the same caps (16, 48, 16) that encode
     * writes them. Changing one side without the other breaks decoding.
     */
    public ArenaLobbyActionC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(16), buffer.m_130136_(48), buffer.m_130136_(16));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(action, 16);
        buffer.m_130072_(lobbyId, 48);
        buffer.m_130072_(power, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The lookup and all lobby changes run on the server thread through enqueueWork. A packet
        // with no sender is dropped there, yet it is still marked handled below.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) act(player);
        });
        context.setPacketHandled(true);
    }

    /**
     * The greatest distance, in blocks, a party member may be from the leader in partyAt. It is
     * squared there to compare with squared distances, and cast to int for the refusal message.
     */
    private static final double TOGETHER = 32;

    private void act(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The ring comes from where the player stands, so a client cannot act on a ring it is not
        // at. Null means there is no tenkaichi ring near this position.
        var ring = TournamentArena.ringCentre(level, player.m_20183_(),
                TournamentState.Kind.TENKAICHI);
        if (ring == null) {
            refuse(player, "No tournament ring near you - stand in the arena.");
            return;
        }
        // Null while the level's lobby records are unavailable. Every helper below needs them, so
        // the press is refused rather than kept for later.
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) {
            refuse(player, "The arena's records are not loaded yet. Try again in a moment.");
            return;
        }
        // The key names this ring in this level. Helpers compare it with a lobby's arena key, so a
        // lobby at another ring cannot be driven from here.
        String key = ArenaEvent.keyOf(level, ring);
        ArenaLobby had = lobbies.of(player.m_20148_());
        // The log reads the player's lobby before the action runs. The seat total is players plus
        // missing, and the ready count filters players by the lobby's own ready test.
        CysaTor.LOGGER.info("[Arena] {} pressed {} at {} (key {}); in lobby {} at stage {} with {} of {} players, {} of them ready.",
                player.m_36316_().getName(), action, ring, key,
                had == null ? "none" : had.id(), had == null ? "-" : had.stage(),
                had == null ? 0 : had.players().size(), had == null ? 0 : had.players().size() + had.missing(),
                had == null ? 0 : had.players().stream().filter(had::ready).count());

        // Creative and spectator players may not open or ready a fight; they only get their view back.
        if (("CREATE".equals(action) || "READY".equals(action) || "TOURNAMENT".equals(action)
                || "TEAMFIGHT".equals(action)) && creative(player)) {
            // creative() has already sent the refusal, so only the board is refreshed. JOIN is not
            // gated here because join() makes the same check after its own tests. LEAVE, EARLIER,
            // LATER and the host buttons stay open to creative players.
            SparkingNetwork.sendLobbies(player, lobbies, key);
            return;
        }
        switch (action) {
            case "CREATE" -> create(player, level, lobbies, key, ring);
            case "JOIN" -> join(player, level, lobbies, ring);
            case "READY" -> say(player, level, lobbies, ring, true);
            case "UNREADY" -> say(player, level, lobbies, ring, false);
            case "TOURNAMENT" -> open(player, level, lobbies, key, ring, ArenaLobby.Kind.TOURNAMENT);
            case "TEAMFIGHT" -> open(player, level, lobbies, key, ring, ArenaLobby.Kind.TEAM);
            case "EARLIER" -> shift(player, level, lobbies, ring, true);
            case "LATER" -> shift(player, level, lobbies, ring, false);
            case "FILL" -> fill(player, level, lobbies, ring);
            case "LOCK" -> lock(player, level, lobbies, ring);
            case "KICK" -> kick(player, level, lobbies, ring);
            case "LEAVE" -> ArenaEvent.partAndTell(level, lobbies, player, "left");
            // An unknown action changes nothing but still falls through to the board resend.
            default -> { }
        }

        // Send the whole board back, not just the one change.
        SparkingNetwork.sendLobbies(player, lobbies, key);
        // And to everyone else watching this ring.
        for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level and within 96 blocks of the ring get the resend, so
            // watchers see joins and readies without pressing anything themselves.
            if (other != player && other.m_9236_() == level
                    && other.m_20183_().m_123314_(ring, 96.0))
                SparkingNetwork.sendLobbies(other, lobbies, key);
        }
    }

    /** Register a new open duel lobby. */
    private void create(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies,
                        String key, BlockPos ring) {
        // Order matters: a player busy in a fight is refused outright, while one already waiting
        // in a lobby is told which lobby instead of getting a second one.
        if (!ArenaEvent.free(player)) { refuse(player, "You are already in a fight."); return; }
        if (lobbies.of(player.m_20148_()) != null) {
            // They already have one - don't open a second, just say so.
            player.m_5661_(ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }
        // A duel lobby tied to this ring's key and position, holding the host's id and name, the
        // power string exactly as sent, and the current game time.
        lobbies.add(ArenaLobby.of(key, ring.m_121878_(), ArenaLobby.Kind.DUEL, player.m_20148_(),
                player.m_36316_().getName(), power, 2, level.m_46467_()));
        player.m_5661_(
                Component.m_237115_("message.cysator.arena.lobby_open")
                        .m_130940_(ChatFormatting.GOLD), false);
        // The sync in act shows it to the other players at the ring.
    }

    /** A tournament field or a team fight of 4, 8, 16 or 32 fighters. */
    private void open(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies,
                      String key, BlockPos ring, ArenaLobby.Kind kind) {
        // On a dedicated server only an operator may open a field.
        if (!mayOpenAField(player)) {
            refuse(player, "Only an operator can open a tournament on this server.");
            return;
        }
        if (!ArenaEvent.free(player)) { refuse(player, "You are already in a fight."); return; }
        // Same rule as creating: never a second lobby for the same player.
        if (lobbies.of(player.m_20148_()) != null) {
            player.m_5661_(ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }
        // For the two field actions the lobbyId field carries the field size typed by the host,
        // not a lobby id; see seatsFrom.
        int seats = seatsFrom(lobbyId);
        if (seats <= 0) { refuse(player, "A field is 4, 8, 16 or 32 fighters."); return; }
        ArenaLobby made = ArenaLobby.of(key, ring.m_121878_(), kind, player.m_20148_(),
                player.m_36316_().getName(), power, 1, level.m_46467_());
        made.fieldSize(seats);
        if (kind == ArenaLobby.Kind.TEAM) {
            // A team fight takes the whole party at once, or nobody.
            List<ServerPlayer> party = partyAt(player, lobbies, seats);
            // The whole field is free because the lobby is new, so seats is passed as the room.
            // Null means partyAt has already told the host why, and no lobby is added.
            if (party == null) return;
            // The host's party takes the first free side.
            int side = made.sideFor(partyOf(player));
            made.teamOf(player.m_20148_(), side);
            for (ServerPlayer mate : party) {
                if (mate.m_20148_().equals(player.m_20148_())) continue;
                // A mate the lobby will not seat is skipped without a message. Only seated mates
                // get the party_entered notice naming the host.
                if (!made.join(mate.m_20148_())) continue;
                made.teamOf(mate.m_20148_(), side);
                UltraNoticeS2CPacket.tell(mate, "arena", 0xFFD35A, 4,
                        "notice.cysator.arena", "notice.cysator.arena.party_entered",
                        player.m_36316_().getName());
            }
        }
        // The lobby is stored only after the party is seated, so a refusal in partyAt leaves no
        // half-made lobby behind.
        lobbies.add(made);
        player.m_5661_(
                (kind == ArenaLobby.Kind.TEAM
                        ? Component.m_237115_("notice.cysator.arena.team_open")
                        : Component.m_237110_("notice.cysator.arena.tournament_open", seats))
                        .m_130940_(ChatFormatting.GOLD), false);
    }

    /** Anyone outside a dedicated server; an operator of level 2 on one. */
    private static boolean mayOpenAField(ServerPlayer player) {
        // True when the server is not dedicated, or when the player passes the level-2 permission
        // check. False if the player has no server at all.
        return player.m_20194_() != null
                && (!player.m_20194_().m_6982_() || player.m_20310_(2));
    }

    /** How many fighters, as typed in the box. Empty means eight; anything invalid gives 0. */
    private static int seatsFrom(String said) {
        try {
            // Worked cases: "16" gives 16, "12" gives 0 and "abc" gives 0. Both null and the empty
            // string make parseInt throw, which gives 8.
            int many = Integer.parseInt(said);
            return many == 4 || many == 8 || many == 16 || many == 32 ? many : 0;
        } catch (NumberFormatException notANumber) {
            return said == null || said.isEmpty() ? 8 : 0;
        }
    }

    /**
     * The party of a leader taking it into a team fight: every member must be in the same
     * level, within 32 blocks, alive, not spectating and not busy elsewhere, and the party
     * must fit in the free seats. Returns null after telling the leader what is wrong.
     */
    private static List<ServerPlayer> partyAt(ServerPlayer leader, ArenaLobbies lobbies,
                                              int freeSeats) {
        if (!PartyManager.isInParty(leader)) {
            refuse(leader, "A team fight needs a party. For one against one, use 1 VS 1.");
            return null;
        }
        if (!PartyManager.isPartyLeader(leader)) {
            refuse(leader, "Only your party leader can take the party into a team fight.");
            return null;
        }
        // The member list is copied so the leader can be put at the front if the party manager's
        // list lacks them.
        List<ServerPlayer> members = new ArrayList<>(PartyManager.getAllPartyMembers(leader));
        if (!members.contains(leader)) members.add(0, leader);
        List<String> missing = new ArrayList<>();
        List<String> busy = new ArrayList<>();
        for (ServerPlayer one : members) {
            // Distance is compared squared against 32 squared, which is 1024. Anyone away, in
            // another level, spectating or not alive goes to missing, and only present members are
            // tested for being busy.
            if (one.m_9236_() != leader.m_9236_() || one.m_20280_(leader) > TOGETHER * TOGETHER
                    || one.m_5833_() || !one.m_6084_()) {
                missing.add(one.m_36316_().getName());
            } else if (!ArenaEvent.free(one) || (lobbies.of(one.m_20148_()) != null
                    && !one.m_20148_().equals(leader.m_20148_()))) {
                // A member counts as busy when in a fight or holding any lobby, except that the
                // leader's own lobby entry is never counted here.
                busy.add(one.m_36316_().getName());
            }
        }
        // Missing members are reported before busy ones, and the fit check comes last. Each
        // failure tells the leader and returns null.
        if (!missing.isEmpty()) {
            refuse(leader, "Your party has to be here: " + String.join(", ", missing)
                    + " must be alive and within " + (int) TOGETHER + " blocks.");
            return null;
        }
        if (!busy.isEmpty()) {
            refuse(leader, String.join(", ", busy) + " is already in a fight or waiting for one.");
            return null;
        }
        // Example: a party of 3 joining a team field of 8 with 6 slots taken has a room of 2, so
        // it is refused with "are 2 seats left".
        if (members.size() > freeSeats) {
            refuse(leader, "Your party of " + members.size() + " does not fit - there "
                    + (freeSeats == 1 ? "is 1 seat" : "are " + freeSeats + " seats") + " left.");
            return null;
        }
        return members;
    }

    /** A party's id, or the player's own UUID if they have none - never null. */
    private static UUID partyOf(ServerPlayer player) {
        UUID party = PartyManager.getPartyId(player);
        return party != null ? party : player.m_20148_();
    }

    /**
     * Moves the player one place earlier or later in the fight order. Any change of order
     * clears everyone's READY, since they agreed to the old one.
     */
    private void shift(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies,
                       BlockPos ring, boolean earlier) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        // The lobby must be the player's own and at this ring. The order can be changed until the
        // lobby is LOCKED, and lobby.shift returns false at either end of the order.
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
        } else if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed - the order is set.");
        } else if (!lobby.shift(player.m_20148_(), earlier)) {
            refuse(player, earlier ? "You already fight first." : "You already fight last.");
        } else {
            // READY is cleared only after a real move, so a refused shift keeps everyone's
            // agreement.
            lobby.clearReady();
            lobbies.touched();
            ArenaEvent.tell(lobby, level, player.m_36316_().getName()
                    + " moved " + (earlier ? "earlier" : "later") + " in the order."
                    + " Everybody has to say READY again.");
        }
    }

    /** The host toggles whether empty places are filled from the roster or left as byes. */
    private void fill(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
        } else if (!player.m_20148_().equals(lobby.host())) {
            refuse(player, "Only the host decides that.");
        } else if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed - the draw is made.");
        } else {
            // Flips the lobby's flag. The message below reads the flag after the flip, so it
            // states the new setting.
            lobby.fillWithRoster(!lobby.fillWithRoster());
            lobbies.touched();
            ArenaEvent.tell(lobby, level, lobby.fillWithRoster()
                    ? "Empty places will be filled from the roster."
                    : "Empty places will be left empty - byes.");
        }
    }

    /** The host closes the field, if the lobby agrees it can be closed. */
    private void lock(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
        } else if (!player.m_20148_().equals(lobby.host())) {
            refuse(player, "Only the host closes the field.");
        } else if (!lobby.lock()) {
            refuse(player, lobby.kind() == ArenaLobby.Kind.TOURNAMENT
                    ? "Nobody has signed up yet."
                    : "Not yet - everybody in the lobby has to press READY first.");
        } else {
            lobbies.touched();
            ArenaEvent.tell(lobby, level, "The field is closed. "
                    + ArenaEvent.waitingFor(level, ring, lobby));
            CysaTor.LOGGER.info("[Arena] the host closed the field of lobby {} - {} players, {} seats.",
                    lobby.id(), lobby.players().size(), lobby.fieldSize());
            // After closing, the ring is handed to ArenaEvent.ringFree, the same call say() makes
            // when a lobby becomes READY.
            ArenaEvent.ringFree(level, ring);
        }
    }

    private void join(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        final UUID id;
        // A malformed id returns without a message. act still resends the board, which replaces
        // the client's stale list.
        try { id = UUID.fromString(lobbyId); } catch (IllegalArgumentException notAnId) { return; }
        ArenaLobby lobby = lobbies.byId(id);
        // The lobby must exist and belong to this ring; otherwise the player gets the translated
        // lobby_gone text as a red line.
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, Component.m_237115_("message.cysator.arena.lobby_gone").getString());
            return;
        }
        if (!ArenaEvent.free(player) || lobbies.of(player.m_20148_()) != null) {
            refuse(player, "You are already in a fight."); return;
        }
        // Checked after the busy test, and creative() sends its own refusal.
        if (creative(player)) return;
        // A team fight is joined by the whole party together, on one side.
        int side = 0;
        List<ServerPlayer> party = List.of();
        if (lobby.kind() == ArenaLobby.Kind.TEAM) {
            // Room is the field size less the seats already taken, never below 0, so a full field
            // refuses any party.
            int room = Math.max(0, lobby.fieldSize() - lobby.slots().size());
            party = partyAt(player, lobbies, room);
            if (party == null) return;
            side = lobby.sideFor(partyOf(player));
            // A negative side means sideFor found no side for this party.
            if (side < 0) {
                refuse(player, "Both sides are taken by other parties.");
                return;
            }
        }
        // The joiner is seated before the mates. If that fails, nobody from the party is added.
        if (!lobby.join(player.m_20148_())) {
            refuse(player, Component.m_237115_("message.cysator.arena.lobby_gone").getString());
            return;
        }
        // Side stays 0 for a non-team lobby, so teamOf is called for every joiner.
        lobby.teamOf(player.m_20148_(), side);
        for (ServerPlayer mate : party) {
            if (mate.m_20148_().equals(player.m_20148_())) continue;
            if (!lobby.join(mate.m_20148_())) continue;
            lobby.teamOf(mate.m_20148_(), side);
            UltraNoticeS2CPacket.tell(mate, "arena", 0xFFD35A, 4,
                    "notice.cysator.arena", "notice.cysator.arena.party_taken",
                    player.m_36316_().getName());
        }
        // The lobby's time is set to the current game time only after all seats are taken.
        lobby.touch(level.m_46467_());
        lobbies.touched();
        // Tell the lobby who joined.
        ArenaEvent.tell(lobby, level, player.m_36316_().getName()
                + " joined. Look them over, then press READY.");
    }

    private void say(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies,
                     BlockPos ring, boolean go) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null) {
            refuse(player, "You are not in a lobby. Open one, or take one from the list.");
            return;
        }
        if (!lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "Your lobby is at another ring. Go back to it to fight.");
            return;
        }
        if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed. Leave the lobby if you are out.");
            return;
        }

        // Nothing changes, and nothing is said, when the player presses the state they are already
        // in.
        boolean was = lobby.ready(player.m_20148_());
        if (was != go) {
            lobby.ready(player.m_20148_(), go);
            lobby.touch(level.m_46467_());
            lobbies.touched();
            CysaTor.LOGGER.info("[Arena] the lobby {} is now {} - {} of {} said go.",
                    lobby.id(), lobby.stage(),
                    lobby.players().stream().filter(lobby::ready).count(), lobby.players().size());
            // Everyone ready: announce it and free the ring.
            if (lobby.stage() == ArenaLobby.Stage.READY) {
                // The stage is read after the flag is set, so the last player to say READY
                // triggers the announcement and frees the ring. An UNREADY is logged but not
                // announced.
                ArenaEvent.tell(lobby, level, ArenaEvent.waitingFor(level, ring, lobby));
                ArenaEvent.ringFree(level, ring);
            } else if (go) {
                ArenaEvent.quietly(lobby, level, player.m_36316_().getName()
                        + " is ready - waiting for " + lobby.waitingOn() + " more");
            }
        }
    }

    /**
     * The host sends the other player out of a lobby whose fight has not started yet.
     * The removed player is told and gets a fresh list.
     */
    private void kick(ServerPlayer host, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(host.m_20148_());
        // Any mismatch (no lobby, not the host, or another ring) returns silently, leaving only
        // the board resend from act.
        if (lobby == null || !host.m_20148_().equals(lobby.host())
                || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            return;
        }
        // Only a RUNNING fight blocks a kick; a LOCKED lobby can still lose its guest.
        if (lobby.stage() == ArenaLobby.Stage.RUNNING) {
            refuse(host, "Too late - the fight has started.");
            return;
        }
        // other() gives the one player besides the host. With no guest, nothing happens.
        UUID guest = lobby.other(host.m_20148_());
        if (guest == null) return;
        lobby.part(guest);
        lobby.touch(level.m_46467_());
        lobbies.touched();
        // The guest is looked up among online players. If offline, they are still removed but get
        // no notice or list.
        ServerPlayer sent = level.m_7654_().m_6846_().m_11259_(guest);
        if (sent != null) {
            UltraNoticeS2CPacket.tell(sent, "arena", 0x95A1B8, 5, "notice.cysator.arena",
                    "notice.cysator.arena.turned_down", host.m_36316_().getName());
            SparkingNetwork.sendLobbies(sent, lobbies, ArenaEvent.keyOf(level, ring));
        }
        UltraNoticeS2CPacket.tell(host, "arena", 0xFFD35A, 6, "notice.cysator.arena",
                "notice.cysator.arena.waiting");
    }

    /** Creative and spectator players cannot be hurt, so they are refused a fight. */
    private static boolean creative(ServerPlayer player) {
        // Returns true, after sending the refusal, for creative or spectator players. Callers only
        // return, so this message and the board are the only reply.
        if (!player.m_7500_() && !player.m_5833_()) return false;
        refuse(player, "Not in " + (player.m_7500_() ? "creative" : "spectator")
                + " mode - nothing can hurt you. Switch to survival or adventure first.");
        return true;
    }

    /**
     * Every refusal is a plain-text red chat line sent only to that player.
     */
    private static void refuse(ServerPlayer player, String why) {
        player.m_5661_(Component.m_237113_(why).m_130940_(ChatFormatting.RED),
                false);
    }
}
