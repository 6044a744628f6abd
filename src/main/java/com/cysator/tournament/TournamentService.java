/*
 * Drives each saved tournament through signup, pairing, countdown, fight and closing from the
 * server tick, and shields participants near a ring from deaths and unsanctioned blows. begin
 * picks a team battle or a bracket, then onTick calls step for every tournament each tick. step
 * dispatches on the phase, and nextPairing, countdown, fight, decide, finish and close move a
 * tournament on by setting its phase and a phaseEndsAt deadline that is compared against
 * arena.m_46467_(). All shared state lives in TournamentSavedData and the TournamentState objects
 * it returns; the only static state here is COMPLAINED. The damage and death handlers run at
 * LOWEST priority and read the same state to decide whether to cancel.
 */
package com.cysator.tournament;

import com.cysator.CysaTor;
import com.cysator.arena.ArenaEvent;
import com.cysator.divine.SparkingNetwork;
import com.cysator.journal.Journal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs every open tournament from a single server tick loop, and keeps players at a ring from dying or being hurt
 * outside a sanctioned fight.
 *
 * <p>The live set of tournaments is kept in {@link TournamentSavedData}.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TournamentService {

    /**
     * Private, so the class is only ever used through its static members.
     */
    private TournamentService() {
    }

    /** How long the result stays up before everyone is sent home. */
    private static final long CELEBRATE_TICKS = 8 * 20;

    /** Pause between one pairing and the next. */
    private static final long BREATHE_TICKS = 7 * 20;

    /** Double ring-outs in a row tolerated before the tournament is called off. */
    private static final int DOUBLE_OUT_TRIES = 3;

    /** Tournaments whose level would not load, so each is logged only once. */
    private static final Set<UUID> COMPLAINED = new HashSet<>();

    /** Ticks between sweeps of bystanders off the ring. */
    private static final int SWEEP_EVERY = 5;

    /** Furthest distance from the centre searched for a place to put a bystander. */
    private static final double OFF_THE_RING = 96.0;

    // ------------------------------------------------------------------ starting

    /** Claim a ring for a new tournament. Returns null if the ring is taken or there is no saved data. */
    public static TournamentState open(ServerLevel arena, BlockPos ring, TournamentState.Kind kind) {
        TournamentSavedData data = TournamentSavedData.of(arena);
        if (data == null) {
            return null;
        }
        // One tournament to a ring.
        if (!data.isFree(arena.m_46472_(), ring)) {
            return null;
        }

        // The returned state is what every other public method here takes. It is walked by the
        // tick loop through data.all() until close hands it to data.release.
        return data.claim(arena.m_46472_(), ring, kind);
    }

    public static TournamentParticipant enter(TournamentState s, ServerPlayer player, int team) {
        // nextSlot supplies the slot number before the entrant is added. Formats, pairings and
        // bySlot later refer to this entrant by that slot.
        return s.enter(TournamentParticipant.of(s.nextSlot(), player, team));
    }

    public static void power(TournamentState s, TournamentPower power) {
        s.power(power);
    }

    public static void watching(TournamentState s, TournamentParticipant spectator) {
        // The entry stays on the roster, so announce, board and close still reach this
        // participant.
        spectator.status(TournamentParticipant.Status.SPECTATOR);
        // Every change this class makes to a state is followed by touched().
        s.touched();
    }

    public static void teamName(TournamentState s, int team, String name) {
        s.teamName(team, name);
    }

    /**
     * Creates an entry for a non-player fighter given by an id. name() later looks that id up as
     * an entity type under the "cysator" and "dragonminez" namespaces.
     */
    public static TournamentParticipant enter(TournamentState s, String fighterId, int team) {
        return s.enter(TournamentParticipant.of(s.nextSlot(), fighterId, team));
    }

    /**
     * Build the format from the entrants still in the running and start the first round.
     * Returns false if fewer than two are left.
     */
    public static boolean begin(TournamentState state, ServerLevel arena) {
        // Slots are collected in roster order from entrants for which inTheRunning() holds; shape
        // applies the same filter again.
        List<Integer> slots = new ArrayList<>();
        for (TournamentParticipant p : state.participants()) {
            if (p.inTheRunning()) {
                slots.add(p.slot());
            }
        }
        // With zero or one entrant left, nothing on the state is changed.
        if (slots.size() < 2) {
            return false;
        }

        state.format(shape(state, slots));
        state.round(0);
        // Phase BETWEEN with a deadline of the current tick means the next tick's step goes
        // straight to nextPairing, so the first pairing is staged with no pause.
        state.phase(TournamentState.Phase.BETWEEN);
        state.phaseEndsAt(arena.m_46467_());
        return true;
    }

    /**
     * Pick the format for the entrants as they are: two non-empty teams make a team battle,
     * anything else is a bracket.
     */
    private static TournamentFormat shape(TournamentState state, List<Integer> slots) {
        // Team 0 goes to red and team 1 to blue. These lists go to TeamLineup.of, while a bracket
        // is drawn from the full slots list that begin built.
        List<Integer> red = new ArrayList<>();
        List<Integer> blue = new ArrayList<>();

        for (TournamentParticipant p : state.participants()) {
            if (!p.inTheRunning()) {
                continue;
            }

            // Example: teams 0, 0 and 1 give a two-against-one team battle. Teams 0, 1 and 2 stop
            // at the third entrant and draw a bracket from all three slots.
            if (p.team() == 0) {
                red.add(p.slot());
            } else if (p.team() == 1) {
                blue.add(p.slot());
            } else {
                // Anyone outside the two teams means a bracket.
                return TournamentBracket.draw(slots);
            }
        }

        // When everyone is on one team, for example teams 0, 0 and 0, there is no opposing side,
        // so a bracket is drawn instead.
        if (red.isEmpty() || blue.isEmpty()) {
            return TournamentBracket.draw(slots);
        }

        CysaTor.LOGGER.info("[Tournament] team battle: {} against {}.", red.size(), blue.size());
        return TeamLineup.of(red, blue);
    }

    // ------------------------------------------------------------------ the loop

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // The server tick event is posted at START and at END; acting only on END runs the loop
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // The saved data for every tournament is read from the server's m_129783_() level. Each
        // tournament's own arena is loaded separately below from arenaLevel().
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) {
            return;
        }

        // Tournaments step independently, in the order data.all() gives them. A tournament whose
        // level is missing is skipped, but it stays in the data and keeps its ring.
        for (TournamentState state : data.all()) {
            ServerLevel arena = server.m_129880_(state.arenaLevel());
            if (arena == null) {
                // The level will not load; say so once per tournament.
                if (COMPLAINED.add(state.id())) {
                    CysaTor.LOGGER.error("[Tournament] {} sits in {}, which will not load. It is stuck and holds its ring; /cysator tournament abort clears it.", state.id(), state.arenaLevel().m_135782_());
                }
                continue;
            }
            step(state, arena, data);
        }
    }

    private static void step(TournamentState state, ServerLevel arena, TournamentSavedData data) {
        // Each branch moves a tournament on by at most one phase per tick. The methods it calls
        // set the next phase and phaseEndsAt themselves.
        switch (state.phase()) {
            case SIGNUP -> {
                // A tournament left half assembled when the server stopped gives its ring back.
                if (state.abandonedDuringSetup()) {
                    CysaTor.LOGGER.warn("[Tournament] {} was still being assembled when the server stopped; letting the ring go.", state.arenaKey());
                    abandon(state, arena);
                }
            }
            case BETWEEN -> {
                // Waits until the current tick reaches phaseEndsAt, which begin, restage or decide
                // set.
                if (arena.m_46467_() < state.phaseEndsAt()) {
                    return;
                }
                nextPairing(state, arena, data);
            }
            case COUNTDOWN -> {
                // The sweep runs before the phase work, so the ring is clear when the count ends
                // or a result is judged.
                sweepTheRing(state, arena);
                countdown(state, arena, data);
            }
            case FIGHTING -> {
                sweepTheRing(state, arena);
                fight(state, arena, data);
            }
            case DONE -> {
                // finish sets this deadline CELEBRATE_TICKS ahead. When nextPairing finds no
                // format, it sets the deadline to the current tick, so close runs on the next
                // tick.
                if (arena.m_46467_() >= state.phaseEndsAt()) {
                    close(state, arena, data);
                }
            }
            default -> CysaTor.LOGGER.warn("[Tournament] unhandled phase {}", state.phase());
        }
    }

    /** Clear bystanders off the ring every {@link #SWEEP_EVERY} ticks. */
    private static void sweepTheRing(TournamentState state, ServerLevel arena) {
        // A sweep happens whenever the level's count is a multiple of 5 (ticks 0, 5, 10 and so
        // on), regardless of when the phase began.
        if (arena.m_46467_() % SWEEP_EVERY != 0) {
            return;
        }
        clearTheRing(state, arena);
    }

    /** Move every player on the ring who is not one of the two fighters out of it. */
    private static void clearTheRing(TournamentState state, ServerLevel arena) {
        // Without a ring centre there is no position to judge or push from, so nobody is moved.
        BlockPos ring = state.ringCentre();
        if (ring == null) {
            return;
        }

        double ringRadius = ringRadius(state, arena);
        BoundingBox bounds = TournamentArena.bounds(arena, ring);

        // Every player in the arena level is checked, including spectators and members of other
        // tournaments. Only this tournament's two fighters with FIGHTING status are left in place.
        for (ServerPlayer player : arena.m_6907_()) {
            // A Tenkaichi ring with known bounds is judged by its floor; anything else by distance from the centre.
            boolean inside = state.kind() == TournamentState.Kind.TENKAICHI && bounds != null
                    ? bounds.m_71051_(player.m_20183_()) && TenkaichiRingOutRule.onTheFloor(arena, player.m_20183_(), ring)
                    : player.m_20183_().m_123331_(ring) <= ringRadius * ringRadius;
            // In the distance case, m_123331_ is compared with ringRadius squared. With a radius
            // of 7, a player 6 blocks out (36) is inside and one 8 blocks out (64) is not.
            if (!inside) {
                continue;
            }

            // inTheRing matches only the current left or right fighter with FIGHTING status, so
            // everyone else standing inside is moved.
            TournamentParticipant who = inTheRing(state, player.m_20148_());
            if (who != null) {
                continue;
            }

            // Walk outwards from the centre along the direction the player stands in.
            double dx = player.m_20185_() - (ring.m_123341_() + 0.5);
            double dz = player.m_20189_() - (ring.m_123343_() + 0.5);
            double reach = Math.sqrt(dx * dx + dz * dz);
            // A player almost on the centre has no usable direction, and dividing by a near-zero
            // reach would give huge offsets, so they are pushed along +x instead.
            if (reach < 0.01) {
                dx = 1;
                dz = 0;
                reach = 1;
            }

            BlockPos home = null;
            for (double out = 2.0; out <= OFF_THE_RING; out++) {
                double hx = ring.m_123341_() + 0.5 + dx / reach * out;
                double hz = ring.m_123343_() + 0.5 + dz / reach * out;
                // Each candidate is taken at the ring's height and passed through
                // TournamentArena.standing before it is tested.
                BlockPos stand = TournamentArena.standing(arena, new BlockPos((int) Math.floor(hx), ring.m_123342_(), (int) Math.floor(hz)));

                // The first spot outside the arena bounds or off the ring floor.
                if (bounds != null && !bounds.m_71051_(stand) || !TenkaichiRingOutRule.onTheFloor(arena, stand, ring)) {
                    // The first candidate that qualifies is used, so a bystander lands just past
                    // the edge rather than far out.
                    home = stand;
                    break;
                }
            }
            if (home == null) {
                // When no spot qualifies within OFF_THE_RING, the player stays put and is checked
                // again at the next sweep.
                continue;
            }

            // The player is placed at the middle of the found block, turned toward the ring by
            // TournamentSeats.facing, with pitch 0. Velocity is set to Vec3.f_82478_ and f_19789_
            // is reset, so nothing carries them back in.
            player.m_8999_(arena, home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, TournamentSeats.facing(home, ring), 0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
            player.m_5661_(Component.m_237113_("Stay out of the ring - there is a fight on.").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** One block past the furthest fight spot, or 12 when the ring has none. */
    private static double ringRadius(TournamentState state, ServerLevel arena) {
        // The radius follows the fight spots TournamentArena reports for this ring and kind.
        // Example: spots 5 and 6 blocks from the centre give 7; an empty list leaves out at 0 and
        // gives 12.
        double out = 0;
        for (BlockPos mark : TournamentArena.fightSpots(arena, state.ringCentre(), state.kind())) {
            out = Math.max(out, Math.sqrt(mark.m_123331_(state.ringCentre())));
        }
        return out > 0 ? out + 1 : 12;
    }

    /**
     * Keep both fighters still during the countdown and put them back on their marks if they drift more than two
     * blocks away.
     */
    private static void hold(TournamentState state, ServerLevel arena) {
        // Each fighter is looked up again by id in the server's player list. Non-player fighters
        // and offline players are skipped.
        for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
            if (p == null || !p.isPlayer()) {
                continue;
            }
            ServerPlayer player = arena.m_7654_().m_6846_().m_11259_(p.playerId());
            if (player == null) {
                continue;
            }
            // The third argument tells markOf which side this fighter is on: true means left.
            BlockPos mark = TournamentMatch.markOf(state, arena, p == state.left());
            Vec3 v = player.m_20184_();
            // Horizontal velocity is set to zero. The vertical part is kept only when it is zero
            // or negative, so a fighter can still fall but cannot rise.
            player.m_20334_(0, Math.min(0, v.f_82480_), 0);
            player.f_19789_ = 0;
            player.f_19864_ = true;
            // m_123331_ gives a squared distance, so the limit of 4 means more than two blocks. A
            // fighter moved back onto the mark keeps their own yaw and pitch.
            if (mark != null && player.m_20183_().m_123331_(mark) > 4) {
                player.m_8999_(arena, mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
            }
        }
    }

    // ------------------------------------------------------------------ the state machine

    private static void nextPairing(TournamentState state, ServerLevel arena, TournamentSavedData data) {
        TournamentFormat format = state.format();
        // Without a format nobody can be paired, so the tournament goes straight to DONE with a
        // deadline of now and is closed on the next tick with no champion announcement.
        if (format == null) {
            state.phase(TournamentState.Phase.DONE);
            state.phaseEndsAt(arena.m_46467_());
            return;
        }

        TournamentFormat.Pairing pairing = format.next();

        if (pairing == null) {
            // When advance() returns true, the round number is copied from the format and
            // announced counting from 1. The phase stays BETWEEN with the old, already passed
            // deadline, so nextPairing runs again on the next tick.
            if (format.advance()) {
                state.round(format.currentRound());
                state.touched();
                announce(state, arena, Component.m_237113_("Round " + (state.round() + 1)));
                board(state, arena);
                return;
            }
            // With no pairing and no new round, finish reads the champion from the format.
            finish(state, arena);
            return;
        }

        // pair stores the two slots as the state's left and right. The announcements,
        // TournamentMatch.begin and walkoverTo all read the participants through state.left() and
        // state.right() after this.
        state.pair(pairing.left(), pairing.right());
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        announce(state, arena, Component.m_237113_(name(left) + "   vs   " + name(right)).m_130940_(ChatFormatting.GOLD));
        // Counts the entrants still inTheRunning for the round banner, for example "Round 2  -  4
        // still in".
        int standing = 0;
        for (TournamentParticipant p : state.participants()) {
            if (p.inTheRunning()) {
                standing++;
            }
        }
        announce(state, arena, Component.m_237113_("Round " + (state.round() + 1) + "  -  " + standing + " still in").m_130940_(ChatFormatting.GRAY));

        CysaTor.LOGGER.info("[Tournament] staging slot {} against slot {} at {}", pairing.left(), pairing.right(), state.ringCentre());
        // When staging fails, decide is called with the walkover winner, so the loser goes through
        // the same path as a judged defeat.
        if (!TournamentMatch.begin(state, arena)) {
            // The pairing could not be put in the ring; settle it by walkover.
            int winner = walkoverTo(state, arena, pairing);
            CysaTor.LOGGER.warn("[Tournament] could not stage that pairing; slot {} advances by walkover.", winner);
            decide(state, arena, pairing, winner, data);
            return;
        }
        board(state, arena);
    }

    /**
     * Who wins a pairing that could not be staged: the side that has not given up, otherwise the first side with a
     * body in the level, otherwise the left.
     */
    private static int walkoverTo(TournamentState state, ServerLevel arena, TournamentFormat.Pairing pairing) {
        // Both checks look for ELIMINATED, the status leave sets on a player who quits.
        boolean looseLeft = gaveUp(state.left());
        boolean looseRight = gaveUp(state.right());

        // If exactly one side gave up, the other side advances.
        if (looseLeft != looseRight) {
            return looseLeft ? pairing.right() : pairing.left();
        }

        // If neither side gave up, the first side whose body TournamentMatch finds in the level
        // wins, left before right. If both gave up, this block is skipped and left is awarded.
        if (!looseLeft) {
            if (TournamentMatch.bodyOf(state.left(), arena) != null) {
                return pairing.left();
            }
            if (TournamentMatch.bodyOf(state.right(), arena) != null) {
                return pairing.right();
            }
        }

        // Nobody could be staged; someone has to advance for the draw to go on.
        CysaTor.LOGGER.warn("[Tournament] neither side of a pairing at {} could be put in the ring; awarding it so the draw can go on.", state.arenaKey());
        // Example: with both sides ELIMINATED, or with neither side having a body, the left slot
        // is returned.
        return pairing.left();
    }

    private static boolean gaveUp(TournamentParticipant who) {
        return who != null && who.status() == TournamentParticipant.Status.ELIMINATED;
    }

    /** Hold both fighters on their marks, count down in seconds and ring the bell when the count runs out. */
    private static void countdown(TournamentState state, ServerLevel arena, TournamentSavedData data) {
        // Every countdown tick first checks that the ring still holds the pairing the format
        // names. If not, the ring is cleared and the tournament goes back to BETWEEN.
        TournamentFormat.Pairing pairing = openPairing(state);
        if (!staged(state, pairing)) {
            restage(state, arena);
            return;
        }

        NoFlightRule.hold(state, arena);

        // A missing body on either side ends the count. If only the right is missing, the left
        // wins; if only the left is missing, or both are, the right slot is awarded.
        boolean leftIn = TournamentMatch.bodyOf(state.left(), arena) != null;
        boolean rightIn = TournamentMatch.bodyOf(state.right(), arena) != null;

        if (!leftIn || !rightIn) {
            CysaTor.LOGGER.warn("[Tournament] a fighter vanished during the count (left present: {}, right present: {}); awarding the pairing.", leftIn, rightIn);
            decide(state, arena, pairing, leftIn ? pairing.left() : pairing.right(), data);
            return;
        }

        // hold runs after the presence check, so it only pins fighters who are both known to be in
        // the level.
        hold(state, arena);

        // Show the fighters each whole second left.
        long remaining = state.phaseEndsAt() - arena.m_46467_();
        if (remaining > 0 && remaining % 20 == 0) {
            long seconds = remaining / 20;
            for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
                if (p != null && p.isPlayer()) {
                    ServerPlayer sp = arena.m_7654_().m_6846_().m_11259_(p.playerId());
                    if (sp != null) {
                        sp.m_5661_(Component.m_237113_(String.valueOf(seconds)).m_130940_(seconds <= 3 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
                    }
                }
            }
        }

        // At zero or below the bell rings. Clearing here rather than waiting for the next sweep
        // tick means no bystander is inside when the fight starts.
        if (remaining <= 0) {
            // Last sweep before the bell.
            clearTheRing(state, arena);
            TournamentMatch.ringTheBell(state, arena);
            announce(state, arena, Component.m_237113_("FIGHT!").m_130940_(ChatFormatting.RED));
            CysaTor.LOGGER.info("[Tournament] the bell has gone.");
            board(state, arena);
            return;
        }

        // The same whole-second count also goes to every online participant, spectators included.
        if (remaining % 20 == 0) {
            announce(state, arena, Component.m_237113_(String.valueOf(remaining / 20)).m_130940_(ChatFormatting.GOLD));
        }
    }

    /** The pairing the format is waiting on, or null when there is none. */
    private static TournamentFormat.Pairing openPairing(TournamentState state) {
        // The pairing is read fresh each time, so the ring is always compared against the format
        // as it stands now.
        return state.format() == null ? null : state.format().next();
    }

    /** Whether the fighters in the ring are the ones the open pairing names. */
    private static boolean staged(TournamentState state, TournamentFormat.Pairing pairing) {
        // Both sides must match by slot and in order: a state with slot 7 on the left and 3 on the
        // right does not match a pairing of 3 against 7.
        return pairing != null && state.left() != null && state.right() != null
                && state.left().slot() == pairing.left() && state.right().slot() == pairing.right();
    }

    /** Clear the ring and go back to waiting, so the open pairing is staged again. Nobody wins or loses. */
    private static void restage(TournamentState state, ServerLevel arena) {
        // Nothing is reported to the format, so the pairing is still unreported when nextPairing
        // calls next() again after BREATHE_TICKS.
        TournamentMatch.clear(state.left(), arena);
        TournamentMatch.clear(state.right(), arena);
        state.clearPair();
        state.phase(TournamentState.Phase.BETWEEN);
        state.phaseEndsAt(arena.m_46467_() + BREATHE_TICKS);
    }

    private static void fight(TournamentState state, ServerLevel arena, TournamentSavedData data) {
        TournamentFormat.Pairing pairing = openPairing(state);
        if (!staged(state, pairing)) {
            CysaTor.LOGGER.warn("[Tournament] the ring and the draw disagree at {}; clearing the ring and staging the fight again.", state.arenaKey());
            restage(state, arena);
            return;
        }

        // aimAtEachOther and NoFlightRule.hold run on every fight tick before judge, so the
        // judging sees the fighters after they have been turned and held.
        TournamentMatch.aimAtEachOther(state, arena);
        NoFlightRule.hold(state, arena);

        // Any value other than -2 or -3 is taken as the slot of the loser.
        int result = TournamentMatch.judge(state, arena);

        if (result == -2) {
            // Still going.
            return;
        }

        if (result == -3) {
            // Both out at once: fight it again, unless it keeps happening.
            state.doubleOuts(state.doubleOuts() + 1);

            if (state.doubleOuts() > DOUBLE_OUT_TRIES) {
                CysaTor.LOGGER.error("[Tournament] {} double ring-outs in a row at {} - the marks are outside the ring by its own rule. Calling it.", state.doubleOuts(), state.arenaKey());
                announce(state, arena, Component.m_237113_("This ring cannot hold a fight - the tournament is called off.").m_130940_(ChatFormatting.RED));
                // abort announces the call-off and closes the tournament, which sends everyone
                // home and releases the state.
                abort(state, arena);
                return;
            }

            announce(state, arena, Component.m_237113_("Both out - fight it again!").m_130940_(ChatFormatting.GOLD));
            restage(state, arena);
            return;
        }

        TournamentFormat.Pairing decided = pairing;

        int loser = result;
        // Example: with left 3 and right 7, a judge result of 7 makes 3 the winner. Any result
        // other than the left slot gives the win to the left.
        int winner = loser == decided.left() ? decided.right() : decided.left();
        decide(state, arena, decided, winner, data);
    }

    private static void decide(TournamentState state, ServerLevel arena, TournamentFormat.Pairing pairing, int winner, TournamentSavedData data) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        // The winner is looked up by slot. The loser is whichever of left and right is not that
        // same object.
        TournamentParticipant winnerP = state.bySlot(winner);
        TournamentParticipant loserP = winnerP == left ? right : left;

        // Report to the format first; if it refuses the result, stage the fight again.
        if (state.format() != null && !state.format().report(pairing, winner)) {
            CysaTor.LOGGER.warn("[Tournament] the draw at {} refused a result for slot {}; staging the fight again.", state.arenaKey(), winner);
            restage(state, arena);
            return;
        }

        state.touched();

        // champion() is read after the report, so when this is the final result it already differs
        // from -2, the value meaning no champion yet.
        boolean over = state.format() != null && state.format().champion() != -2;

        if (loserP != null) {
            TournamentMatch.clear(loserP, arena);
            // While the tournament goes on, the loser goes to the stands through
            // TournamentSpectatorService. After the final they are only marked ELIMINATED and stay
            // where clear left them until close sends everyone home.
            if (!over) {
                TournamentSpectatorService.toStands(state, loserP, arena);
            } else {
                // The tournament is decided; the loser is simply out.
                loserP.status(TournamentParticipant.Status.ELIMINATED);
                state.touched();
            }
        }

        if (winnerP != null) {
            // Setting the winner back to WAITING takes them off FIGHTING, so inTheRing and the
            // damage rules stop treating them as a fighter until they are staged again.
            winnerP.status(TournamentParticipant.Status.WAITING);
            TournamentMatch.clear(winnerP, arena);
            announce(state, arena, Component.m_237113_(name(winnerP) + " wins").m_130940_(ChatFormatting.GOLD));
        }

        // A real result ends any run of double ring-outs.
        state.doubleOuts(0);

        state.touched();
        state.clearPair();
        // Every result returns to BETWEEN with a BREATHE_TICKS pause. After the final, the next
        // nextPairing finds no pairing and no new round, and calls finish.
        state.phase(TournamentState.Phase.BETWEEN);
        state.phaseEndsAt(arena.m_46467_() + BREATHE_TICKS);

        CysaTor.LOGGER.info("[Tournament] slot {} took that one.", winner);
        board(state, arena);
    }

    private static void finish(TournamentState state, ServerLevel arena) {
        // -2 means no champion, whether there is no format or the format reports none; the message
        // then names nobody.
        int slot = state.format() == null ? -2 : state.format().champion();
        TournamentParticipant champion = slot == -2 ? null : state.bySlot(slot);

        announce(state, arena, champion == null
                ? Component.m_237113_("The tournament is over.")
                : Component.m_237113_(name(champion) + " is the champion!").m_130940_(ChatFormatting.GOLD));

        state.phase(TournamentState.Phase.DONE);
        // The DONE phase lasts CELEBRATE_TICKS (160 ticks) before step calls close.
        state.phaseEndsAt(arena.m_46467_() + CELEBRATE_TICKS);
        CysaTor.LOGGER.info("[Tournament] over; champion slot {}.", slot);
        board(state, arena);

        // The journal entry goes only to a player champion who is online at this moment.
        if (champion != null && champion.isPlayer()) {
            ServerPlayer player = arena.m_7654_().m_6846_().m_11259_(champion.playerId());
            if (player != null) {
                Journal.tournamentWon(player);
            }
        }
    }

    private static void close(TournamentState state, ServerLevel arena, TournamentSavedData data) {
        // Everybody goes home, fighters and spectators alike.
        for (TournamentParticipant p : state.participants()) {
            TournamentMatch.clear(p, arena);
            sendHome(p, arena);
        }
        // The state goes to data.release before the ArenaEvent notice is sent.
        data.release(state);

        // abandon and abort take a level from their caller. The ring-free event fires only when
        // that level is the tournament's own arena level.
        if (arena.m_46472_().equals(state.arenaLevel())) {
            ArenaEvent.ringFree(arena, state.ringCentre());
        }
    }

    // ------------------------------------------------------------------ leaving, dying, and the rules that keep you safe

    /**
     * Take a player out of the tournament they are entered in. If they were in the ring, the fight is judged at once.
     */
    public static void leave(ServerPlayer player) {
        // The saved data is reached the same way as in onTick, through the server's m_129783_()
        // level.
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) {
            return;
        }

        // Only the first tournament that lists this player is handled; every path past the match
        // below returns.
        for (TournamentState state : data.all()) {
            TournamentParticipant mine = null;
            for (TournamentParticipant p : state.participants()) {
                if (p.isPlayer() && player.m_20148_().equals(p.playerId())) {
                    mine = p;
                    break;
                }
            }
            if (mine == null) {
                continue;
            }

            ServerLevel arena = server.m_129880_(state.arenaLevel());
            // Worked out before any change, from whether this entry is the state's current left or
            // right.
            boolean wasFighting = mine == state.left() || mine == state.right();

            // Kept on the roster, marked out, so pairings that point at this slot still resolve.
            mine.status(TournamentParticipant.Status.ELIMINATED);
            mine.downed(true);
            state.touched();

            // If the arena level is not loaded, the player is marked out but is not sent home, and
            // no fight is judged.
            if (arena == null) {
                return;
            }
            sendHome(mine, arena);

            if (!wasFighting) {
                return;
            }

            // A fighter who leaves during the count makes the bell ring at once, after a final
            // sweep, so that fight() can judge the pairing in this call.
            if (state.phase() == TournamentState.Phase.COUNTDOWN) {
                // Start the fight now so it can be judged.
                clearTheRing(state, arena);
                TournamentMatch.ringTheBell(state, arena);
            }
            // fight is called straight away rather than on the next tick; if the ring and the draw
            // disagree, it restages instead.
            fight(state, arena, data);
            return;
        }
    }

    /** Close a tournament without an announcement; everyone goes home. */
    public static void abandon(TournamentState state, ServerLevel arena) {
        // The saved data is taken from the level passed in. If there is none, nothing happens and
        // the tournament stays open.
        TournamentSavedData data = TournamentSavedData.of(arena);
        if (data != null) {
            close(state, arena, data);
        }
    }

    /** Call a tournament off, tell its participants, and send everyone home. */
    public static void abort(TournamentState state, ServerLevel arena) {
        TournamentSavedData data = TournamentSavedData.of(arena);
        if (data != null) {
            // The message is sent before close sends everyone home.
            announce(state, arena, Component.m_237113_("The tournament was called off.").m_130940_(ChatFormatting.GRAY));
            close(state, arena, data);
        }
    }

    /**
     * A participant does not die at the ring. The death is cancelled and the player left at one health; a fighter in
     * the ring during the fight is counted as downed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side players are handled; any other entity dies as normal.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) {
            return;
        }

        // nearest returns only a tournament that lists the player and whose ring they are within
        // reach of, so a death far from every ring is left alone.
        TournamentState state = nearest(data, player);
        if (state == null) {
            return;
        }

        TournamentParticipant who = inTheEvent(state, player);
        if (who == null) {
            return;
        }

        // The death is cancelled for every participant in reach, spectators included. m_21153_
        // sets health to one, and m_7311_ is called with 0.
        event.setCanceled(true);
        player.m_21153_(1.0f);
        player.m_7311_(0);

        // Only a current fighter with FIGHTING status, during the FIGHTING phase, is downed. A
        // death during the count or in the stands costs nothing.
        if (state.phase() == TournamentState.Phase.FIGHTING && inTheRing(state, player.m_20148_()) != null) {
            who.downed(true);
        }
        state.touched();

        CysaTor.LOGGER.info("[Tournament] {} would have died at the ring during {}; saved{}.",
                player.m_36316_().getName(), state.phase(),
                state.phase() == TournamentState.Phase.FIGHTING ? " and counted out" : " and it counts for nothing");
    }

    /** The tournament with the closest ring among those the player is a participant in, near enough to count. */
    private static TournamentState nearest(TournamentSavedData saved, ServerPlayer player) {
        // Among the tournaments where inTheEvent finds the player, the one with the smallest
        // squared distance to its ring centre wins. Returns null when the player is in reach of
        // none.
        TournamentState best = null;
        double closest = Double.MAX_VALUE;
        for (TournamentState state : saved.all()) {
            if (inTheEvent(state, player) != null) {
                double away = player.m_20183_().m_123331_(state.ringCentre());
                if (away < closest) {
                    closest = away;
                    best = state;
                }
            }
        }
        return best;
    }

    /**
     * Player-on-player damage near a ring is cancelled unless both are the fighters in the ring while the fight is on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void arenaIsSafe(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hurt)) {
            return;
        }
        // Only blows from a player to a different player are judged; mob damage and self-inflicted
        // damage pass through.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer hitter) || hurt == hitter) {
            return;
        }
        MinecraftServer server = hurt.m_20194_();
        if (server == null) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) {
            return;
        }

        // The closest ring that either player is within reach of.
        TournamentState near = null;
        double nearest = Double.MAX_VALUE;
        for (TournamentState s : data.all()) {
            // Only rings in the hurt player's level count; the hitter's level is not compared.
            if (s.ringCentre() == null || !hurt.m_9236_().m_46472_().equals(s.arenaLevel())) {
                continue;
            }
            // near() gives the squared reach, and a ring is kept when either player is inside it.
            // Example: a furthest fight spot 6 blocks out gives a reach of 16, squared 256, so a
            // hitter 15 blocks away is still covered.
            double reach = near(s, hurt.m_284548_());
            double apart = hurt.m_20183_().m_123331_(s.ringCentre());
            double apartT = hitter.m_20183_().m_123331_(s.ringCentre());
            if (apart > reach && apartT > reach) {
                continue;
            }

            // The ring kept is the one closest to whichever of the two players is nearer to it.
            double farther = Math.min(apart, apartT);
            if (farther < nearest) {
                nearest = farther;
                near = s;
            }
        }
        if (near == null) {
            return;
        }

        // The blow is allowed only when the fight is on and both players are this tournament's
        // current fighters with FIGHTING status. A spectator hitting a fighter, or a fighter
        // hitting a spectator, is cancelled.
        boolean sanctioned = near.phase() == TournamentState.Phase.FIGHTING
                && inTheRing(near, hurt.m_20148_()) != null
                && inTheRing(near, hitter.m_20148_()) != null;
        if (!sanctioned) {
            event.setCanceled(true);
            // During the countdown the hitter is told to wait for the bell; in any other phase
            // they get the arena message.
            hitter.m_5661_(Component.m_237113_(near.phase() == TournamentState.Phase.COUNTDOWN
                    ? "Not until the bell." : "Not here - this is the arena.").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * A blow that would kill a fighter in the ring is cancelled. During the fight the fighter is left at one health
     * and counted as downed; at any other time the blow simply counts for nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only killing blows.
        if (event.getAmount() < player.m_21223_() + player.m_6103_()) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) {
            return;
        }

        // The tournament is chosen with nearest, so the player must be entered and within reach of
        // its ring.
        TournamentState state = nearest(data, player);
        if (state == null) {
            return;
        }
        // Only a current fighter with FIGHTING status is covered here; if the blow kills any other
        // participant, onDeath handles it.
        TournamentParticipant who = inTheRing(state, player.m_20148_());
        if (who == null) {
            return;
        }

        // Outside the FIGHTING phase the blow is cancelled, but the fighter is not downed and
        // their health is unchanged.
        if (state.phase() != TournamentState.Phase.FIGHTING) {
            event.setCanceled(true);
            CysaTor.LOGGER.info("[Tournament] a killing blow on {} during {} was cancelled and counts for nothing.",
                    player.m_36316_().getName(), state.phase());
            return;
        }

        // During a fight the blow is cancelled, health is set to one with m_21153_, and the
        // fighter is marked downed.
        event.setCanceled(true);
        player.m_21153_(1.0f);
        who.downed(true);
        state.touched();

        CysaTor.LOGGER.info("[Tournament] {} took the blow that would have killed him; counted out instead.", player.m_36316_().getName());
    }

    /** The player's entry in this tournament, if they are entered and within reach of its ring; otherwise null. */
    private static TournamentParticipant inTheEvent(TournamentState state, ServerPlayer player) {
        // Without a ring centre no distance can be measured, so nobody counts as in the event.
        if (state.ringCentre() == null) {
            return null;
        }
        // The player counts when they are in the tournament's level and within the squared reach
        // from near(). At exactly the reach they still count, because only larger distances are
        // rejected.
        if (player.m_9236_().m_46472_().equals(state.arenaLevel())
                && !(player.m_20183_().m_123331_(state.ringCentre()) > near(state, player.m_284548_()))) {
            for (TournamentParticipant one : state.participants()) {
                if (one.isPlayer() && player.m_20148_().equals(one.playerId())) {
                    return one;
                }
            }
            return null;
        }
        return null;
    }

    /** Squared reach of a ring: twice its furthest fight spot plus four, or 24 when it has none. */
    private static double near(TournamentState state, ServerLevel arena) {
        // Example: a furthest fight spot 6 blocks from the centre gives 6 * 2 + 4 = 16, a squared
        // reach of 256; with no spots the reach is 24, squared 576. This is wider than ringRadius
        // (7 in the same example), so protection extends past the ring itself.
        double reach = 0;
        for (BlockPos mark : TournamentArena.fightSpots(arena, state.ringCentre(), state.kind())) {
            reach = Math.max(reach, Math.sqrt(mark.m_123331_(state.ringCentre())));
        }
        reach = reach > 0 ? reach * 2 + 4 : 24;
        return reach * reach;
    }

    /** Whether these two players are, right now, the two fighters of a running fight, both at its ring. */
    public static boolean facingInTheRing(Player one, Player two) {
        // The answer is false for a null, for the same player passed twice, or when one's level
        // reports m_5776_ as true.
        if (one != null && two != null && one != two && !one.m_9236_().m_5776_()) {
            MinecraftServer server = one.m_20194_();
            if (server == null) {
                return false;
            }
            TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
            if (saved == null) {
                return false;
            }
            for (TournamentState state : saved.all()) {
                if (state.phase() == TournamentState.Phase.FIGHTING && state.ringCentre() != null) {
                    TournamentParticipant left = state.left();
                    TournamentParticipant right = state.right();
                    if (left != null && right != null) {
                        // The pair matches in either order, so one and two can be left then right
                        // or right then left.
                        boolean pairing = names(left, one) && names(right, two) || names(left, two) && names(right, one);
                        if (pairing && inTheRing(state, one.m_20148_()) != null
                                && inTheRing(state, two.m_20148_()) != null) {
                            // Both players must be in the arena level itself, compared by
                            // identity, and within the squared reach from near().
                            ServerLevel arena = server.m_129880_(state.arenaLevel());
                            if (arena != null && one.m_9236_() == arena && two.m_9236_() == arena) {
                                double reach = near(state, arena);
                                if (!(one.m_20183_().m_123331_(state.ringCentre()) > reach)
                                        && !(two.m_20183_().m_123331_(state.ringCentre()) > reach)
                                        && TournamentMatch.bodyOf(left, arena) == (names(left, one) ? one : two)
                                        && TournamentMatch.bodyOf(right, arena) == (names(right, one) ? one : two)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    private static boolean names(TournamentParticipant who, Player player) {
        // A non-player fighter never matches a player.
        return who != null && who.isPlayer() && player.m_20148_().equals(who.playerId());
    }

    /** The fighter in the ring with this player id whose status is FIGHTING, or null. */
    private static TournamentParticipant inTheRing(TournamentState state, UUID player) {
        for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
            // The status test matters: a fighter set back to WAITING by decide does not count as
            // in the ring, and neither does a spectator.
            if (p != null && p.isPlayer() && player.equals(p.playerId()) && p.status() == TournamentParticipant.Status.FIGHTING) {
                return p;
            }
        }
        return null;
    }

    /** Release a player participant from the stands and put them back where they came from. */
    private static void sendHome(TournamentParticipant who, ServerLevel level) {
        if (who.isPlayer()) {
            // The player is looked up by id and may be null when offline. release and forget are
            // called either way; only the move home needs an online player.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
            TournamentSpectatorService.release(who, player, level);
            WayBack.forget(player);
            // The move home needs a saved return level and position and a loaded level; otherwise
            // the player stays where they are.
            if (who.returnLevel() != null && who.returnTo() != null && player != null) {
                ServerLevel home = level.m_7654_().m_129880_(who.returnLevel());
                if (home != null) {
                    player.m_8999_(home, who.returnTo().f_82479_, who.returnTo().f_82480_, who.returnTo().f_82481_,
                            who.returnYaw(), who.returnPitch());
                }
            }
        }
    }

    /** Display name of a participant: the player's name, or the fighter entity's name. */
    private static String name(TournamentParticipant who) {
        if (!who.isPlayer()) {
            // The id is tried as an entity type under "cysator" first and then "dragonminez"; the
            // first registered type supplies the name.
            for (String namespace : new String[]{"cysator", "dragonminez"}) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath(namespace,
                        who.fighterId()));
                if (type != null) {
                    return type.m_20676_().getString();
                }
            }
            // If neither namespace has a registered type, the raw fighter id is shown.
            return who.fighterId();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A player participant who is offline, or any lookup made with no server, is shown as "a
        // fighter".
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(who.playerId());
        return player == null ? "a fighter" : player.m_36316_().getName();
    }

    /** Send the tournament board to every online player participant. */
    private static void board(TournamentState state, ServerLevel level) {
        // Offline participants are skipped, and a board only reaches them through a later call
        // made after they are back online.
        for (TournamentParticipant one : state.participants()) {
            if (one.isPlayer()) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(one.playerId());
                if (player != null) {
                    SparkingNetwork.sendTournamentBoard(player, state);
                }
            }
        }
    }

    /** Show a message above the hotbar of every online player participant. */
    private static void announce(TournamentState state, ServerLevel level, Component what) {
        // Each online player participant gets the message, spectators included; non-player
        // fighters and offline players are skipped.
        for (TournamentParticipant one : state.participants()) {
            if (one.isPlayer()) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(one.playerId());
                if (player != null) {
                    player.m_5661_(what, true);
                }
            }
        }
    }
}
