/*
 * Runs one arena fight between two participants on a claimed ring, driven by repeated tick calls.
 * stage validates the players, claims the ring, moves players onto their spots, spawns roster
 * bodies and sets the countdown and timeout times. tick then dispatches on the phase: countdown
 * pins players and releases the fight, fight polls both sides through whyOut and eliminate, and
 * decide turns the recorded deaths into an end. end opens a presentation window, and finish pays
 * out, removes bodies, returns players and frees the ring. abort and abortForShutdown skip the
 * wait, and every step stops once phase is DONE.
 */
package com.cysator.arena.v2;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.UltraNoticeS2CPacket;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * One fight on a ring -
 *
 * <pre>stage -> countdown -> fight -> ending -> done</pre>
 *
 * A match can end three ways:
 *
 * <ul>
 *   <li><b>A body falls</b> - death, leaving the world, or the ring:
 *       that side is out as soon as the check notices.</li>
 *   <li><b>Both fall at once</b> - the verdict reads the state of
 *       <em>both</em> sides and never crowns the one that happened to
 *       be checked first.</li>
 *   <li><b>Nobody falls in time</b> - the fight ends on the clock and
 *       the result is a draw, not a forced winner.</li>
 * </ul>
 */
public final class Match {

    /** Four seconds of "on your marks" before the first hit. */
    public static final long COUNTDOWN_TICKS = 80L;

    /** Ten minutes. */
    public static final long TIMEOUT_TICKS = 20L * 60L * 10L;

    /**
     * Ticks between end and finish, so the result message is shown before bodies vanish and
     * players are sent back.
     */
    public static final long PRESENTATION_TICKS = 80L;

    /**
     * Created with the match and passed to ring.claim, ring.free and Fighters.spawn, so those
     * calls can tell this match's claim and bodies apart.
     */
    private final MatchId id = MatchId.fresh();
    private final Ring ring;
    private final Kind kind;
    private final Side a;
    private final Side b;
    private final Strength strength;
    private final Difficulty difficulty;
    /**
     * Fixed at construction from both participants, then handed to Rules.check on every fight
     * tick.
     */
    private final boolean ringOut;
    /**
     * Training points for a winning player, fixed at staging; it is 0 when no roster fighter is
     * involved, and finish pays nothing then.
     */
    private final int reward;

    /**
     * stage never sets the phase, so a staged match begins its countdown at once.
     */
    private Phase phase = Phase.COUNTDOWN;
    /**
     * Game time when the countdown ends; timeoutAt is derived from it, so a fight that starts at
     * tick 1000 times out at tick 13000.
     */
    private long fightAt;
    private long timeoutAt;
    /**
     * Only meaningful in ENDING; tick calls finish once game time reaches it.
     */
    private long endsAt;
    /**
     * Stays null on a draw, a timeout or an abort; finish reads it to decide the reward.
     */
    private Side winner;
    private String outcome = "";
    private boolean aborted;
    /**
     * Set by eliminate and consumed by decide, so a death is only judged after both sides have
     * been checked.
     */
    private boolean verdictPending;

    /**
     * Private so that matches are only made through stage, which claims the ring and spawns the
     * bodies.
     */
    private Match(Ring ring, Kind kind, Participant first, Participant second,
                  Strength strength, Difficulty difficulty, int reward) {
        this.ring = ring;
        this.kind = kind;
        this.a = new Side(first, ring.spotA());
        this.b = new Side(second, ring.spotB());
        this.strength = strength;
        this.difficulty = difficulty;
        this.ringOut = Rules.ringOutFor(first, second);
        this.reward = reward;
    }

    public MatchId id() {
        return id;
    }

    public Ring ring() {
        return ring;
    }

    public Kind kind() {
        return kind;
    }

    public Phase phase() {
        return phase;
    }

    public Side a() {
        return a;
    }

    public Side b() {
        return b;
    }

    public Strength strength() {
        return strength;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public Side winner() {
        return winner;
    }

    public boolean aborted() {
        return aborted;
    }

    /** The side a fighter's body belongs to, if this match staged it. */
    public Side sideOfBody(UUID entityId) {
        // Matches only roster sides that already carry a spawned entity id; players are found
        // through sideOf instead.
        for (Side s : new Side[]{a, b}) {
            if (s.who instanceof Participant.RosterParticipant r
                    && entityId.equals(r.entityId())) {
                return s;
            }
        }
        return null;
    }

    public boolean involves(UUID player) {
        return a.is(player) || b.is(player);
    }

    /**
     * True for a player on either side and for either spawned fighter body.
     */
    public boolean isInside(UUID entityId) {
        return involves(entityId) || sideOfBody(entityId) != null;
    }

    public Side sideOf(UUID player) {
        return a.is(player) ? a : b.is(player) ? b : null;
    }

    private Side other(Side side) {
        return side == a ? b : a;
    }

    // 1 - staged

    /**
     * Move both fighters onto the ring and arm the clock.
     *
     * <p>The players are checked before the ring is claimed; if a
     * fighter's body cannot be made, the staging is undone.
     *
     * @return the match, or a reason nothing started
     */
    public static Staged stage(ServerLevel level, MinecraftServer server, Ring ring,
                               Kind kind, Participant first, Participant second,
                               Strength strength, Difficulty difficulty) {
        // All players are checked before anything is claimed or moved, so a refusal here leaves no
        // state to undo.
        for (Participant p : new Participant[]{first, second}) {
            if (p instanceof Participant.PlayerParticipant pp) {
                ServerPlayer player = server.m_6846_().m_11259_(pp.playerId());
                if (player == null || !player.m_6084_()) {
                    return new Staged(null, "A fighter is not here.");
                }
                if (player.m_5833_() || player.m_7500_()) {
                    return new Staged(null, player.m_36316_().getName()
                            + " must leave creative or spectator mode first.");
                }
            }
        }

        // The first side that is an online player; with two roster fighters this is null.
        ServerPlayer challenger = playerOf(server, first) != null
                ? playerOf(server, first) : playerOf(server, second);
        String fighterId = null;
        Budget budget = null;
        // Only the first roster fighter found drives the existence check, the logged budget and
        // the reward.
        if (first instanceof Participant.RosterParticipant r) {
            fighterId = r.fighterId();
        } else if (second instanceof Participant.RosterParticipant r) {
            fighterId = r.fighterId();
        }
        if (fighterId != null) {
            if (!Fighters.exists(fighterId)) {
                return new Staged(null, "Unknown fighter: " + fighterId + ".");
            }
            budget = strength == Strength.MATCHED
                    ? Budget.matched(challenger, fighterId, difficulty)
                    : Budget.original(fighterId, difficulty);
        }

        // The reward is computed before the ring is claimed; a refused claim simply drops this
        // match.
        Match match = new Match(ring, kind, first, second, strength, difficulty,
                fighterId == null ? 0 : Fighters.reward(fighterId, kind, strength, difficulty));

        // Nothing has moved yet, so a taken ring needs no undo.
        if (!ring.claim(match.id)) {
            return new Staged(null, "The ring is taken.");
        }

        // Remember where each player came from, then put them on their spot
        // facing the other side.
        for (Side side : new Side[]{match.a, match.b}) {
            ServerPlayer p = playerOf(server, side.who);
            if (p != null) {
                // Called before the move so that Return.restore later returns the player to where
                // they stood before the fight.
                Return.remember(p);
                BlockPos spot = side.spot;
                float toward = Fighters.facing(spot, match.other(side).spot);
                p.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        toward, 0f);
                p.m_20256_(Vec3.f_82478_);
                p.f_19789_ = 0f;
            }
        }

        // Bodies spawn after players are placed; a failed spawn calls undoStaging, which restores
        // the players already moved and removes any body made earlier.
        for (Side side : new Side[]{match.a, match.b}) {
            if (side.who instanceof Participant.RosterParticipant r) {
                float toward = Fighters.facing(side.spot, match.other(side).spot);
                // Each fighter gets its own budget.
                Budget own = strength == Strength.MATCHED
                        ? Budget.matched(challenger, r.fighterId(), difficulty)
                        : Budget.original(r.fighterId(), difficulty);
                Mob body = Fighters.spawn(level, r.fighterId(), own, side.spot,
                        toward, match.id);
                if (body == null) {
                    match.undoStaging(level, server);
                    return new Staged(null, "Could not create "
                            + Fighters.nameOf(r.fighterId()) + ".");
                }
                // The roster record is replaced with one carrying the body's entity id; until then
                // body() returns null and sideOfBody cannot match it.
                side.who = r.spawned(body.m_20148_());
            }
        }

        // Example: staged at tick 1000, the fight starts at 1080 and times out at 13080.
        long now = level.m_46467_();
        match.fightAt = now + COUNTDOWN_TICKS;
        match.timeoutAt = match.fightAt + TIMEOUT_TICKS;

        match.tell(server, Component.m_237113_(match.a.who.name(server) + " vs "
                + match.b.who.name(server) + " - " + strength.label() + ", "
                + difficulty + ".").m_130940_(ChatFormatting.GOLD), false);
        // budget is used here only to log where the first fighter's strength came from.
        CysaTor.LOGGER.info("[Arena v2] match {} staged: {} vs {} ({}, {}, {}, {}, ring-out {}).",
                match.id, match.a.who.name(server), match.b.who.name(server), kind, strength,
                difficulty, budget == null ? "no fighter" : budget.origin(),
                match.ringOut ? "on" : "off");
        return new Staged(match, null);
    }

    /**
     * Reverses a partial staging: players go back, any spawned body is removed, the ring is freed
     * and the match is marked DONE.
     */
    private void undoStaging(ServerLevel level, MinecraftServer server) {
        for (Side side : new Side[]{a, b}) {
            ServerPlayer p = playerOf(server, side.who);
            if (p != null) {
                Return.restore(p);
            }
            // An unspawned roster side has no entity id, so body() returns null and nothing is
            // removed.
            if (level != null && !side.who.isPlayer()) {
                LivingEntity made = side.who.body(level);
                if (made != null) {
                    made.m_146870_();
                }
            }
        }
        ring.free(id);
        phase = Phase.DONE;
    }

    // 2 - the clock

    public void tick(ServerLevel level, MinecraftServer server) {
        if (phase == Phase.DONE) {
            return;
        }
        long now = level.m_46467_();
        // Each phase handler reads the same game time, so one call advances the match by at most
        // one step per phase.
        switch (phase) {
            case COUNTDOWN -> countdown(level, server, now);
            case FIGHT -> fight(level, server, now);
            case ENDING -> {
                if (now >= endsAt) {
                    finish(level, server);
                }
            }
            case DONE -> { }
        }
    }

    private void countdown(ServerLevel level, MinecraftServer server, long now) {
        // A side eliminated from outside during the countdown is judged here, before the fight
        // starts.
        if (verdictPending) {
            decide(level, server);
            return;
        }
        for (Side side : new Side[]{a, b}) {
            ServerPlayer p = playerOf(server, side.who);
            if (p != null) {
                // Hold them on their spot until the fight starts.
                BlockPos spot = side.spot;
                p.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                p.m_20256_(Vec3.f_82478_);
                p.f_19789_ = 0f;
                p.f_19864_ = true;
                // With 80 ticks of countdown this shows 4, 3, 2 and 1 at 80, 60, 40 and 20 ticks
                // left; at 0 the fight starts instead.
                long left = fightAt - now;
                if (left > 0 && left % 20L == 0L) {
                    p.m_5661_(Component.m_237113_(String.valueOf(left / 20L))
                            .m_130940_(ChatFormatting.GOLD), true);
                }
            }
        }
        if (now >= fightAt) {
            phase = Phase.FIGHT;
            for (Side side : new Side[]{a, b}) {
                // Each mob body gets the release call and is handed the other side's body, when
                // that body exists.
                if (side.who.body(level) instanceof Mob mob) {
                    mob.m_21557_(false);
                    LivingEntity foe = other(side).who.body(level);
                    if (foe != null) {
                        mob.m_6710_(foe);
                    }
                }
            }
            tell(server, Component.m_237113_("FIGHT!")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /**
     * Both sides are checked before decide runs, so two bodies that fall in the same tick both
     * count as out and the result is a draw.
     */
    private void fight(ServerLevel level, MinecraftServer server, long now) {
        for (Side side : new Side[]{a, b}) {
            if (side.alive) {
                String out = whyOut(level, server, side);
                if (out != null) {
                    eliminate(server, side, out);
                }
            }
        }
        if (verdictPending) {
            decide(level, server);
        }
        // The phase check skips the timeout when decide has already ended the match in this tick.
        if (phase == Phase.FIGHT && now >= timeoutAt) {
            end(level, server, null, "Time is up - no winner.");
        }
    }

    /**
     * @return the reason this side lost, or null if it still holds
     */
    private String whyOut(ServerLevel level, MinecraftServer server, Side side) {
        // Players fail when offline or down; roster bodies fail when gone or dead; a side that is
        // still standing is then judged by the ring rules.
        LivingEntity body = side.who.body(level);
        if (side.who.isPlayer()) {
            if (body == null) {
                return "disconnected";
            }
            if (!body.m_6084_() || ((ServerPlayer) body).m_5833_()) {
                return "down";
            }
        } else {
            if (body == null) {
                return "vanished";
            }
            if (body.m_21224_()) {
                return "defeated";
            }
        }
        // Returns null or a reason string, like the checks above it.
        return Rules.check(ring, level, body, ringOut);
    }

    // 3 - the verdict

    /**
     * A body fell. This only RECORDS that fact - the verdict is read
     * from both sides afterwards ({@link #decide}), so the order two
     * deaths land in can never crown the wrong fighter.
     */
    public void eliminate(MinecraftServer server, Side side, String reason) {
        // Ignored after the fight has ended and for a side already out, so a repeated death cannot
        // overwrite the first reason or send a second message.
        if ((phase != Phase.COUNTDOWN && phase != Phase.FIGHT) || side == null || !side.alive) {
            return;
        }
        side.alive = false;
        side.out = reason;
        String name = side.who.name(server);
        tell(server, Component.m_237113_(name + " is out: " + reason + ".")
                .m_130940_(ChatFormatting.YELLOW), false);
        // decide runs on the next countdown or the later part of the same fight tick, not here.
        verdictPending = true;
    }

    /**
     * The pure result of "who is still standing": 1 if only {@code aAlive},
     * 2 if only {@code bAlive}, 0 when both or neither stand.
     */
    public static int verdict(boolean aAlive, boolean bAlive) {
        // Example: verdict(true, false) is 1, verdict(false, false) and verdict(true, true) are
        // both 0.
        return aAlive == bAlive ? 0 : (aAlive ? 1 : 2);
    }

    private void decide(ServerLevel level, MinecraftServer server) {
        // Cleared first so that a decide that returns early or finds both alive is not repeated.
        verdictPending = false;
        if (phase != Phase.COUNTDOWN && phase != Phase.FIGHT) {
            return;
        }
        switch (verdict(a.alive, b.alive)) {
            case 1 -> end(level, server, a, a.who.name(server) + " wins!");
            case 2 -> end(level, server, b, b.who.name(server) + " wins!");
            default -> {
                // Result 0 also covers both sides still standing, which must not end the match.
                if (!a.alive && !b.alive) {
                    end(level, server, null, "Both are out - no winner.");
                }
            }
        }
    }

    /**
     * The phase guard makes the first end win: a later timeout, death or abort cannot replace the
     * winner or the message.
     */
    private void end(ServerLevel level, MinecraftServer server, Side won, String message) {
        if (phase == Phase.ENDING || phase == Phase.DONE) {
            return;
        }
        phase = Phase.ENDING;
        winner = won;
        outcome = message;
        // Without a level the presentation runs from tick 0, so the next tick will be past endsAt.
        endsAt = (level == null ? 0L : level.m_46467_()) + PRESENTATION_TICKS;
        if (level != null) {
            for (Side side : new Side[]{a, b}) {
                if (side.who.body(level) instanceof Mob mob) {
                    mob.m_21557_(true);
                    mob.m_6710_(null);
                }
            }
        }
        tell(server, Component.m_237113_(message).m_130940_(ChatFormatting.GOLD), false);
        CysaTor.LOGGER.info("[Arena v2] match {} ended: {}", id, message);
    }

    /** Ends the match at once without naming a winner. */
    public void abort(ServerLevel level, MinecraftServer server, String reason) {
        // end is followed by finish at once, so an abort skips the presentation wait.
        if (phase == Phase.DONE) {
            return;
        }
        aborted = true;
        end(level, server, null, reason);
        finish(level, server);
    }

    // done

    private void finish(ServerLevel level, MinecraftServer server) {
        // Guarded so that finish, called from both tick and abort, does its work only once.
        if (phase == Phase.DONE) {
            return;
        }
        // Only a player who wins a PVE_1V1 match makes progress and earns the reward.
        if (winner != null && kind == Kind.PVE_1V1 && winner.who.isPlayer()) {
            // The champion must still be online to get mission progress and points.
            ServerPlayer champion = playerOf(server, winner.who);
            if (champion != null) {
                Journal.progress(champion, Missions.Trigger.SPARS_WON, 1L);
            }
            if (champion != null && reward > 0) {
                StatsProvider.get(StatsCapability.INSTANCE, champion).ifPresent(data -> {
                    data.getResources().addTrainingPoints(reward, false);
                });
                // Sent after the points are added so the client sees the new totals.
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(champion), champion);
                UltraNoticeS2CPacket.send(champion, "arena_won", 0xFFD35A, 0,
                        Component.m_237115_("notice.cysator.arena.won"),
                        Component.m_237115_("notice.cysator.arena.won.line"), 1, -1f,
                        Component.m_237110_("event.cysator.hud.reward",
                                String.format(Locale.ROOT, "%,d", reward)));
            }
        }

        // Roster bodies are removed and players returned for both sides, whether they won or lost.
        for (Side side : new Side[]{a, b}) {
            if (level != null && !side.who.isPlayer()) {
                LivingEntity body = side.who.body(level);
                if (body != null) {
                    body.m_146870_();
                }
            }
            ServerPlayer p = playerOf(server, side.who);
            if (p != null) {
                Return.restore(p);
            }
        }
        // The ring is freed last, after bodies are gone, and only then is the match marked DONE.
        ring.free(id);
        phase = Phase.DONE;
    }

    /**
     * The server is going down. End the fight with the fighters' bodies
     * gone and the ring released; players are not moved.
     */
    public void abortForShutdown(MinecraftServer server) {
        // Unlike abort, this never calls finish: no reward is paid and Return.restore is not
        // called.
        if (phase == Phase.DONE) {
            return;
        }
        aborted = true;
        // The level is looked up from the ring; with no server or level, bodies are left as they
        // are but the ring is still freed.
        ServerLevel level = server == null ? null : server.m_129880_(ring.level());
        if (level != null) {
            for (Side side : new Side[]{a, b}) {
                if (!side.who.isPlayer()) {
                    LivingEntity body = side.who.body(level);
                    if (body != null) {
                        body.m_146870_();
                    }
                }
            }
        }
        ring.free(id);
        phase = Phase.DONE;
        CysaTor.LOGGER.info("[Arena v2] match {} dropped for shutdown; players keep their way home.", id);
    }

    /**
     * Null for roster participants, a null server, or a player who is not online.
     */
    private static ServerPlayer playerOf(MinecraftServer server, Participant who) {
        return who instanceof Participant.PlayerParticipant pp && server != null
                ? server.m_6846_().m_11259_(pp.playerId()) : null;
    }

    /**
     * Only online players on either side get messages; roster fighters get none.
     */
    private void tell(MinecraftServer server, Component what, boolean overlay) {
        for (Side side : new Side[]{a, b}) {
            ServerPlayer p = playerOf(server, side.who);
            if (p != null) {
                p.m_5661_(what, overlay);
            }
        }
    }

    /**
     * Reasons are shown only for sides that are out, and the outcome only once the match has
     * ended.
     */
    public String describe(MinecraftServer server) {
        return id + " " + kind + " " + phase + ": "
                + a.who.name(server) + (a.alive ? "" : " (out: " + a.out + ")")
                + " vs "
                + b.who.name(server) + (b.alive ? "" : " (out: " + b.out + ")")
                + (outcome.isEmpty() ? "" : " - " + outcome);
    }

    // Value types

    public enum Kind {
        /** A player against a roster fighter. Only this one rewards. */
        PVE_1V1,
        /** Two players. */
        PVP_1V1,
        /** A bracket match. */
        TOURNAMENT_1V1
    }

    /**
     * tick moves COUNTDOWN to FIGHT, end moves either to ENDING, and finish or the abort paths set
     * DONE.
     */
    public enum Phase {
        COUNTDOWN, FIGHT, ENDING, DONE
    }

    /** One side's live state. */
    public static final class Side {

        /** Who fights on this side; replaced once a fighter's body has spawned. */
        private Participant who;

        /**
         * Where this side stands; each side faces the other side's spot.
         */
        private final BlockPos spot;
        /**
         * Set to false only by eliminate, and never set back to true.
         */
        private boolean alive = true;
        /**
         * Empty until eliminate records the reason this side is out.
         */
        private String out = "";

        private Side(Participant who, BlockPos spot) {
            this.who = who;
            this.spot = spot;
        }

        public Participant who() {
            return who;
        }

        public BlockPos spot() {
            return spot;
        }

        public boolean alive() {
            return alive;
        }

        public String out() {
            return out;
        }

        /**
         * Roster sides never match a player id.
         */
        boolean is(UUID player) {
            return who instanceof Participant.PlayerParticipant pp
                    && pp.playerId().equals(player);
        }
    }

    /** The result of {@link #stage}: a match, or a reason there is none. */
    public record Staged(Match match, String refusal) { }
}
