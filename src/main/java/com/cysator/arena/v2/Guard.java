/*
 * Referees the arena from static state shared by every handler: the queue of PvE requests, PvP
 * lobbies and tournament pairings, the one running match, the remembered ring, two per-player
 * caches of combat figures, and a dirty flag. Command entry points check that the player is free
 * and not bound to a tournament, change the queue or the tournament in saved data, and mark the
 * state dirty. The end-of-tick handler advances the running match, moves the tournament, starts
 * the next queued entry when the ring is free, watches lobbies, prunes caches and broadcasts once
 * if anything changed. Damage handlers keep outsiders out of the fight and turn lethal blows into
 * eliminations.
 */
package com.cysator.arena.v2;

import com.cysator.CysaTor;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.arena.ArenaUpkeep;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.arena.v2.tournament.Bracket;
import com.cysator.arena.v2.tournament.CpuFill;
import com.cysator.arena.v2.tournament.Tournament;
import com.cysator.arena.v2.tournament.TournamentSavedData;
import com.cysator.arena.v2.tournament.TournamentView;
import com.cysator.battlepower.BattlePower;
import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The ring's referee: runs the v2 queue, the fight in progress, the tournament, and the
 * damage rules around the ring.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Guard {

    /**
     * Outcome of an operator tournament command: ok says whether it took effect, and text is the
     * message shown either way; yes and no are the only builders used here.
     */
    public record Word(boolean ok, String text) {
        static Word yes(String text) { return new Word(true, text); }
        static Word no(String text) { return new Word(false, text); }
    }

    /**
     * The single queue shared by every entry point and by the tick; lobbies, the line and
     * tournament pairing entries all live in it.
     */
    private static final Queue QUEUE = new Queue();

    /** The fight that is in progress, if any. */
    private static Match active;

    /** Where the arena is, remembered between fights. */
    private static Ring ring;

    /**
     * Set by touch whenever anything visible changes; the tick broadcasts once and clears it, so
     * many changes in one tick cost a single broadcast.
     */
    private static boolean dirty;

    private Guard() {}

    public static Queue queue() { return QUEUE; }

    public static Match active() { return active; }

    public static Ring ring() { return ring; }

    /** True while a v2 fight is running, or while V1 holds the remembered ring. */
    public static boolean ringBusy(ServerLevel level) {
        // A running v2 match makes the ring busy whatever level is passed; otherwise it is busy
        // only when a ring is remembered and V1 holds it in that level, so a null level or no
        // remembered ring gives false.
        if (active != null) return true;
        return ring != null && level != null && RingLocator.heldByV1(level, ring);
    }

    private static void touch() { dirty = true; }

    // ------------------------------------------------------------------
    // Entry points commands call.
    // ------------------------------------------------------------------

    /** Each player's remembered full-power figure. */
    private static final Map<UUID, FullPower.Result> FULL = new HashMap<>();

    /**
     * Checks run in a fixed order: not fighting and not in creative or spectator, not bound to the
     * tournament and not blocked by one holding the ring, then the fighter must be offered. Only
     * then is the request queued with the level's current time value; touch runs whether the queue
     * accepted or refused.
     */
    public static Queue.Result requestPve(ServerPlayer player, String fighterId, Strength strength,
                                          Difficulty difficulty) {
        Queue.Result busy = refuseIfBusy(player);
        if (busy != null) return busy;
        Queue.Result tourney = tournamentRefusal(player);
        if (tourney != null) return tourney;
        if (!Fighters.offered(fighterId)) return Queue.Result.no("That fighter is not on offer.");
        Queue.Result result = QUEUE.enqueuePve(player.m_20148_(), fighterId, strength, difficulty,
                player.m_284548_().m_46467_());
        touch();
        return result;
    }

    /** Opens the player's own lobby and remembers their figure and what is shown of it. */
    public static Queue.Result openPvp(ServerPlayer player) {
        Queue.Result busy = refuseIfBusy(player);
        if (busy != null) return busy;
        Queue.Result tourney = tournamentRefusal(player);
        if (tourney != null) return tourney;
        Queue.Result result = QUEUE.openPvp(player.m_20148_(), player.m_284548_().m_46467_());
        // Only a successful open caches the host's figure and the snapshot that watchLobbies later
        // compares against; a refusal leaves both caches untouched.
        if (result.ok()) {
            renewFullPower(player);
            SHOWN.put(player.m_20148_(), CombatSnapshot.of(player));
        }
        touch();
        return result;
    }

    /**
     * Unlike openPvp and requestPve, only the narrower tournamentBind check runs here, so a player
     * who is not an entrant can join a lobby even while a tournament holds the ring.
     */
    public static Queue.Result join(ServerPlayer player, UUID entryId) {
        Queue.Result busy = refuseIfBusy(player);
        if (busy != null) return busy;
        Queue.Result entrant = tournamentBind(player);
        if (entrant != null) return entrant;
        Queue.Result result = QUEUE.join(player.m_20148_(), entryId);
        if (result.ok()) {
            // The guest's figure is renewed but no SHOWN snapshot is stored, so the first
            // watchLobbies pass simply records one without clearing any READY state.
            renewFullPower(player);
            // Tell the host - it is their lobby that was just joined.
            Queue.Entry entry = QUEUE.byId(entryId);
            // The entry is looked up after the join; if it is not found the owner is null and tell
            // does nothing.
            tell(player.m_20194_(), entry == null ? null : entry.owner(),
                    player.m_36316_().getName() + " joined your lobby.");
        }
        touch();
        return result;
    }

    /** Sets or clears readiness. Becoming ready renews the player's figure first. */
    public static Queue.Result setReady(ServerPlayer player, boolean ready) {
        // Renewing before QUEUE.setReady keeps the cached figure in step with the snapshot handed
        // to the queue at the moment of confirming; clearing readiness leaves the old figure in
        // place.
        if (ready) renewFullPower(player);
        Queue.Result result = QUEUE.setReady(player.m_20148_(), ready, CombatSnapshot.of(player));
        touch();
        return result;
    }

    /** Reads and remembers a player's combat figure. */
    private static void renewFullPower(ServerPlayer player) {
        // A null player is ignored; otherwise any earlier figure for the same id is replaced.
        if (player != null) FULL.put(player.m_20148_(), FullPower.of(player));
    }

    /** Drops someone's remembered figure and what was last shown of it. */
    public static void forgetSnapshots(UUID... ids) {
        // Varargs so callers can pass owner and guest together; null ids, such as a lobby with no
        // guest, are skipped, and ids not cached are a no-op.
        for (UUID id : ids) {
            if (id == null) continue;
            FULL.remove(id);
            SHOWN.remove(id);
        }
    }

    /**
     * Drops every remembered figure and shown-snapshot whose player is no longer a host or guest
     * of an open lobby.
     */
    public static void pruneSnapshotCaches(Queue queue) {
        // Collects every owner and non-null guest of an open lobby; retainAll then drops every
        // cached id outside that set. The tick calls this every time, so figures for players in no
        // lobby, including ones filled by snapshotOf or planted by plantFullPower, last only until
        // the next prune.
        java.util.Set<UUID> presences = new java.util.HashSet<>();
        for (Queue.Entry entry : queue.lobbies()) {
            presences.add(entry.owner());
            if (entry.guest() != null) presences.add(entry.guest());
        }
        FULL.keySet().retainAll(presences);
        SHOWN.keySet().retainAll(presences);
    }

    /** True while anything about the player is cached. */
    public static boolean cachesKnow(UUID id) {
        // True if either cache holds the id, so it stays true while only one of the two has been
        // cleared.
        return FULL.containsKey(id) || SHOWN.containsKey(id);
    }

    /** Plants a remembered figure for somebody, with nothing shown of it yet. */
    public static void plantFullPower(UUID id, FullPower.Result stale) {
        // SHOWN gets NOBODY instead of staying empty, so watchLobbies compares the live snapshot
        // against it rather than treating the player as newly seen; whether that clears READY is
        // up to materiallyDiffers.
        FULL.put(id, stale);
        SHOWN.put(id, CombatSnapshot.NOBODY);
    }

    /** The broadcast figure: whatever is cached for the player, filled in if nothing is. */
    public static CombatSnapshot snapshotOf(ServerPlayer player) {
        // A null player gets NOBODY. Otherwise the cached figure is reused; on a miss it is
        // computed and cached, so later calls return the same figure until it is renewed or
        // pruned. The live snapshot is always built fresh and only its full power comes from the
        // cache.
        if (player == null) return CombatSnapshot.NOBODY;
        FullPower.Result counted = FULL.get(player.m_20148_());
        if (counted == null) {
            counted = FullPower.of(player);
            FULL.put(player.m_20148_(), counted);
        }
        return CombatSnapshot.of(player).withFullPower(counted);
    }

    /** What was last shown of each lobby member's combat state, keyed on the player. */
    private static final Map<UUID, CombatSnapshot> SHOWN = new HashMap<>();

    /** How often, in server ticks, open lobbies are watched. */
    private static final int LOBBY_WATCH_TICKS = 20;

    /**
     * Watches open lobbies: when a member's combat state materially differs from what was shown,
     * their figure is renewed and any READY confirmations in the lobby are cleared.
     */
    private static void watchLobbies(MinecraftServer server) {
        // Both sides of each open lobby are checked; a missing guest or an offline player is
        // skipped and their SHOWN entry is left as it was.
        for (Queue.Entry entry : QUEUE.lobbies()) {
            for (UUID who : new UUID[]{entry.owner(), entry.guest()}) {
                if (who == null) continue;
                ServerPlayer player = server.m_6846_().m_11259_(who);
                if (player == null) continue;                          // offline
                CombatSnapshot now = CombatSnapshot.of(player);
                CombatSnapshot shown = SHOWN.get(who);
                // Only a material change renews the figure and may clear readiness; a first
                // sighting with no SHOWN entry never does. Readiness is cleared for both sides
                // together and only when at least one side had confirmed, so an unready lobby just
                // gets the renewal.
                if (shown != null && shown.materiallyDiffers(now)) {
                    renewFullPower(player);
                    if (entry.hostReady() || entry.guestReady()) {
                        QUEUE.setReady(entry.owner(), false, null);
                        if (entry.guest() != null) QUEUE.setReady(entry.guest(), false, null);
                        String word = player.m_36316_().getName()
                                + " changed their combat state. Both READY confirmations were cleared.";
                        tell(server, entry.owner(), word);
                        tell(server, entry.guest(), word);
                    }
                    touch();
                }
                // Any change at all is remembered and pushed.
                if (shown == null || !shown.equals(now)) {
                    SHOWN.put(who, now);
                    touch();
                }
            }
        }
    }

    /** The host removes the guest from their lobby. */
    public static Queue.Result kick(ServerPlayer player) {
        // The guest is read before QUEUE.kick so the removed player can still be told and
        // forgotten afterwards; a host with no lobby gives a null guest, which tell and
        // forgetSnapshots ignore.
        Queue.Entry entry = QUEUE.of(player.m_20148_());
        UUID guest = entry == null ? null : entry.guest();
        Queue.Result result = QUEUE.kick(player.m_20148_());
        if (result.ok()) {
            tell(player.m_20194_(), guest, "The host removed you from the lobby.");
            forgetSnapshots(guest);                                    // left the board
        }
        touch();
        return result;
    }

    /** Removes you from your fight or from the line, whatever you were waiting for. */
    public static Queue.Result leave(ServerPlayer player) {
        // A fighter in the running match surrenders instead of leaving the queue; the queue is not
        // touched on that path.
        UUID who = player.m_20148_();
        // Leaving a fight in progress is a surrender.
        if (active != null && active.involves(who)) {
            active.eliminate(player.m_20194_(), active.sideOf(who), "surrendered");
            touch();
            return Queue.Result.yes("You left the fight.");
        }
        // QUEUE.leave hands back the entry the player was part of, or null when they were in none.
        Queue.Entry was = QUEUE.leave(who);
        if (was == null) return Queue.Result.no("You are not waiting for anything.");

        // A host leaving closes the lobby, so both ids leave the caches; a guest leaving keeps the
        // host's lobby and only the guest's own cache entries go.
        if (was.owner().equals(who)) {
            tell(player.m_20194_(), was.guest(), "The host closed the lobby.");
            forgetSnapshots(was.owner(), was.guest());                 // the lobby is gone, forget both sides
        } else {
            tell(player.m_20194_(), was.owner(), player.m_36316_().getName() + " left your lobby.");
            forgetSnapshots(who);
        }
        touch();
        return Queue.Result.yes("You left the line.");
    }

    // ------------------------------------------------------------------
    // The tournament: the bracket's rule made to happen.
    // ------------------------------------------------------------------

    /** The tournament on this server, if any. */
    private static Tournament tournament(MinecraftServer server) {
        // Null when saved data is not available or when no tournament is current; every tournament
        // path starts from this lookup.
        TournamentSavedData data = TournamentSavedData.of(server);
        return data == null ? null : data.current();
    }

    /** Refuses a player bound to the tournament, or anybody while a tournament holds the ring. */
    private static Queue.Result tournamentRefusal(ServerPlayer player) {
        // The bound-entrant refusal takes precedence over the ring-held refusal, so an entrant
        // always sees the withdraw message.
        Queue.Result bound = tournamentBind(player);
        if (bound != null) return bound;
        Tournament t = tournament(player.m_20194_());
        return t != null && t.holdsRing() ? Queue.Result.no("A tournament holds the ring.") : null;
    }

    /** The narrower claim: is this player bound to the tournament. */
    private static Queue.Result tournamentBind(ServerPlayer player) {
        // Entrant check only; it says nothing about whether the tournament holds the ring.
        Tournament t = tournament(player.m_20194_());
        if (t != null && t.binds(player.m_20148_()))
            return Queue.Result.no("You are signed up for the tournament - withdraw first.");
        return null;
    }

    /** Signs you up while the tournament is taking entries. */
    public static Queue.Result tournamentSignup(ServerPlayer player) {
        // Phase is checked first, then the player must be free and must not own or sit in any
        // queue entry. t.signup returns a reason on refusal or null on success, and null maps to a
        // yes.
        Tournament t = tournament(player.m_20194_());
        if (t == null || t.phase() != Tournament.Phase.SIGNUP)
            return Queue.Result.no("No tournament is taking entries.");
        Queue.Result busy = refuseIfBusy(player);
        if (busy != null) return busy;
        if (QUEUE.of(player.m_20148_()) != null)
            return Queue.Result.no("Leave your lobby or the line first.");
        String why = t.signup(player.m_20148_(), player.m_36316_().getName());
        touch();
        return why == null ? Queue.Result.yes("You are in the tournament.") : Queue.Result.no(why);
    }

    /** Steps out - of your tournament fight in play, or off the bracket. */
    public static Queue.Result tournamentWithdraw(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Tournament t = tournament(server);
        if (t == null) return Queue.Result.no("There is no tournament.");
        UUID who = player.m_20148_();

        String why;
        // The in-play path applies only when the running match is a tournament fight involving
        // this player. During ENDING the result is still being written, so withdrawal is refused
        // instead of competing with it.
        if (active != null && active.kind() == Match.Kind.TOURNAMENT_1V1 && active.involves(who)) {
            if (active.phase() == Match.Phase.ENDING)
                return Queue.Result.no("The result is being recorded - try again in a moment.");
            // The bracket records the withdrawal first; only when it accepts is the player's side
            // eliminated, which ends the match through the normal elimination path.
            why = t.withdrawInPlay(who);
            // Withdrawing from a fight in play loses it.
            if (why == null) active.eliminate(server, active.sideOf(who), "withdrew");
        } else {
            // If you had a pairing lined up, take yourself off it so the ticker does not stage it.
            Bracket.Pairing p = t.current();
            // The queued pairing entry is found by the current pairing's key and removed only if
            // this player is one of its sides, so it is not staged with them in it.
            if (p != null && t.bracket() != null) {
                Queue.Entry line = QUEUE.pairingEntry(pairingKey(t, p));
                if (line != null && line.has(who)) QUEUE.remove(line);
            }
            why = t.withdraw(who);
        }
        // During SIGNUP no one is told; afterwards every human entrant hears, with the
        // tournament's note appended.
        if (why == null && t.phase() != Tournament.Phase.SIGNUP)
            tellEntrants(server, t, player.m_36316_().getName() + " withdrew from the tournament. " + t.note());
        touch();
        return why == null ? Queue.Result.yes("You left the tournament.") : Queue.Result.no(why);
    }

    /** Your view of the tournament, or null when there is none. */
    public static TournamentView tournamentView(ServerPlayer player) {
        Tournament t = tournament(player.m_20194_());
        return t == null ? null : t.view(player.m_20148_());
    }

    // ---- Operator toolkit. -------------------------

    /** Opens sign-up with the defaults: eight places, CPU fill on, normal CPU difficulty. */
    public static Word tournamentOpen(ServerPlayer organiser) {
        return tournamentOpen(organiser, 8, true, Difficulty.NORMAL);
    }

    /** Opens sign-up. The organiser stands at the arena; that is where the ring is found. */
    public static Word tournamentOpen(ServerPlayer organiser, int places, boolean cpuFill, Difficulty cpuDifficulty) {
        // Refuses when saved data is missing or a tournament already exists, quoting its phase,
        // then locates the ring around the organiser's position. The new tournament is stored only
        // after configure accepts the settings, so a refused configuration leaves no tournament
        // behind.
        MinecraftServer server = organiser.m_20194_();
        TournamentSavedData data = TournamentSavedData.of(server);
        if (data == null) return Word.no("The world is not ready.");
        if (data.current() != null) return Word.no("A tournament already exists (" + data.current().phase() + ").");
        Ring found = RingLocator.locate(organiser.m_284548_(), organiser.m_20183_());
        if (found == null) return Word.no("Stand at the tournament arena and ask again.");
        Tournament fresh = new Tournament(found);
        String why = fresh.configure(places, cpuFill, cpuDifficulty);
        if (why != null) return Word.no(why);
        data.set(fresh);
        touch();
        return Word.yes("Sign-up is open for " + places + " places. Players enter through the announcer.");
    }

    /** Adjusts the tournament's places, CPU fill and CPU difficulty. */
    public static Word tournamentConfigure(MinecraftServer server, int places, boolean cpuFill, Difficulty cpuDifficulty) {
        // No phase check here; configure decides what it accepts, and only acceptance marks the
        // state dirty.
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        String why = t.configure(places, cpuFill, cpuDifficulty);
        if (why != null) return Word.no(why);
        touch();
        return Word.yes(places + " places, CPU fill " + (cpuFill ? "on" : "off")
                + ", CPU difficulty " + cpuDifficulty.name().toLowerCase(Locale.ROOT) + ".");
    }

    /** An operator lifts a player out of the tournament. */
    public static Word tournamentRemove(MinecraftServer server, UUID player) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // The name is read before removal so the reply can still name the entrant; an unknown id
        // falls back to a generic label.
        Tournament.Entrant e = t.entrantOf(player);
        String name = e == null ? "That player" : e.name();
        String why = t.remove(player);
        if (why != null) return Word.no(why);
        tell(server, player, "The organiser removed you from the tournament.");
        touch();
        return Word.yes(name + " was removed from the tournament.");
    }

    /** Stops sign-up and draws, first filling empty places with CPU fighters when CPU fill is on. */
    public static Word tournamentClose(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // Filling runs only in SIGNUP with CPU fill on and places left; with 8 places and 5
        // entrants it asks for 3 CPU fighters. A failed fill is not announced and close still
        // proceeds with the field as it stands.
        if (t.phase() == Tournament.Phase.SIGNUP && t.cpuFill() && t.entrants().size() < t.places()) {
            Word filled = fillCpu(server, t, t.places() - t.entrants().size());
            if (filled.ok()) tellEntrants(server, t, filled.text());
        }
        // close receives a value obtained from the m_129783_ level and returns a reason when it
        // refuses; only on success are entrants told and the bracket's round count reported.
        String why = t.close(server.m_129783_().m_213780_().m_188505_());
        if (why != null) return Word.no(why);
        tellEntrants(server, t, "The draw is made - " + t.entrants().size() + " entrants, "
                + t.bracket().roundCount() + " rounds. " + t.note());
        touch();
        return Word.yes("The draw is made: " + t.entrants().size() + " entrants, "
                + t.bracket().roundCount() + " rounds.");
    }

    /** Adds CPU fighters during sign-up; a count of zero or less fills the open places. */
    public static Word tournamentFill(MinecraftServer server, int count) {
        Tournament t = tournament(server);
        if (t == null || t.phase() != Tournament.Phase.SIGNUP)
            return Word.no("No tournament is taking entries.");
        // open holds the current entrant count, not the open places. A count of zero or less
        // becomes places minus entrants, so 8 places with 6 entrants adds 2, and a field already
        // full is refused.
        int open = t.entrants().size();
        if (count <= 0) count = t.places() - open;
        if (count <= 0) return Word.no("The field already fills its " + t.places() + " places.");
        Word word = fillCpu(server, t, count);
        if (word.ok()) touch();
        return word;
    }

    /**
     * Seats CPU roster fighters near the median full power of the online player entrants,
     * skipping fighters already seated. This is an approximation.
     */
    private static Word fillCpu(MinecraftServer server, Tournament t, int count) {
        // Only online human entrants contribute to full; offline humans add nothing, and CPU
        // entrants only mark their fighter id as in use.
        List<Long> full = new ArrayList<>();
        java.util.Set<String> inUse = new java.util.HashSet<>();
        for (Tournament.Entrant e : t.entrants()) {
            if (e.cpu()) {
                // Seated CPU fighters are not picked twice and do not move the median.
                inUse.add(e.fighterId());
                continue;
            }
            ServerPlayer p = server.m_6846_().m_11259_(e.player());
            if (p != null) {
                // Full power where it is known, battle power otherwise.
                CombatSnapshot snapshot = snapshotOf(p);
                // snapshotOf computes and caches a figure for any entrant not cached yet.
                full.add(snapshot.hasFullPower() ? snapshot.fullPower() : snapshot.battlePower());
            }
        }
        // The median of the collected figures is passed with the count and the used ids to
        // CpuFill.pick; an empty pick means nobody could be added and is refused before t.fill is
        // tried.
        long median = CpuFill.median(full);
        List<String> picked = CpuFill.pick(median, count, inUse);
        if (picked.isEmpty()) return Word.no("No roster fighter is left to add.");
        // t.fill receives Fighters::nameOf so each new seat gets a display name; a refusal returns
        // its reason and nothing is logged.
        String why = t.fill(picked, Fighters::nameOf);
        if (why != null) return Word.no(why);

        StringBuilder names = new StringBuilder();
        for (String id : picked) {
            // One line per seat: the table battle power, and the health and melee it fights with.
            Budget posture = Budget.original(id, t.cpuDifficulty());
            CysaTor.LOGGER.info("[Arena v2] tournament CPU {}: table BP {} -> HP {} melee {} at {} "
                            + "(entrants' median full power {})",
                    id, BattlePower.of(id),
                    Math.round(posture.health()), Math.round(posture.melee()),
                    t.cpuDifficulty(), median);
            // StringBuilder.isEmpty picks the separator, so the names read as a comma-separated
            // list with no leading comma.
            names.append(names.isEmpty() ? "" : ", ").append(Fighters.nameOf(id));
        }
        return Word.yes("Added " + picked.size() + " CPU fighters near the entrants' median full power "
                + "(an approximation): " + names + ".");
    }

    /** Replays a held pairing, or resumes a paused tournament. */
    public static Word tournamentResume(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // A HELD tournament replays its held pairing; any other phase goes through resume, which
        // decides whether that phase can continue.
        String why = t.phase() == Tournament.Phase.HELD ? t.replayHeld() : t.resume();
        if (why != null) return Word.no(why);
        tellEntrants(server, t, "The tournament continues. " + t.note());
        touch();
        return Word.yes("Resumed.");
    }

    /** Cancels the tournament, aborting its fight in play and clearing its pairings from the line. */
    public static Word tournamentCancel(MinecraftServer server) {
        TournamentSavedData data = TournamentSavedData.of(server);
        Tournament t = data == null ? null : data.current();
        if (t == null) return Word.no("There is no tournament.");
        // A running tournament fight is aborted in the ring's level before the line is cleared;
        // then every queued pairing entry is removed and entrants are told before the tournament
        // is cancelled and cleared from saved data.
        if (active != null && active.kind() == Match.Kind.TOURNAMENT_1V1)
            active.abort(server.m_129880_(active.ring().level()), server, "The tournament was cancelled.");
        // The line goes with it.
        for (Queue.Entry e : QUEUE.pairings()) QUEUE.remove(e);
        tellEntrants(server, t, "The tournament was cancelled.");
        t.cancel();
        data.clearIfDone();
        touch();
        return Word.yes("The tournament is cancelled; the ring is free.");
    }

    /**
     * Always answers yes. Counts entrants whose slot is not out and shows the round one-based, so
     * currentRound 0 of 3 reads round 1 of 3; before the draw there is no bracket and the round is
     * omitted.
     */
    public static Word tournamentStatus(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.yes("No tournament. An operator opens one at the announcer (Organise tournament).");
        int alive = 0;
        for (Tournament.Entrant e : t.entrants()) if (!t.isOut(e.slot())) alive++;
        return Word.yes(t.phase() + ": " + t.entrants().size() + " entrants, " + alive + " still in"
                + (t.bracket() == null ? "" : ", round " + (t.bracket().currentRound() + 1)
                + " of " + t.bracket().roundCount()) + ". " + t.note());
    }

    /** Tells every human entrant. */
    private static void tellEntrants(MinecraftServer server, Tournament t, String what) {
        // CPU entrants have no player to tell and are skipped; offline humans are ignored by tell.
        for (Tournament.Entrant e : t.entrants()) {
            if (e.cpu()) continue;
            tell(server, e.player(), what);
        }
    }

    // ------------------------------------------------------------------
    // The tick: the one loop the whole subsystem runs in.
    // ------------------------------------------------------------------

    /**
     * Stages a tournament pairing from the line, if it is still the current pairing and V1 does
     * not hold the ring. Stale entries are dropped; a missing world pauses the tournament.
     */
    private static void tryStartTournament(MinecraftServer server, Queue.Entry entry) {
        // An entry met while the tournament is gone or not RUNNING is dropped as stale.
        Tournament t = tournament(server);
        if (t == null || t.phase() != Tournament.Phase.RUNNING) {
            QUEUE.remove(entry);
            touch();
            return;
        }
        ServerLevel level = server.m_129880_(t.ring().level());
        // A missing world pauses the tournament with a note instead of failing again on every
        // tick.
        if (level == null) {
            QUEUE.remove(entry);
            t.pause("The arena's world is gone.");
            touch();
            return;
        }
        Bracket.Pairing p = t.current();
        // An entry whose key no longer matches the current pairing, or met when there is no
        // current pairing, belongs to an earlier round or pairing and is dropped.
        if (p == null || !entry.pairingKey().equals(pairingKey(t, p))) {
            QUEUE.remove(entry);
            touch();
            return;
        }
        // The tournament's ring replaces the remembered one when none is remembered or the two
        // differ, so later starts and ringBusy use the tournament arena.
        if (ring == null || !t.ring().same(ring)) ring = t.ring().toRing();
        // Wait while V1 holds the ring.
        if (RingLocator.heldByV1(level, ring)) return;

        // The entry leaves the line before staging, so a failed stage is not retried from this
        // entry; driveTournament queues the pairing again once retryAt has passed.
        QUEUE.remove(entry);
        Match.Staged staged = Match.stage(level, server, ring, Match.Kind.TOURNAMENT_1V1,
                entry.first(), entry.second(), Strength.ORIGINAL, entry.difficulty());
        if (staged.match() == null) {
            CysaTor.LOGGER.warn("[Arena v2] could not stage a tournament pairing: {}", staged.refusal());
            // stagingFailed returns the failure count so far: a count of 3 or more holds the
            // tournament for the organiser, while 1 or 2 only tells entrants and sets a retry time
            // from the level clock.
            int strikes = t.stagingFailed();
            if (strikes >= 3) {
                // Three strikes: hold the tournament for the organiser.
                t.hold("The pairing could not start " + strikes + " times (" + staged.refusal()
                        + ") - the organiser decides.");
                tellEntrants(server, t, t.note());
            } else {
                tellEntrants(server, t, "The pairing could not start: " + staged.refusal());
                t.retryLater(level.m_46467_());
            }
        } else {
            // On success the match becomes active, stagingWorked is told, and the match id is
            // recorded so reportToTournament's result can be tied to this pairing.
            active = staged.match();
            t.stagingWorked();
            // Remember which match this pairing is.
            t.staged(active.id().value().toString());
        }
        touch();
    }

    /** The key a tournament pairing's queue entry carries: tournament, round and pairing index. */
    private static String pairingKey(Tournament t, Bracket.Pairing p) {
        // Tournament id, current round and the pairing's index within that round, joined by
        // slashes: round 2, index 1 gives the id followed by /2/1. The key changes as soon as the
        // round advances, which is how stale entries are recognised.
        return t.id() + "/" + t.bracket().currentRound() + "/"
                + t.bracket().rounds().get(t.bracket().currentRound()).indexOf(p);
    }

    /**
     * Moves the tournament on: clears a finished one, calls the current pairing, settles absent
     * sides once the call has waited long enough, and queues the fight when both sides are present.
     */
    private static void driveTournament(MinecraftServer server) {
        // A DONE tournament (whatever finished it has told its note) is cleared from saved data;
        // nothing else runs that tick.
        TournamentSavedData data = TournamentSavedData.of(server);
        Tournament t = data == null ? null : data.current();
        if (t == null) return;

        if (t.phase() == Tournament.Phase.DONE) {
            data.clearIfDone();
            touch();
            return;
        }
        // Nothing is called unless the tournament is RUNNING and no match of any kind is in the
        // ring.
        if (t.phase() != Tournament.Phase.RUNNING || active != null) return;

        Bracket.Pairing p = t.current();
        if (p == null) return;

        long now = server.m_129783_().m_46467_();
        // Both gates compare the same time value: a rest after the last result and a retry time
        // after a failed staging.
        if (now < t.restUntil() || now < t.retryAt()) return;    // resting, or waiting to retry

        // A pairing already in the line is waiting; do not queue it twice.
        String key = pairingKey(t, p);
        if (QUEUE.pairingEntry(key) != null) return;

        // Sides already out are settled without a fight.
        List<Integer> gone = new ArrayList<>();
        // A slot of -1 is an empty side and is skipped here; sides already out are settled at
        // once, with no call and no wait.
        for (int slot : new int[]{p.a(), p.b()})
            if (slot != -1 && t.isOut(slot)) gone.add(slot);
        if (!gone.isEmpty()) {
            t.settleAbsent(gone);
            tellEntrants(server, t, "A pairing was settled without a fight. " + t.note());
            touch();
            return;
        }

        // Resolve each side. A human who is offline, spectating or in creative is absent.
        boolean fresh = t.calledAt() < 0;
        t.called(now);
        List<Integer> absentSlots = new ArrayList<>();
        Participant[] side = new Participant[2];
        int s = 0;
        for (int slot : new int[]{p.a(), p.b()}) {
            Tournament.Entrant e = t.entrant(slot);
            // A slot with no entrant, including -1, is absent and leaves its place in side empty;
            // an absent human is still placed in side, and any absence stops the enqueue below.
            if (e == null) {
                absentSlots.add(slot);
                continue;
            }
            if (!e.cpu()) {
                ServerPlayer player = server.m_6846_().m_11259_(e.player());
                if (player == null || player.m_5833_() || player.m_7500_())
                    absentSlots.add(slot);
            }
            side[s++] = e.participant();
        }

        if (fresh) tellEntrants(server, t, "Next pairing: " + t.nameOf(p.a()) + " vs " + t.nameOf(p.b()) + ".");

        if (!absentSlots.isEmpty()) {
            // Absent sides are settled once the pairing has been called for 1200 ticks.
            if (now - t.calledAt() >= 1200L) {
                t.settleAbsent(absentSlots);
                tellEntrants(server, t, "A pairing was settled without a fight - somebody did not show up. " + t.note());
                touch();
            }
            return;
        }

        // Reached only with no absences, so both sides are set; the pairing key goes with the
        // entry so pairingEntry can find it and tryStartTournament can check it against the
        // current pairing.
        QUEUE.enqueueTournament(side[0], side[1], key, t.cpuDifficulty(), now);
        touch();
    }

    /** Repairs the arena around the finished match's ring. */
    private static void repairRing(MinecraftServer server, Match done) {
        // Skipped if the world is gone. The ring centre is remembered with ArenaSpawnGuard before
        // the footprint is read for the repair, and the match id labels the repair.
        ServerLevel level = server.m_129880_(done.ring().level());
        if (level == null) return;
        ArenaSpawnGuard.remember(level, done.ring().centre());
        ArenaUpkeep.repair(level, ArenaSpawnGuard.footprint(level), "match " + done.id().value());
    }

    /** A tournament pairing comes home: the bracket hears who won. */
    private static void reportToTournament(MinecraftServer server, Match done) {
        Tournament t = tournament(server);
        if (t != null) {
            // The winning slot is looked up from the winner's identity.
            int slot = done.winner() == null ? -1 : t.slotOf(done.winner().who());
            // The match id string matches the one stored through t.staged, and the current time
            // value goes with it.
            t.report(done.id().value().toString(), slot, done.aborted(), server.m_129783_().m_46467_());
            tellEntrants(server, t, t.note());
            CysaTor.LOGGER.info("[Arena v2] tournament pairing reported: winner slot {}, aborted {}, now {}",
                    slot, done.aborted(), t.phase());
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick at END phase, and only when m_130010_ is true and m_129918_ is
        // false.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_130010_() || server.m_129918_()) return;

        // A vanished world aborts the match with no level; otherwise the match advances one tick.
        if (active != null) {
            ServerLevel level = server.m_129880_(active.ring().level());
            if (level == null) {
                active.abort(null, server, "The arena's world is gone.");
            } else {
                active.tick(level, server);
                // Not on every tick: the fence is swept every fifth tick.
                if (active.phase() != Match.Phase.DONE && level.m_46467_() % 5L == 0L)
                    RingFence.sweep(level, active.ring(), active);
            }
            // Checked after the tick so a match that finished this tick is reported, its ring
            // repaired and the slot freed in the same tick; the report comes before repair and
            // clearing active.
            if (active.phase() == Match.Phase.DONE) {
                if (active.kind() == Match.Kind.TOURNAMENT_1V1) reportToTournament(server, active);
                repairRing(server, active);
                active = null;
                touch();
            }
        }

        // Before the pop, so a pairing queued this tick can be staged the same tick.
        driveTournament(server);

        // The ring is free; give it to the waiting.
        if (active == null) {
            // Only one queue entry is tried per tick; if it waits on V1, is dropped or fails to
            // stage, the next entry waits for a later tick.
            Queue.Entry next = QUEUE.nextStartable();
            if (next != null) tryStart(server, next);
        }

        // m_129921_ modulo 20 means lobbies are watched on one tick in twenty, and not at all when
        // none are open.
        if (server.m_129921_() % LOBBY_WATCH_TICKS == 0 && !QUEUE.lobbies().isEmpty())
            watchLobbies(server);

        // Runs every tick, after the watch, so the caches shrink as soon as a lobby closes.
        pruneSnapshotCaches(QUEUE);

        // At most one broadcast per tick, sent last so it reflects every change made above.
        if (dirty) {
            dirty = false;
            V2Network.broadcast(server);
        }
    }

    private static void tryStart(MinecraftServer server, Queue.Entry entry) {
        // Tournament entries take their own path; the rest need the host online, or the lobby is
        // dropped, both cache entries forgotten and the guest told.
        if (entry.kind() == Match.Kind.TOURNAMENT_1V1) { tryStartTournament(server, entry); return; }
        ServerPlayer host = server.m_6846_().m_11259_(entry.owner());
        if (host == null) {
            QUEUE.remove(entry);                       // the host is gone; the line moves on
            forgetSnapshots(entry.owner(), entry.guest());                     // the guest was on the board too
            tell(server, entry.guest(), "The host is gone; the lobby is closed.");
            touch();
            return;
        }
        ServerLevel level = host.m_284548_();

        // The ring is located around the host whenever none is remembered or it lies in another
        // level than the host's; otherwise the remembered ring is reused wherever the host stands.
        if (ring == null || !ring.level().equals(level.m_46472_()))
            ring = RingLocator.locate(level, host.m_20183_());
        if (ring == null) {
            QUEUE.remove(entry);
            forgetSnapshots(entry.owner(), entry.guest());
            tell(server, entry.owner(), "Stand at the tournament arena and ask again.");
            tell(server, entry.guest(), "The host is not at the arena; the lobby is closed.");
            touch();
            return;
        }

        // While V1 holds the ring the entry stays queued and the same check repeats on later
        // ticks.
        if (RingLocator.heldByV1(level, ring)) return;

        Participant first = new Participant.PlayerParticipant(entry.owner());
        Participant second;
        if (entry.kind() == Match.Kind.PVE_1V1) {
            // A PvE entry fights the roster fighter it names; the second argument is left null.
            second = new Participant.RosterParticipant(entry.fighterId(), null);
        } else {
            ServerPlayer guest = server.m_6846_().m_11259_(entry.guest());
            // A guest who is gone leaves the lobby; the host's lobby stays open.
            if (guest == null) {
                // Only the guest is removed, through QUEUE.leave on their id, so the host's entry
                // stays and can take a new challenger.
                UUID gone = entry.guest();
                QUEUE.leave(gone);
                forgetSnapshots(gone);
                tell(server, entry.owner(), "Your challenger is gone; the lobby is open again.");
                touch();
                return;
            }
            second = new Participant.PlayerParticipant(entry.guest());
        }

        // The entry and both cache entries go before staging, so a failed stage does not put the
        // lobby back; both players are told the refusal.
        QUEUE.remove(entry);
        forgetSnapshots(entry.owner(), entry.guest());
        Match.Staged staged = Match.stage(level, server, ring, entry.kind(),
                first, second, entry.strength(), entry.difficulty());
        if (staged.match() == null) {
            CysaTor.LOGGER.warn("[Arena v2] could not stage {} for {}: {}",
                    entry.kind(), host.m_36316_().getName(), staged.refusal());
            tell(server, entry.owner(), "Could not start: " + staged.refusal());
            tell(server, entry.guest(), "Could not start: " + staged.refusal());
        } else {
            active = staged.match();
        }
        touch();
    }

    // ------------------------------------------------------------------
    // Players coming and going, and the damage rules.
    // ------------------------------------------------------------------

    /** Refuses a player who is in a fight, or in creative or spectator mode. */
    private static Queue.Result refuseIfBusy(ServerPlayer player) {
        // Shared by the entry points that must not change the queue for a player already in the
        // fight or in a mode that cannot fight.
        if (active != null && active.involves(player.m_20148_()))
            return Queue.Result.no("You are in a fight.");
        if (player.m_7500_() || player.m_5833_())
            return Queue.Result.no("Leave creative or spectator mode first.");
        return null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A fighter who logs out is eliminated from the running match; otherwise they leave any
        // queue entry and the other member is told.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();

        if (active != null && active.involves(id)) {
            active.eliminate(player.m_20194_(), active.sideOf(id), "disconnected");
        } else {
            Queue.Entry was = QUEUE.leave(id);
            if (was != null) {
                tell(player.m_20194_(), was.owner().equals(id) ? was.guest() : was.owner(),
                        player.m_36316_().getName() + " disconnected.");
                // A disconnecting host takes the guest's cached figure with them.
                forgetSnapshots(was.owner().equals(id) ? new UUID[]{id, was.guest()} : new UUID[]{id});
            }
        }
        // Dirty is set even when the player was in nothing.
        touch();
    }

    /** Puts back a player whose fight ended while they were away, unless they are in the fight running now. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Return.restore runs only for players not in the running match; it reports whether
        // anything was put back, and only then is the notice sent and logged.
        if (active == null || !active.involves(player.m_20148_())) {
            if (Return.restore(player)) {
                player.m_5661_(Component.m_237115_("notice.cysator.arena.ended_away").m_130940_(ChatFormatting.GRAY),
                        false);
                CysaTor.LOGGER.info("[Arena v2] {} put back after a fight that did not outlive the server.",
                        player.m_36316_().getName());
            }
        }
        touch();
    }

    /** A fight does not outlive the server: it is aborted here, and the tournament pauses. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The match is aborted for shutdown and forgotten, the tournament paused instead of
        // cancelled, and all in-memory state reset; dirty is cleared because no broadcast follows.
        if (active != null) {
            active.abortForShutdown(event.getServer());
            active = null;
        }
        // The bracket rests instead of dying; the organiser resumes it after the restart.
        Tournament t = tournament(event.getServer());
        if (t != null) t.pause("Paused for a restart - the organiser resumes.");
        QUEUE.clear();
        FULL.clear();
        SHOWN.clear();
        ring = null;
        dirty = false;
    }

    /**
     * Nothing crosses the line: damage between somebody inside the fight and somebody outside
     * it is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamageAcrossTheLine(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        // HIGHEST priority so it runs before onDamage. The source's m_7639_ entity is preferred,
        // falling back to m_7640_; no entity or self-damage passes. Damage is cancelled only when
        // exactly one of target and source is inside, so inside on inside and outside on outside
        // both pass.
        if (active == null || active.phase() == Match.Phase.DONE) return;
        Entity hand = event.getSource().m_7639_();
        if (hand == null) hand = event.getSource().m_7640_();
        if (hand == null || hand == event.getEntity()) return;
        if (active.isInside(event.getEntity().m_20148_()) != active.isInside(hand.m_20148_()))
            event.setCanceled(true);
    }

    /**
     * The gate, and the only place a fight can end through a hit. Fighters outside the fight
     * phase take no damage; a blow that would kill a player eliminates them instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        // LOWEST priority, so it sees the amount left after other listeners. Players and bodies
        // not in the match are left alone.
        if (active == null) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            Match.Side side = active.sideOf(player.m_20148_());
            if (side == null) return;                               // not ours to collect

            // Outside the FIGHT phase, or once the side is already eliminated, all damage to a
            // fighter is cancelled.
            boolean fighting = active.phase() == Match.Phase.FIGHT && side.alive();
            if (!fighting) {
                event.setCanceled(true);
                return;
            }

            // A blow the player survives goes through.
            if (event.getAmount() < player.m_21223_() + player.m_6103_()) return;

            // A blow at or above the sum of m_21223_ and m_6103_ is cancelled and the side
            // eliminated as defeated: with 20 and 4, an amount of 24 eliminates while 23.9 goes
            // through.
            event.setCanceled(true);
            active.eliminate(player.m_20194_(), side, "defeated");
            touch();
            return;
        }

        // A roster fighter's body.
        Match.Side fighter = active.sideOfBody(event.getEntity().m_20148_());
        // Entities that are neither a player side nor a match body are ignored; a body outside
        // FIGHT or on a side already out takes nothing.
        if (fighter == null) return;
        if (active.phase() != Match.Phase.FIGHT || !fighter.alive()) {
            event.setCanceled(true);
            return;
        }
        capHitOnFighter(event);
    }

    /** At MATCHED strength a single hit on a fighter's body is capped at a fifth of its max health. */
    private static void capHitOnFighter(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        // Repeats the phase and body checks of its caller; only MATCHED strength applies the cap.
        if (active.strength() != Strength.MATCHED
                || active.phase() != Match.Phase.FIGHT
                || active.sideOfBody(event.getEntity().m_20148_()) == null) return;

        // The cap is 0.2 of m_21233_: with 200, any hit above 40 is lowered to 40, and smaller
        // hits pass unchanged.
        float cap = (float) (event.getEntity().m_21233_() * 0.2);
        if (event.getAmount() > cap) event.setAmount(cap);
    }

    // ------------------------------------------------------------------

    private static void tell(MinecraftServer server, UUID who, String what) {
        // Messages reach online players only, shown in yellow; a null server, a null id or an
        // offline player is ignored.
        if (server == null || who == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(who);
        if (player != null)
            player.m_5661_(Component.m_237113_(what).m_130940_(ChatFormatting.YELLOW), false);
    }
}
