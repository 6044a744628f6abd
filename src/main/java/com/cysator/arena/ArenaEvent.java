/*
 * Runs the arena queue on the server. A tick handler fires every BEAT ticks, puts back players
 * still left in a watching state, sweeps expired lobbies and calls ringFree for each ready lobby
 * whose ring is not busy. ringFree takes the next ready lobby for that ring key and hands it to
 * start, which picks duel, field or spar by kind. A lobby is dropped from ArenaLobbies when its
 * fight starts and also when setup fails, so each lobby is staged at most once. Whether a ring is
 * busy is read fresh on every check, from the level's TournamentSavedData record at the ring,
 * from the v2 Guard's running match and from SparringService. The public helpers give other
 * arena code one shared view of who is waiting or fighting, plus ways to message a lobby's players.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.divine.SparkingNetwork;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentParticipant;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentSavedData;
import com.cysator.tournament.TournamentService;
import com.cysator.tournament.TournamentState;
import com.cysator.tournament.WayBack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Watches the arena queues, and stages the next ready fight when its ring is free. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaEvent {

    /**
     * Only static members; no instance is ever made.
     */
    private ArenaEvent() {}

    /** A ring is keyed by world and position. */
    public static String keyOf(ServerLevel level, BlockPos ring) {
        // Uses the same key string as TournamentState, so lobby lists and tournament records for
        // one ring line up; ringFree and waitingFor pass it to ArenaLobbies.
        return TournamentState.key(level.m_46472_(), ring);
    }

    /** Whether anything is already happening in this ring - a tournament on it, or a spar in it. */
    public static boolean busy(ServerLevel level, BlockPos ring) {
        TournamentSavedData saved = TournamentSavedData.of(level);
        // No phase is checked here: any record that saved.at returns for this ring makes it busy.
        if (saved != null && saved.at(level.m_46472_(), ring) != null) return true;
        // A v2 match on this ring holds it too.
        com.cysator.arena.v2.Match v2 = com.cysator.arena.v2.Guard.active();
        if (v2 != null && v2.ring().level().equals(level.m_46472_()) && v2.ring().centre().equals(ring)) return true;
        // With no tournament record, a spar in the arena is the only other thing that makes the
        // ring busy.
        return SparringService.inArena(level, ring);
    }

    /** Called when a ring may have freed. Keeps staging ready lobbies until one starts, at most TRIES times. */
    public static void ringFree(ServerLevel level, BlockPos ring) {
        MinecraftServer server = level.m_7654_();
        // The same guard heartbeat uses: nothing is staged without a server, or when either of its
        // two state checks fails.
        if (server == null || !server.m_130010_() || server.m_129918_()) return;
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) return;
        // The returned list is ignored here, so players of lobbies swept in this call get no
        // lobby_cleared notice; only heartbeat sends that.
        lobbies.sweep(level.m_46467_());

        String key = keyOf(level, ring);
        /**
         * A lobby whose fight cannot be set up is dropped and the next one is tried - but only
         * TRIES times in one call.
         */
        for (int attempt = 0; attempt < TRIES; attempt++) {
            /** Two fights cannot enter one ring - checked again on every attempt. */
            if (busy(level, ring)) {
                CysaTor.LOGGER.info("[Arena] {} is busy; the queue waits.", ring);
                // Returning leaves the queue as it is; the next heartbeat or ringFree call tries
                // again.
                return;
            }
            // Only this ring's key is asked for, so lobbies of other rings are never staged from
            // here.
            ArenaLobby next = lobbies.nextReady(key);
            if (next == null) {
                CysaTor.LOGGER.info("[Arena] {} is free and nothing at {} is ready.", ring, key);
                return;
            }
            CysaTor.LOGGER.info("[Arena] staging the lobby {} ({}) at {}.", next.id(), next.kind(), ring);

            // A true result means the fight is under way and the ring is claimed; false means
            // setup failed somewhere inside duel, field or spar.
            if (start(next, level, ring)) {
                /** Refresh the lobby list for this lobby's players. */
                for (UUID who : next.players()) {
                    ServerPlayer them = playerOf(level, who);
                    if (them != null) SparkingNetwork.sendLobbies(them, lobbies, key);
                }
                /** A lobby is consumed by its fight starting, not by the fight ending. */
                lobbies.drop(next.id());
                /** Push the trimmed list, so the players see the lobby go. */
                for (UUID who : next.players()) {
                    ServerPlayer them = playerOf(level, who);
                    if (them != null) SparkingNetwork.sendLobbies(them, lobbies, key);
                }
                return; // this ring is claimed; the rest of the queue waits its turn
            }
            // Example: with three broken lobbies ahead of a good one, attempts 0 to 2 drop them
            // and attempt 3 stages the good one; a ninth broken lobby in a row waits for the next
            // call.
            CysaTor.LOGGER.warn("[Arena] the lobby {} ({}, {} players) could not be staged at {}; "
                            + "dropping it so the queue moves on.",
                    next.id(), next.kind(), next.players().size(), ring);
            /** The players are told why their lobby is gone. */
            for (UUID who : next.players()) {
                ServerPlayer them = playerOf(level, who);
                if (them != null) {
                    // TEAM and TOURNAMENT failures get the mode_unfinished text, while DUEL and
                    // SPAR failures get setup_failed; the chat line from tell follows as well.
                    com.cysator.net.UltraNoticeS2CPacket.tell(them, "arena", 0xFF6D6D, 5,
                            "notice.cysator.arena",
                            next.kind() == ArenaLobby.Kind.TEAM || next.kind() == ArenaLobby.Kind.TOURNAMENT
                                    ? "notice.cysator.arena.mode_unfinished"
                                    : "notice.cysator.arena.setup_failed");
                }
            }
            tell(next, level, "That fight could not be started.");
            /** Dropped, and the loop moves to the next - without this, one bad lobby freezes the queue. */
            lobbies.drop(next.id());
        }
    }

    /** Persistent-data key holding the state a watcher had before he started watching. */
    public static final String WATCHING = "cysator_watching";

    /** Puts back players who still carry a watching state while in no live fight. */
    private static void unstick(MinecraftServer server) {
        // Tournament records are read from the overworld only, the same level heartbeat uses for
        // lobbies.
        TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
        // Every online player is checked on each heartbeat, so a stuck watcher is put back within
        // one heartbeat.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            /** A player still in a live fight is left alone. */
            if (saved != null && inAny(saved, player)) continue;
            // WayBack.restore is tried first; when it reports it handled the player, any WATCHING
            // tag is left untouched in that beat.
            if (WayBack.restore(player)) continue;

            /** The saved watching state, restored as it was and then removed. */
            if (!player.getPersistentData().m_128441_(WATCHING)) continue;
            CompoundTag was = player.getPersistentData().m_128469_(WATCHING);
            // Removed as soon as it is read, so the next heartbeat does not apply it again.
            player.getPersistentData().m_128473_(WATCHING);
            // An unknown or missing mode name falls back to SURVIVAL.
            player.m_143403_(net.minecraft.world.level.GameType.m_46402_(
                    was.m_128461_("mode"), net.minecraft.world.level.GameType.SURVIVAL));
            // A key missing from the saved tag reads as false in a CompoundTag.
            player.m_20331_(was.m_128471_("invulnerable"));
            player.m_20242_(was.m_128471_("weightless"));
            /** His own flying is set last: gamemode last would have switched flight off. */
            player.m_150110_().f_35936_ = was.m_128471_("ableToFly");
            player.m_150110_().f_35935_ = was.m_128471_("flying");
            player.m_6885_();
            CysaTor.LOGGER.info("[Arena] {} was still watching a fight that is over; put back on the ground.",
                    player.m_36316_().getName());
        }
    }

    /**
     * Like free, but tournaments whose arena level is not loaded are skipped, so a player listed
     * only in one of those counts as in no live fight and can be put back.
     */
    private static boolean inAny(TournamentSavedData saved, ServerPlayer player) {
        for (TournamentState state : saved.all()) {
            if (state.phase() == TournamentState.Phase.DONE) continue;
            /** Only fights whose arena world is loaded on this server. */
            if (player.m_20194_().m_129880_(state.arenaLevel()) == null) continue;
            for (TournamentParticipant one : state.participants()) {
                // An eliminated entrant no longer counts as in the fight.
                if (one.isPlayer() && player.m_20148_().equals(one.playerId())
                        && one.status() != TournamentParticipant.Status.ELIMINATED) return true;
            }
        }
        return false;
    }

    /**
     * Turns a ring key back into its loaded level by reading the text before the last '@' as a
     * level id. Returns null when there is no '@', when the '@' comes first, when the id does not
     * parse, or when that level is not loaded.
     */
    private static net.minecraft.server.level.ServerLevel levelOf(MinecraftServer server, String arenaKey) {
        int at = arenaKey.lastIndexOf('@');
        if (at <= 0) return null;
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.m_135820_(arenaKey.substring(0, at));
        return id == null ? null
                : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id));
    }

    /** Server ticks between two heartbeats. */
    private static final int BEAT = 100;

    /**
     * Once every BEAT server ticks: puts back stuck watchers, sweeps expired lobbies, and stages
     * ready lobbies whose ring is free.
     */
    @SubscribeEvent
    public static void heartbeat(TickEvent.ServerTickEvent tick) {
        // Each tick fires in two phases; only the end phase is handled, so one tick runs the body
        // once.
        if (tick.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_130010_() || server.m_129918_()) return;
        // Example: with BEAT 100 the body runs on counts 0, 100 and 200 and skips the 99 ticks in
        // between.
        if (server.m_129921_() % BEAT != 0) return;

        // Watchers are put back before any lobby is staged in the same beat.
        unstick(server);

        ArenaLobbies lobbies = ArenaLobbies.of(server.m_129783_());
        if (lobbies == null) return;
        /** Swept against the overworld's game time. */
        for (ArenaLobby dead : lobbies.sweep(server.m_129783_().m_46467_())) {
            /** Its players are told, and their lobby lists refreshed. */
            for (UUID who : dead.players()) {
                // The level is resolved for each player, although it depends only on the lobby;
                // when it is null that player is not told, because playerOf needs a level to reach
                // the server.
                ServerLevel where = levelOf(server, dead.arenaKey());
                ServerPlayer them = where == null ? null : playerOf(where, who);
                if (them != null) {
                    com.cysator.net.UltraNoticeS2CPacket.tell(them, "arena", 0x95A1B8, 6, "notice.cysator.arena",
                            "notice.cysator.arena.lobby_cleared");
                    SparkingNetwork.sendLobbies(them, lobbies, dead.arenaKey());
                }
            }
        }
        // ready() is read after the sweep, so expired lobbies are not staged in this beat.
        for (ArenaLobby waiting : lobbies.ready()) {
            ServerLevel where = levelOf(server, waiting.arenaKey());
            // A lobby whose level is not loaded is left waiting, not dropped.
            if (where == null) continue;
            // The ring position is rebuilt from the lobby's stored ringPos.
            BlockPos ring = BlockPos.m_122022_(waiting.ringPos());
            /**
             * Checked before the busy test: a lobby already fighting keeps its ring busy, and
             * staging it again would hold the fight twice. Such a lobby is dropped.
             */
            if (alreadyFighting(where, ring, waiting)) {
                CysaTor.LOGGER.info("[Arena] the lobby {} is already in the ring at {}; "
                        + "dropping the record so the fight is not held twice.", waiting.id(), ring);
                lobbies.drop(waiting.id());
                continue;
            }
            // ringFree stages whatever is next for this ring, which may be a different lobby than
            // waiting. Several ready lobbies of one ring can each trigger a call in one beat, but
            // the busy check inside stops every call after the first start.
            if (!busy(where, ring)) ringFree(where, ring);
        }
    }

    /**
     * Whether a ready lobby's fight has already begun in the ring - matched by its source lobby,
     * or by every one of its players being an entrant.
     */
    private static boolean alreadyFighting(ServerLevel level, BlockPos ring, ArenaLobby waiting) {
        TournamentSavedData saved = TournamentSavedData.of(level);
        TournamentState state = saved == null ? null : saved.at(level.m_46472_(), ring);
        // No record at the ring means nothing is fighting there.
        if (state == null) return false;
        /** A ring abandoned during setup never ran its fight. */
        if (state.abandonedDuringSetup()) return false;
        // The direct match: duel and field set sourceLobby right after opening the record.
        if (waiting.id().equals(state.sourceLobby())) return true;
        // An empty lobby never counts as fighting; without this check the loop below would return
        // true for it.
        if (waiting.players().isEmpty()) return false;
        /** Every waiter is accounted for inside the tournament. */
        for (UUID who : waiting.players()) {
            boolean found = false;
            for (TournamentParticipant one : state.participants()) {
                if (one.isPlayer() && who.equals(one.playerId())) { found = true; break; }
            }
            // One waiter missing from the entrants is enough to say this is not the running fight.
            if (!found) return false;
        }
        return true;
    }

    /**
     * The most lobbies ringFree tries, and drops on failure, in one call.
     */
    private static final int TRIES = 8;

    /**
     * Each branch returns true only once the fight has started; false makes ringFree drop the
     * lobby. The switch covers all four kinds and has no default.
     */
    private static boolean start(ArenaLobby lobby, ServerLevel level, BlockPos ring) {
        return switch (lobby.kind()) {
            /** Team fights and tournaments both run as a tournament field. */
            case DUEL -> duel(lobby, level, ring);
            case TEAM, TOURNAMENT -> field(lobby, level, ring);
            case SPAR -> spar(lobby, level);
        };
    }

    /** A 1 vs 1: a tournament of two, at the lobby's power. */
    private static boolean duel(ArenaLobby lobby, ServerLevel level, BlockPos ring) {
        // Only the first two players are seated; any others in the list are ignored.
        if (lobby.players().size() < 2) return false;
        ServerPlayer one = playerOf(level, lobby.players().get(0));
        ServerPlayer two = playerOf(level, lobby.players().get(1));
        // Either player offline fails the duel, and ringFree drops the lobby.
        if (one == null || two == null) return false;

        // A duel always opens as TENKAICHI, unlike field, which reads the kind from the lobby.
        TournamentState state = TournamentService.open(level, ring, TournamentState.Kind.TENKAICHI);
        // Set at once so alreadyFighting can match this record to the lobby on later heartbeats.
        if (state != null) state.sourceLobby(lobby.id());
        if (state == null) return false;
        // The power is set before anyone enters.
        TournamentService.power(state, TournamentPower.named(lobby.power()));
        TournamentService.teamName(state, 0, one.m_36316_().getName());
        TournamentService.teamName(state, 1, two.m_36316_().getName());
        // One player per side, on indexes 0 and 1, matching the names just set.
        TournamentService.enter(state, one, 0);
        TournamentService.enter(state, two, 1);

        if (!TournamentService.begin(state, level)) {
            // Every failure after a successful open calls abandon, here and in field.
            TournamentService.abandon(state, level);
            return false;
        }
        for (ServerPlayer each : new ServerPlayer[] { one, two }) {
            // Each of the two players gets expectBoard first, then the board itself.
            SparkingNetwork.expectBoard(each);
            SparkingNetwork.sendTournamentBoard(each, state);
        }
        return true;
    }

    /** A team fight or a tournament: players and named fighters are seated, and the roster may fill the rest. */
    private static boolean field(ArenaLobby lobby, ServerLevel level, BlockPos ring) {
        if (lobby.players().isEmpty()) return false;
        /** A team fight needs players on both sides, unless the roster is to take the empty one. */
        boolean teams = lobby.kind() == ArenaLobby.Kind.TEAM;
        // Three cases: a one-sided team lobby with roster fill goes on; a one-sided team lobby
        // without fill fails; every other lobby passes.
        if (teams && lobby.fillWithRoster() && !bothSidesManned(lobby)) {
            CysaTor.LOGGER.info("[Arena] the team lobby {} has one party; the roster takes the other side.", lobby.id());
        } else if (teams && !bothSidesManned(lobby)) {
            CysaTor.LOGGER.warn("[Arena] the team lobby {} has nobody on the second side; not staging it.", lobby.id());
            return false;
        }
        TournamentState.Kind ringKind;
        try {
            // An unknown kind name falls back to TENKAICHI.
            ringKind = TournamentState.Kind.valueOf(lobby.tournamentKind());
        } catch (IllegalArgumentException notAKind) {
            ringKind = TournamentState.Kind.TENKAICHI;
        }
        TournamentState state = TournamentService.open(level, ring, ringKind);
        if (state != null) state.sourceLobby(lobby.id());
        if (state == null) return false;
        TournamentService.power(state, TournamentPower.named(lobby.power()));
        /** The sides carry the lobby's team names. */
        List<String> names = lobby.teamNames();
        // Names are applied by list index, so the first name goes to side 0.
        for (int i = 0; i < names.size(); i++) TournamentService.teamName(state, i, names.get(i));

        // There are at least two seats even when fieldSize is 0 or 1; for example, fieldSize 6
        // gives 6 seats.
        int seats = Math.max(2, lobby.fieldSize());
        int taken = 0;

        /** Ordered by team, then by slot order. */
        List<LobbySlot> field = new ArrayList<>(lobby.slots());
        // Team 0 entrants come first, so when seats run out it is the later team's entrants who
        // are left out.
        field.sort(Comparator.comparingInt(LobbySlot::team).thenComparingInt(LobbySlot::order));
        /**
         * Players who are not online are skipped. The true power of each seated player feeds the
         * power the roster is picked around.
         */
        long totalPower = 0;
        int measured = 0;
        for (LobbySlot slot : field) {
            // Checked before anything else, so the seat limit stops named fighters and players
            // alike.
            if (taken >= seats) {
                CysaTor.LOGGER.warn("[Arena] the lobby {} names more entrants than its {} seats; the rest are left out.",
                        lobby.id(), seats);
                break;
            }
            if (!slot.isPlayer()) {
                // Named fighters are entered by id with no online check. In a team fight the
                // slot's team is the side; otherwise each entrant takes the next index: 0, 1, 2
                // and so on.
                TournamentService.enter(state, slot.fighterId(), teams ? slot.team() : taken);
                taken++;
                continue;
            }
            ServerPlayer them = playerOf(level, slot.playerId());
            // An offline player takes no seat, so a later slot can have it.
            if (them == null) continue; // not online - not seated
            TournamentParticipant entered =
                    TournamentService.enter(state, them, teams ? slot.team() : taken);
            /** A host who only watches is marked as such. */
            if (lobby.hostWatches() && slot.playerId().equals(lobby.host())) {
                // A watching host is still counted as seated.
                TournamentService.watching(state, entered);
            }
            long his = com.cysator.battlepower.BattlePowerApply.trueValue(them);
            // Only positive values count. Example: seated powers of 1200, 800 and 0 give
            // totalPower 2000 over 2 measured, so the roster is picked near 1000.
            if (his > 0) { totalPower += his; measured++; }
            taken++;
        }
        /** Nobody could be seated: the ring is given up again. */
        if (taken == 0) {
            TournamentService.abandon(state, level);
            return false;
        }
        if (lobby.fillWithRoster()) {
            // Falls to 0 when nobody could be measured.
            long around = measured > 0 ? totalPower / measured : 0;
            /** The roster fills the remaining seats - on a team fight, on the side without players. */
            int theirs = teams ? emptySide(lobby) : -1;
            boolean bothManned = teams && bothSidesManned(lobby);
            // Asks for seats - taken fillers, and each one returned takes a seat; for example, 8
            // seats with 3 taken asks for 5. In a team fight with one empty side every filler goes
            // there, and with both sides manned each filler joins the side with fewer fighters in
            // the running (side 0 on a tie); otherwise each takes the next index.
            for (String filler : com.cysator.sparring.SparringRoster.near(around, seats - taken)) {
                int side = !teams ? taken : !bothManned ? theirs : fewerSide(state);
                TournamentService.enter(state, filler, side);
                taken++;
            }
        }
        /** A tournament needs two fighters. */
        if (taken < 2) {
            // Reached when, for example, one player was seated and the roster returned no filler.
            TournamentService.abandon(state, level);
            return false;
        }
        if (!TournamentService.begin(state, level)) {
            TournamentService.abandon(state, level);
            return false;
        }
        // Only lobby players get the board; named fighters and roster fillers are not players.
        for (UUID who : lobby.players()) {
            ServerPlayer them = playerOf(level, who);
            if (them != null) {
                SparkingNetwork.expectBoard(them);
                SparkingNetwork.sendTournamentBoard(them, state);
            }
        }
        CysaTor.LOGGER.info("[Arena] a {} of {} began at {} - {} players, {} from the roster.", lobby.kind(), taken, ring,
                lobby.players().size(), taken - lobby.players().size());
        return true;
    }

    /** The side with no players on it - the one a roster fill goes to. */
    private static int emptySide(ArenaLobby lobby) {
        // Returns 0 as soon as any player is on side 1, otherwise 1. With players on both sides it
        // still returns 0, so it only means something when one side is empty, which field checks
        // first.
        for (UUID who : lobby.players()) {
            if (lobby.teamOf(who) == 1) return 0;
        }
        return 1;
    }

    /**
     * The side with fewer fighters in the running, side 0 on a tie - where a roster fill goes
     * when both sides are manned.
     */
    private static int fewerSide(TournamentState state) {
        List<TournamentParticipant> in = state.stillIn();
        long red = in.stream().filter(p -> p.team() == 0).count();
        return 2 * red <= in.size() ? 0 : 1;
    }

    /**
     * Takes a player out of every lobby he is in, and tells the others in chat. On a team lobby
     * that is not locked, his side-mates are told that their side is out of the fight.
     */
    public static void partAndTell(ServerLevel level, ArenaLobbies lobbies, ServerPlayer who, String what) {
        // Side-mates are collected only from this one lobby, although partAll below may take him
        // out of several.
        ArenaLobby was = lobbies.of(who.m_20148_());
        /** Collected before leaving, while the lobby still knows his side. */
        java.util.List<UUID> alsoDropped = new java.util.ArrayList<>();
        // Only a TEAM lobby that is not yet LOCKED takes his whole side out.
        boolean wholeSide = was != null && was.kind() == ArenaLobby.Kind.TEAM
                && was.stage() != ArenaLobby.Stage.LOCKED;
        if (wholeSide) {
            // Example: he is on side 1 with two other players there, so both are collected; named
            // fighters and side-0 players are not.
            int side = was.teamOf(who.m_20148_());
            for (com.cysator.arena.LobbySlot one : was.slots()) {
                if (one.isPlayer() && one.team() == side && !one.playerId().equals(who.m_20148_())) {
                    alsoDropped.add(one.playerId());
                }
            }
        }

        // Returns the lobbies he left, and each of them is told below.
        java.util.List<ArenaLobby> gone = lobbies.partAll(who.m_20148_());
        /** His side-mates are told first. */
        for (UUID mate : alsoDropped) {
            ServerPlayer them = playerOf(level, mate);
            // Sent in red to chat, since false selects chat rather than the action bar, as in
            // tell.
            if (them != null) them.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    who.m_36316_().getName() + " " + what + " - your side is out of the fight.")
                    .m_130940_(net.minecraft.ChatFormatting.RED), false);
        }

        for (ArenaLobby dropped : gone) {
            // The stage is read from each returned lobby after he left: a LOCKED lobby's players
            // hear that the closed field is off, others get a plain sentence.
            tell(dropped, level, who.m_36316_().getName() + " " + what + (dropped.stage() == ArenaLobby.Stage.LOCKED
                    ? " - the closed field is off. Open another." : "."));
        }
    }

    /** The refusal shown to a player who is already waiting, logged together with the lobby that holds him. */
    public static net.minecraft.network.chat.Component alreadyWaiting(
            ServerPlayer who, ArenaLobbies lobbies) {
        // A null lobbies argument is accepted and treated as no lobby held.
        ArenaLobby held = lobbies == null ? null : lobbies.of(who.m_20148_());
        if (held == null) {
            /** No lobby of his exists, so the refusal itself is wrong. */
            CysaTor.LOGGER.warn("[Arena] {} was refused as already waiting, but no lobby of his "
                    + "exists - that refusal is itself the bug.", who.m_36316_().getName());
        } else {
            // Logs the holding lobby's details next to the refusal.
            CysaTor.LOGGER.info("[Arena] {} refused as already waiting: lobby {} kind {} stage {} "
                            + "at {} host {} players {} watch {}", who.m_36316_().getName(), held.id(),
                    held.kind(), held.stage(), held.arenaKey(), held.host(), held.players().size(),
                    held.hostWatches());
        }
        // The player is told which kind of lobby holds him, through describe, and how to leave it.
        return net.minecraft.network.chat.Component.m_237113_(held == null
                ? "You are already waiting for the ring."
                : "You are already waiting for the ring - " + describe(held) + ". Leave it first, from the menu.")
                .m_130940_(net.minecraft.ChatFormatting.RED);
    }

    private static String describe(ArenaLobby held) {
        return switch (held.kind()) {
            case DUEL -> "a 1 vs 1";
            case SPAR -> "a spar";
            case TEAM -> "a team fight";
            // A TOURNAMENT whose host only watches is described as an exhibition.
            case TOURNAMENT -> held.hostWatches() ? "an exhibition" : "a tournament";
        };
    }

    private static boolean bothSidesManned(ArenaLobby lobby) {
        boolean a = false, b = false;
        for (UUID who : lobby.players()) {
            // Any team number other than 0 counts as the second side.
            if (lobby.teamOf(who) == 0) a = true; else b = true;
        }
        return a && b;
    }

    /** A spar starts a sparring bout for the first player against the lobby's first fighter. */
    private static boolean spar(ArenaLobby lobby, ServerLevel level) {
        // Only the first player and the first fighter are used; the ring position is not passed
        // on.
        if (lobby.players().isEmpty() || lobby.fighters().isEmpty()) return false;
        ServerPlayer who = playerOf(level, lobby.players().get(0));
        if (who == null) return false;
        /** A refusal is shown to the player, and the lobby fails to start. */
        net.minecraft.network.chat.Component refused = com.cysator.sparring.SparringService.start(who,
                "tournament_announcer", lobby.fighters().get(0), TournamentPower.named(lobby.power()));
        // A non-null result is a refusal: it goes to the player, and ringFree then drops the
        // lobby.
        if (refused != null) { who.m_213846_(refused); return false; }
        return true;
    }

    /**
     * Searches the whole server's player list by UUID; returns null when the level has no server
     * or the player is offline.
     */
    private static ServerPlayer playerOf(ServerLevel level, UUID id) {
        /** Looked up on the server, because the player need not be in the ring's level. */
        return level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(id);
    }

    /** Whether a player is neither sparring nor an active entrant of a running tournament. */
    public static boolean free(ServerPlayer player) {
        // A sparring player is never free.
        if (com.cysator.sparring.SparringService.isSparring(player.m_20148_())) return false;
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        // With no server, the player is treated as not free.
        if (server == null) return false;
        TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
        // With no tournament data, only sparring could hold him.
        if (saved == null) return true;
        /** Every running tournament counts, whichever ring it is in. */
        for (TournamentState state : saved.all()) {
            if (state.phase() == TournamentState.Phase.DONE) continue;
            for (TournamentParticipant one : state.participants()) {
                // Unlike inAny, tournaments whose arena level is not loaded still count here.
                if (one.isPlayer() && player.m_20148_().equals(one.playerId())
                        && one.status() != TournamentParticipant.Status.ELIMINATED) return false;
            }
        }
        return true;
    }

    /** Tells a lobby's players something on the action bar. */
    public static void quietly(ArenaLobby lobby, ServerLevel level, String what) {
        for (UUID id : lobby.players()) {
            ServerPlayer who = playerOf(level, id);
            // true sends the text to the action bar; tell is the chat version of this method.
            if (who != null) who.m_5661_(net.minecraft.network.chat.Component.m_237113_(what)
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        }
    }

    /**
     * What the ready screen shows for a lobby held until the ring is free: what is on in the ring,
     * and how many ready lobbies are ahead of this one.
     */
    public static String waitingFor(ServerLevel level, BlockPos ring, ArenaLobby ours) {
        // A free ring means the lobby is about to be staged.
        if (!busy(level, ring)) return "Both ready. Into the ring.";
        int ahead = 0;
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies != null) {
            // Lobbies are counted in the order ArenaLobbies.at lists them for this ring, stopping
            // at ours, which is matched by identity.
            for (ArenaLobby one : lobbies.at(keyOf(level, ring))) {
                if (one == ours) break;
                // Only READY lobbies count. Example: a READY, a non-ready and a READY lobby ahead
                // of ours give ahead = 2. If ours is not in the list, every ready lobby is
                // counted.
                if (one.stage() == ArenaLobby.Stage.READY) ahead++;
            }
        }
        TournamentSavedData saved = TournamentSavedData.of(level);
        TournamentState running = saved == null ? null : saved.at(level.m_46472_(), ring);
        // A record at the ring means a tournament; otherwise the ring was busy with a spar, shown
        // to the player as a fight.
        String what = running != null ? "A tournament is on" : "A fight is on";
        return "Both ready. " + what + " - "
                + (ahead == 0 ? "you are next." : ahead + " ahead of you.");
    }

    /** Tells a lobby's players something in chat. */
    public static void tell(ArenaLobby lobby, ServerLevel level, String what) {
        for (UUID id : lobby.players()) {
            ServerPlayer who = playerOf(level, id);
            // The same message and colour as quietly, but sent to chat.
            if (who != null) who.m_5661_(net.minecraft.network.chat.Component.m_237113_(what)
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        }
    }
}
