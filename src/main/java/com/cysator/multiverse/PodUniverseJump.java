/*
 * Moves a pod pilot between universes and shortens long autopilot flights, with both driven one
 * step per server tick. A request or operator override checks the player, launches them into space
 * if needed, and queues them in PENDING; the tick loop starts the jump once the pilot is seated in
 * a pod in space, then advances JUMPS until the pilot is placed in the target universe's space in
 * a fresh pod. Separately, every fifth tick the autopilot's private flights are read by
 * reflection, and a long enough flight is entered in FOLDS and later moved most of the way along
 * its route at once. Client packets frame each journey (start, end, cancel), watchers near both
 * ends are told what to draw, and previews only play the visuals. All state is per-player and
 * keyed by UUID, and it is dropped on logout or server stop.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.GalaxySnapshotPacket;
import com.butterjaffa.noeabosses.V095ServerPolicySnapshot;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.divine.Domains;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.AtlasUniversesS2CPacket;
import com.cysator.net.PodFoldResetS2CPacket;
import com.cysator.net.PodJumpS2CPacket;
import com.cysator.net.TravelSeenS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.quest.TravelDestinations;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Jumps a pilot in a space pod from one universe's deep space to another's, and folds long legs of
 * Noea's autopilot into a short warp.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class PodUniverseJump {

    /** Length of a full jump, in ticks. */
    public static final int JUMP = 200;
    /** Length of a jump once the player has seen one. */
    public static final int JUMP_BRIEF = 80;
    /** Length of a jump in the plain wormhole mode. */
    public static final int JUMP_PLAIN = 20;

    /** Length of an autopilot fold, in ticks. */
    public static final int FOLD = 70;

    /** The shortest remaining route that is worth folding. */
    public static final double FOLD_MIN = 900.0;
    /** How far short of the route's end a fold lands. */
    public static final double FOLD_APPROACH = 260.0;
    /** How many ticks a flight must cruise before it may be folded. */
    private static final int FOLD_AFTER = 40;

    /** How long a request may wait for the launch into space. */
    private static final int LAUNCH_WAIT = 1_200;
    /** How long a pilot may sit in deep space without a pod before the request is dropped. */
    private static final int POD_WAIT = 60;
    /** The height at which a jump arrives. */
    private static final double ARRIVAL_Y = 140.0;
    /** The shortest gap between two requests from the same player. */
    private static final long REQUEST_GAP_MS = 400L;
    /** How many ticks before the arrival the watchers near the far end are told of it. */
    private static final int ARRIVAL_LEAD = 14;

    /** A jump in flight. {@code to} is null when no arrival spot could be chosen at the start. */
    private record Jump(long start, int universe, int ticks, Vec3 to) {}
    /** A pilot who asked to jump and is still launching into space. */
    private static final class Pending {
        /**
         * Server tick of the request, measured against LAUNCH_WAIT and the 40-tick early-failure
         * window in onTick.
         */
        final long since;
        final int universe;
        /**
         * Server tick when the pilot was first seen in space without a pod; -1 until then. It
         * starts the POD_WAIT countdown.
         */
        long inSpaceSince = -1L;
        Pending(long since, int universe) { this.since = since; this.universe = universe; }
    }

    /** An autopilot flight being folded. */
    private static final class Fold {
        /**
         * Server tick the fold began. skip and beginFold backdate it by FOLD to make the fold due
         * at once.
         */
        final long start;
        /**
         * The autopilot's own flight object, compared by identity with the live flight each tick
         * to tell whether the same flight is still being flown.
         */
        final Object flight;
        final String name;
        /**
         * The target point; moveAlong overwrites it with the spot actually used after stepping
         * back to clear collisions.
         */
        Vec3 to;
        /**
         * Index of the route leg the target lies on, written into the flight's waypoint once the
         * pod is moved.
         */
        int leg;
        /**
         * Set once the move has been attempted, whether or not it succeeded, so the move is never
         * repeated and an interruption afterwards counts as an arrival.
         */
        boolean moved;
        Fold(long start, Object flight, String name, Vec3 to, int leg) {
            this.start = start;
            this.flight = flight;
            this.name = name;
            this.to = to;
            this.leg = leg;
        }
    }

    /** A departure a client is being shown without anything being executed. {@code kind} separates a
     *  universe jump (0) from a fold (1). */
    private record Preview(long end, int universe, int kind, String name) {}
    /** A finished arrival whose message is still to be sent. */
    private record Arrived(long due, int universe, int worlds) {}

    /**
     * One entry per player in each map at most. busy and the checks in watchAutopilot keep a
     * player from holding a jump, a pending launch and a fold at once, but a preview may sit
     * beside any of them.
     */
    private static final Map<UUID, Jump> JUMPS = new HashMap<>();
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Fold> FOLDS = new HashMap<>();
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    private static final Map<UUID, Arrived> ARRIVED = new HashMap<>();

    /** How many ticks after the arrival its message is sent. */
    private static final int ARRIVED_LINE_AFTER = 56;

    /** The time of each player's last request, to drop requests that come too fast. */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /** Every flight that has already been considered for a fold. */
    private static final Set<Object> FOLDED = Collections.newSetFromMap(new WeakHashMap<>());
    /** The first tick each flight was seen cruising. */
    private static final Map<Object, Long> CRUISING = new WeakHashMap<>();

    private PodUniverseJump() {}

    /**
     * True for the whole span of a jump, from begin until arrival or cancellation. onAttack uses
     * it to cancel attacks on the pilot.
     */
    public static boolean jumping(ServerPlayer player) { return JUMPS.containsKey(player.m_20148_()); }

    public static boolean folding(ServerPlayer player) { return FOLDS.containsKey(player.m_20148_()); }

    /**
     * Duration of the player's current jump in ticks, or 0 when none is running.
     */
    public static int ticksOf(ServerPlayer player) {
        Jump jump = JUMPS.get(player.m_20148_());
        return jump == null ? 0 : jump.ticks();
    }

    /** How long a jump lasts for this player, by their wormhole switch. */
    public static int length(ServerPlayer player) {
        // Switch values map as 3 to 20 ticks, 1 to 200 and 2 to 80. Any other value picks 80 once
        // the player has finished a jump (arrive sets the seen flag) and 200 before that.
        int mode = PlayerSwitches.wormhole(player);
        if (mode == 3) return JUMP_PLAIN;
        if (mode == 1) return JUMP;
        if (mode == 2) return JUMP_BRIEF;
        return PlayerSwitches.wormholeSeen(player) ? JUMP_BRIEF : JUMP;
    }

    /** The share of a mouth's length after which the far end appears. */
    public static float mouthShare(int ticks) {
        // Only the full 200-tick jump uses the larger share. For example, round(200 * 0.385) = 77,
        // round(80 * 0.37) = 30, and a 70-tick fold gives round(25.9) = 26; these rounded values
        // are sent to watchers as the lead.
        return ticks >= 140 ? 0.385F : 0.37F;
    }

    /** Why the option cannot be taken, or {@code null} when it can. */
    public static Component refusal(ServerPlayer player) {
        // Checks run in a fixed order, and only the first failing one is reported: server switch,
        // deep-space policy, the player's space-flight unlock, the optional story requirement, and
        // finally being seated in a space pod.
        if (!SparkingServerConfig.podUniverseJump()) {
            return Component.m_237115_("message.cysator.pod_jump.disabled");
        }
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            return Component.m_237115_("message.cysator.multiverse.space_disabled");
        }
        if (!DeepSpaceTravel.hasUnlockedSpaceFlight(player)) {
            return SpaceAccess.refusal();
        }
        if (SparkingServerConfig.podJumpNeedsUniverse6() && !TravelDestinations.offersMultiverse(player)) {
            return Component.m_237115_("message.cysator.pod_jump.story");
        }
        if (!(player.m_20202_() instanceof SpacePodEntity)) {
            return Component.m_237115_("message.cysator.pod_jump.no_pod");
        }
        return null;
    }

    /** Whether the player is already travelling in some way. */
    private static boolean busy(ServerPlayer player) {
        // Covers this class's own states plus every other travel system the player could be in, so
        // a jump never overlaps another transfer.
        return jumping(player) || folding(player) || PENDING.containsKey(player.m_20148_())
                || AtmosphereTravelService.active(player) || GalaxyNavigationService.active(player)
                || WhisDeparture.departing(player) || BlackHoleRift.falling(player)
                || PodVoyage.voyaging(player);
    }

    /** Send the player their universe, the charted count of each universe, and any refusal. */
    public static void sendInfo(ServerPlayer player) {
        Multiverse multiverse = Multiverse.get(player.f_8924_);
        // Thirteen slots so universe ids 1 to 12 index directly; slot 0 stays 0.
        int[] charted = new int[13];
        for (int id = 1; id <= 12; id++) {
            charted[id] = multiverse.knownCount(id);
        }
        UltraNetwork.toPlayer(player, new AtlasUniversesS2CPacket(MultiverseService.here(player), charted,
                refusal(player)));
    }

    /** Start a jump, launching into space first if the player is not there yet. */
    public static void request(ServerPlayer player, int universe) {
        // Wall-clock milliseconds rather than ticks. The new time is stored before the gap test,
        // so every request, including a dropped one, restarts the 400 ms gap.
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.put(player.m_20148_(), now);
        if (last != null && now - last < REQUEST_GAP_MS) {
            return;
        }
        if (!Multiverse.valid(universe)) {
            return;
        }

        // The refusal chain adds location, busy and same-universe checks on top of refusal(); the
        // first one that fails wins, and later checks are skipped once one is set.
        Component refusal = refusal(player);
        if (refusal == null && !GalaxyNavigationService.mapDimension(player.m_9236_().m_46472_())) {
            refusal = Component.m_237115_("message.cysator.pod_jump.not_here");
        }
        if (refusal == null && busy(player)) {
            refusal = Component.m_237115_("message.cysator.multiverse.underway");
        }

        if (refusal == null && universe == MultiverseService.here(player)) {
            refusal = Component.m_237110_("message.cysator.pod_jump.here", universe);
        }

        if (refusal != null) {
            player.m_5661_(refusal, true);
            // Resend the info so the screen shows the current state.
            sendInfo(player);
            return;
        }

        // Already in deep space, so the jump can start immediately with no PENDING entry.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            begin(player, universe);
            return;
        }

        // Launch into space first; the jump begins once the pilot is there.
        if (!AtmosphereTravelService.leave(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.pod_jump.launch_failed"), true);
            sendInfo(player);
            return;
        }
        // The pending jump is taken up by onTick: it begins once the pilot is in space, out of
        // launch and seated; otherwise it fails after 1,200 ticks, or after 40 ticks if no launch
        // or space arrival is seen.
        PENDING.put(player.m_20148_(), new Pending(player.f_8924_.m_129921_(), universe));
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(3, universe, 0));
        player.m_5661_(Component.m_237110_("message.cysator.pod_jump.launching", universe), false);
    }

    /**
     * Skip to the end of a jump or a fold, or cancel a preview.
     */
    public static boolean skip(ServerPlayer player) {
        // Checks in priority order: a running jump, then a fold, then a preview. Only the first
        // one found is acted on.
        UUID id = player.m_20148_();
        long now = player.f_8924_.m_129921_();

        Jump jump = JUMPS.get(id);
        if (jump != null) {
            // Jumps of 20 ticks or less (the plain mode) are not skippable. For longer ones, start
            // is backdated so that now - start equals ticks, and advance arrives on this very
            // call.
            if (jump.ticks() <= JUMP_PLAIN) {
                // Already short: nothing to skip.
                return false;
            }
            // The backdated start also skips past the tick where watchers at the far end would be
            // told, so that notice is not sent for a skipped jump.
            JUMPS.put(id, new Jump(now - jump.ticks(), jump.universe(), jump.ticks(), jump.to()));
            advance(player, now);
            return true;
        }

        Fold fold = FOLDS.get(id);
        if (fold != null) {
            // A fold already past its full length is about to be closed by the next tick, so there
            // is nothing to skip.
            if (now - fold.start >= FOLD) {
                return false;
            }
            // A backdated copy with gone = 70 satisfies both the move tick (45) and the end tick
            // (70), so advanceFold moves the pod and finishes in one call. The moved flag is
            // carried over so a completed move is not repeated.
            Fold due = new Fold(now - FOLD, fold.flight, fold.name, fold.to, fold.leg);
            due.moved = fold.moved;
            FOLDS.put(id, due);
            advanceFold(player, now);
            return true;
        }

        if (PREVIEWS.containsKey(id)) {
            return cancel(player);
        }
        return false;
    }

    /**
     * An operator's override, skipping the config, story and space-flight checks.
     *
     * @return an operator-facing refusal, or {@code null} once the jump is under way.
     */
    public static Component force(ServerPlayer player, int universe) {
        // Keeps the checks that protect the game state (valid universe, seated in a pod, map
        // dimension, not busy, not the current universe) while skipping the server switch, policy,
        // unlock and story checks that refusal() applies.
        if (!Multiverse.valid(universe)) {
            return Component.m_237115_("message.cysator.pod_jump.not_here");
        }
        if (!(player.m_20202_() instanceof SpacePodEntity)) {
            return Component.m_237115_("message.cysator.pod_jump.no_pod");
        }
        if (!GalaxyNavigationService.mapDimension(player.m_9236_().m_46472_())) {
            return Component.m_237115_("message.cysator.pod_jump.not_here");
        }
        if (busy(player)) {
            return Component.m_237115_("message.cysator.multiverse.underway");
        }
        if (universe == MultiverseService.here(player)) {
            return Component.m_237110_("message.cysator.pod_jump.here", universe);
        }

        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            begin(player, universe);
            return null;
        }
        if (!AtmosphereTravelService.leave(player)) {
            return Component.m_237115_("message.cysator.pod_jump.launch_failed");
        }
        // Same pending path as request, but without the rate limit or chat feedback; the caller
        // shows any returned refusal.
        PENDING.put(player.m_20148_(), new Pending(player.f_8924_.m_129921_(), universe));
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(3, universe, 0));
        return null;
    }

    /** Show the player a jump's mouth without jumping. */
    public static boolean preview(ServerPlayer player, int universe, int mode) {
        // Unlike request, a preview is allowed during a pending launch or other travel; it only
        // refuses while a jump or fold is running here.
        if (jumping(player) || folding(player) || !Multiverse.valid(universe)) {
            return false;
        }
        // Mode 1 forces the full 200 ticks, mode 2 the brief 80, and anything else uses the
        // player's own length().
        int ticks = mode == 1 ? JUMP
                : mode == 2 ? JUMP_BRIEF : length(player);
        // Kind 0 marks a universe jump. onTick sends the closing packet once the server tick
        // reaches end; nothing else changes.
        PREVIEWS.put(player.m_20148_(), new Preview(
                player.f_8924_.m_129921_() + ticks, universe, 0, ""));
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(0, universe, ticks,
                MultiverseService.here(player), 0, ""));
        return true;
    }

    /** Show the player a fold toward a named world without folding. */
    public static boolean previewFold(ServerPlayer player, String world) {
        if (jumping(player) || folding(player)) {
            return false;
        }
        int here = MultiverseService.here(player);
        // A null world is stored and sent as an empty name, so the packet and the closing packet
        // never carry null.
        String name = world == null ? "" : world;
        PREVIEWS.put(player.m_20148_(),
                new Preview(player.f_8924_.m_129921_() + FOLD, here, 1, name));
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(0, here,
                FOLD, here, 1, name));
        return true;
    }

    /** Tell a watcher to draw a pod's scene, in the colours of the watcher's universe. */
    public static void show(ServerPlayer watcher, Entity pod, int phase, Vec3 heading, int lead) {
        // The pod id is sent with -1 in the pilot slot. The tint comes from the watcher's
        // universe, where tellWatchers uses the pilot's.
        UltraNetwork.toPlayer(watcher, new TravelSeenS2CPacket(phase, pod.m_19879_(), -1,
                pod.m_20182_().m_82520_(0.0, pod.m_20206_() * 0.5, 0.0), heading, lead,
                tint(MultiverseService.here(watcher))));
    }

    /** Cancel a jump, a pending launch, a fold or a preview. */
    public static boolean cancel(ServerPlayer player) {
        // All four maps are cleared together, whichever one holds an entry, so a preview running
        // beside a pending launch is also ended.
        UUID id = player.m_20148_();
        Jump jump = JUMPS.remove(id);
        Pending pending = PENDING.remove(id);
        Fold fold = FOLDS.remove(id);
        Preview preview = PREVIEWS.remove(id);
        if (jump == null && pending == null && fold == null && preview == null) {
            return false;
        }
        // The universe in the cancel packet comes from the jump, then the pending launch, then the
        // preview; a fold alone reports 0.
        int universe = jump != null ? jump.universe()
                : pending != null ? pending.universe : preview != null ? preview.universe() : 0;
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(2, universe, 0));
        // Only a jump or fold has shown watchers a mouth, so only those send the closing phase 2
        // to them.
        if ((jump != null || fold != null) && player.m_20202_() != null) {
            tellWatchers(player.m_20202_(), player, 2, Vec3.f_82478_, 0);
        }
        return true;
    }

    /** The universe's colour, packed for the wire, or a pale blue for one with no domain. */
    private static int tint(int universe) {
        Domains.Domain domain = Domains.of(universe);
        // The mask keeps the low 24 bits of the domain colour, dropping the top byte before it
        // goes on the wire.
        return domain == null ? 0x7fd4ff : domain.primary() & 0xffffff;
    }

    /** The pod's horizontal facing. */
    private static Vec3 heading(Entity pod) {
        // Zero pitch and the pod's yaw, so the heading vector lies in the horizontal plane.
        return Vec3.m_82498_(0.0F, pod.m_146908_());
    }

    /** Tell every player tracking the pod. */
    private static void tellWatchers(Entity pod, ServerPlayer pilot, int phase, Vec3 heading, int lead) {
        try {
            // Anchored at the pod's mid-height (position plus half its height), with the tint
            // taken from the pilot's current universe.
            UltraNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> pod),
                    new TravelSeenS2CPacket(phase, pod.m_19879_(), pilot.m_19879_(),
                            pod.m_20182_().m_82520_(0.0, pod.m_20206_() * 0.5, 0.0), heading, lead,
                            tint(MultiverseService.here(pilot))));
        } catch (RuntimeException transport) {
            // Cosmetic only: a failed send must not stop the travel.
        }
    }

    /** Tell every player near the arrival spot that a pod is about to appear there. */
    private static void tellNear(ServerLevel space, ServerPlayer pilot, Vec3 place, Vec3 heading,
            int pod, int lead, int universe) {
        try {
            // Reaches players within 320 blocks of the arrival spot in the pilot's dimension, so
            // watchers already waiting at the far end see the pod coming even before it is tracked
            // there.
            UltraNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                            pilot, place.f_82479_, place.f_82480_, place.f_82481_, 320.0, space.m_46472_())),
                    new TravelSeenS2CPacket(1, pod, pilot.m_19879_(),
                            place, heading, lead, tint(universe)));
        } catch (RuntimeException transport) {
            // Cosmetic only, as above.
        }
    }

    // ----------------------------------------------------------------- the crossing

    private static void begin(ServerPlayer player, int universe) {
        // Picks the length once, so later switch changes do not alter a jump already under way.
        MinecraftServer server = player.f_8924_;
        int ticks = length(player);
        int here = MultiverseService.here(player);
        // Choose the arrival spot now and keep its chunk loaded through the jump.
        Vec3 to = null;
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        Multiverse.Universe target = Multiverse.get(server).universe(universe);
        // When space or the target universe is missing, or the spot cannot be computed, to stays
        // null and arrive computes the spot itself at arrival time.
        if (space != null && target != null) {
            try {
                to = arrival(space, target);
                BlockPos at = BlockPos.m_274446_(to);
                // A ticket on the arrival chunk keeps it loaded while the jump runs, so placing
                // the pilot there later does not wait on loading.
                space.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(at), 2, at);
            } catch (RuntimeException unready) {
                to = null;
            }
        }
        // The start is the current server tick; advance measures progress as now - start against
        // ticks.
        JUMPS.put(player.m_20148_(), new Jump(server.m_129921_(), universe, ticks, to));

        // Plain mode (switch 3) sends phase 3 with no length instead of the mouth packet, so the
        // client draws no timed mouth.
        if (PlayerSwitches.wormhole(player) == 3) {
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(3, universe, 0));
        } else {
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(0, universe, ticks, here, 0, ""));
        }
        if (player.m_20202_() != null) {
            // The lead is the mouth share of the jump, e.g. 77 ticks for a 200-tick jump.
            tellWatchers(player.m_20202_(), player, 0, heading(player.m_20202_()),
                    Math.round(ticks * mouthShare(ticks)));
        }
        CysaTor.LOGGER.info("[PodJump] {} jumps from Universe {} to Universe {} ({} ticks).",
                player.m_36316_().getName(), here, universe, ticks);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // The autopilot scan runs every fifth tick and before the empty-state shortcut, because it
        // is what creates new folds.
        if (now % 5L == 0L) {
            watchAutopilot(server, now);
        }
        // With every map empty there is nothing to advance, so the rest of the tick is skipped.
        if (JUMPS.isEmpty() && PENDING.isEmpty() && FOLDS.isEmpty() && PREVIEWS.isEmpty()
                && ARRIVED.isEmpty()) {
            return;
        }

        // The arrival message, sent a little after the arrival.
        for (UUID id : List.copyOf(ARRIVED.keySet())) {
            Arrived arrived = ARRIVED.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                ARRIVED.remove(id);
                continue;
            }
            if (now >= arrived.due()) {
                ARRIVED.remove(id);
                player.m_5661_(Component.m_237110_("message.cysator.pod_jump.arrived",
                        arrived.universe(), arrived.worlds()), false);
            }
        }

        // End previews that have run their length.
        for (UUID id : List.copyOf(PREVIEWS.keySet())) {
            Preview preview = PREVIEWS.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                PREVIEWS.remove(id);
                continue;
            }
            // The preview's closing packet echoes its kind and name, so the client knows whether a
            // jump or a fold preview ended.
            if (now >= preview.end()) {
                PREVIEWS.remove(id);
                UltraNetwork.toPlayer(player, new PodJumpS2CPacket(1,
                        preview.universe(), 0, 0, preview.kind(), preview.name()));
            }
        }

        // Start the jumps of pilots whose launch has reached space.
        for (UUID id : List.copyOf(PENDING.keySet())) {
            Pending pending = PENDING.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                PENDING.remove(id);
                continue;
            }
            boolean inSpace = player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE);
            boolean launching = AtmosphereTravelService.active(player);

            // Still below space or still launching. The request fails after 1,200 ticks, or after
            // only 40 ticks when the player is neither launching nor in space.
            if (!inSpace || launching) {
                if (now - pending.since > LAUNCH_WAIT
                        || (!launching && !inSpace && now - pending.since > 40L)) {
                    PENDING.remove(id);
                    player.m_5661_(Component.m_237115_("message.cysator.pod_jump.launch_failed"), true);
                }
                continue;
            }

            // In space and out of the launch: a live pilot seated in a space pod begins the jump
            // now, and the JUMPS loop below advances it in the same tick.
            boolean inPod = player.m_6084_() && player.m_20202_() instanceof SpacePodEntity;
            if (inPod) {
                PENDING.remove(id);
                begin(player, pending.universe);
                continue;
            }

            // In space without a pod: wait a moment for one before giving up.
            if (pending.inSpaceSince < 0L) {
                pending.inSpaceSince = now;
            }
            if (!player.m_6084_() || now - pending.inSpaceSince > POD_WAIT) {
                PENDING.remove(id);
                player.m_5661_(Component.m_237115_("message.cysator.pod_jump.no_pod"), true);
            }
        }

        // Jumps are advanced after PENDING so that one begun this tick is also checked against its
        // cancel conditions this tick.
        for (UUID id : List.copyOf(JUMPS.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                JUMPS.remove(id); // they logged out; there is no one left to put anywhere
                continue;
            }
            advance(player, now);
        }

        for (UUID id : List.copyOf(FOLDS.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                FOLDS.remove(id);
                continue;
            }
            advanceFold(player, now);
        }
    }

    /** Carry a jump forward, arriving once its time has run. */
    public static void advance(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        Jump jump = JUMPS.get(id);
        if (jump == null) return;

        // Checked every tick: death, leaving deep space, or not riding a space pod cancels the
        // jump. The client gets phase 2, watchers get phase 2 if the pilot still rides something,
        // and the pilot gets a message.
        if (!player.m_6084_()
                || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                || !(player.m_20202_() instanceof SpacePodEntity pod)) {
            // Dead, out of space or out of the pod: the jump is cancelled.
            JUMPS.remove(id);
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(2, jump.universe(), 0));
            if (player.m_20202_() != null) {
                tellWatchers(player.m_20202_(), player, 2, Vec3.f_82478_, 0);
            }
            player.m_5661_(Component.m_237115_("message.cysator.pod_jump.cancelled"), true);
            return;
        }

        // Hold the pod still during the jump.
        pod.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        // Ticks since start. With a 200-tick jump and a lead of 14, watchers at the arrival spot
        // are told on exactly tick 186. This is an equality test, so it only fires if that tick is
        // actually passed through.
        long gone = now - jump.start();
        // Tell the watchers at the far end shortly before the pod appears there.
        if (gone == jump.ticks() - ARRIVAL_LEAD && jump.to() != null && player.m_9236_() instanceof ServerLevel space) {
            tellNear(space, player, jump.to(), heading(pod), -1, ARRIVAL_LEAD, jump.universe());
        }
        if (gone < jump.ticks()) return;

        // Stays -1 if arrive reports a missing space or universe, or throws. The finally block
        // then sends phase 2 instead of phase 1 and schedules no arrival message.
        int worlds = -1;
        try {
            worlds = arrive(player, pod, jump);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[PodJump] {}'s jump to Universe {} failed.",
                    player.m_36316_().getName(), jump.universe(), failure);
        } finally {
            // Runs even after a failure, so a failed jump never stays in JUMPS to be retried every
            // tick.
            JUMPS.remove(id);
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(worlds >= 0 ? 1 : 2,
                    jump.universe(), 0));
            if (worlds >= 0) {
                // The message follows 56 ticks after arrival, sent by the ARRIVED loop in onTick.
                ARRIVED.put(id, new Arrived(now + ARRIVED_LINE_AFTER, jump.universe(), worlds));
            }
        }
    }

    /** Put the pilot in the other universe's space, in a new pod. Returns the world count, or -1. */
    private static int arrive(ServerPlayer player, SpacePodEntity old, Jump jump) {
        MinecraftServer server = player.f_8924_;
        int universe = jump.universe();
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        Multiverse multiverse = Multiverse.get(server);
        Multiverse.Universe target = multiverse.universe(universe);
        if (space == null || target == null) {
            return -1;
        }
        // Counts the target universe's planets for the arrival message and the log line.
        int worlds = multiverse.planets(server, universe).size();

        // Uses the spot chosen at begin when there is one, so the chunk kept loaded through the
        // jump is where the pilot lands.
        Vec3 at = jump.to() != null ? jump.to() : arrival(space, target);
        // Loads the arrival chunk before anyone is placed there, covering the case where begin
        // could not choose a spot.
        space.m_46745_(BlockPos.m_274446_(at));

        // The new pod keeps the old one's name.
        Component name = old.m_8077_() ? old.m_7770_() : null;
        // The pilot's yaw is kept through the transfer and also given to the new pod.
        float yaw = player.m_146908_();

        // The pilot leaves the old pod and the old pod is removed before the pilot is moved, so no
        // empty pod is left behind in the old universe.
        player.m_8127_();
        old.m_146870_();
        player.m_8999_(space, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        SpacePodEntity pod = new SpacePodEntity((EntityType) MainEntities.SPACE_POD.get(), space);
        pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        if (name != null) pod.m_6593_(name);
        pod.setOpenNave(false);
        // The pilot is seated only if the new pod was actually added to the world.
        if (space.m_7967_(pod)) {
            player.m_7998_(pod, true);
        }

        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        // Marks the player as having seen a jump, so in the default switch mode their later jumps
        // use the brief 80 ticks.
        PlayerSwitches.setWormholeSeen(player, true);
        CysaTor.LOGGER.info("[PodJump] {} arrives in Universe {} at {}, {}, {} ({} charted worlds).",
                player.m_36316_().getName(), universe,
                (int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_, worlds);
        // Never negative on success, so the caller can keep -1 to mean failure.
        return Math.max(0, worlds);
    }

    /**
     * Where a universe receives the arrival: the first spot on rings around its centre that is clear
     * of every body nearby, or a spot above the centre when none is.
     */
    public static Vec3 arrival(ServerLevel space, Multiverse.Universe universe) {
        // The arrival height is fixed at 140 whatever the universe's centre height.
        Vec3 centre = new Vec3(universe.centreX, ARRIVAL_Y, universe.centreZ);
        List<DeepSpaceLandmarksPacket.Entry> bodies =
                DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, centre, 6_000.0);
        // Ring 0 is the centre itself. Rings 1 to 10 each test 8 spots at radius ring * 450, every
        // 45 degrees, rotated by 17 degrees per ring so rings do not line up. For example, ring 2
        // tries 900 blocks out at 34, 79, 124 degrees and so on, and the first clear spot wins.
        for (int ring = 0; ring <= 10; ring++) {
            int spots = ring == 0 ? 1 : 8;
            for (int k = 0; k < spots; k++) {
                double angle = Math.toRadians(k * 45.0 + ring * 17.0);
                Vec3 spot = centre.m_82520_(Math.cos(angle) * ring * 450.0, 0.0,
                        Math.sin(angle) * ring * 450.0);
                if (clear(spot, bodies)) {
                    return spot;
                }
            }
        }
        // When all 81 spots are blocked, the fallback is 180 blocks above the centre, i.e. y =
        // 320.
        return centre.m_82520_(0.0, 180.0, 0.0);
    }

    /** Whether {@code spot} keeps a safe distance from every body. */
    public static boolean clear(Vec3 spot, List<DeepSpaceLandmarksPacket.Entry> bodies) {
        for (DeepSpaceLandmarksPacket.Entry body : bodies) {
            // A black hole (type 1) keeps at least 700 blocks, or its pull radius plus 300 if that
            // is larger. Other bodies keep their radius plus 460 for body kind 4 and plus 180
            // otherwise. For example, a radius-200 body of another kind needs 380 blocks.
            double keep = body.type() == 1
                    // Black holes: stay outside their pull.
                    ? Math.max(700.0, DeepSpaceBlackHoleEntity.pullRadius() + 300.0)
                    // Other bodies: their radius plus a margin, wider for body kind 4.
                    : GalaxyNavigationService.radius(body)
                    + (body.bodyKind() == 4 ? 460.0 : 180.0);
            // Distance is measured from the body's visual centre, and a spot exactly at the keep
            // distance counts as clear.
            if (spot.m_82554_(GalaxyNavigationService.visualCenter(body)) < keep) {
                return false;
            }
        }
        return true;
    }

    // ----------------------------------------------------------------- the fold

    /**
     * Reflective access to the flights of Noea's autopilot, which keeps them private.
     */
    private static final class NoeaFlights {
        /**
         * Set on the first call, before the lookup is tried, so a failed lookup is never retried.
         * A null flights field then disables folding for the rest of the run.
         */
        private static boolean looked;
        private static Field flights, route, waypoint, pod, target;

        private static boolean ready() {
            if (!looked) {
                looked = true;
                try {
                    // Reads the autopilot's static flight map and four fields of its nested Flight
                    // class. All five must resolve, or none are used.
                    Field map = GalaxyNavigationService.class.getDeclaredField("FLIGHTS");
                    map.setAccessible(true);
                    Class<?> flight = Class.forName(GalaxyNavigationService.class.getName() + "$Flight");
                    Field r = flight.getDeclaredField("route");
                    Field w = flight.getDeclaredField("waypoint");
                    Field p = flight.getDeclaredField("pod");
                    Field t = flight.getDeclaredField("target");
                    r.setAccessible(true);
                    w.setAccessible(true);
                    p.setAccessible(true);
                    t.setAccessible(true);
                    flights = map;
                    route = r;
                    waypoint = w;
                    pod = p;
                    target = t;
                } catch (ReflectiveOperationException | RuntimeException changed) {
                    // A renamed field disables the folds and nothing else.
                    CysaTor.LOGGER.warn("[PodJump] Dragon Block Noea's autopilot is not as DMZ Ultra "
                            + "knows it ({}): its flights are not folded.", changed.toString());
                    flights = null;
                }
            }
            return flights != null;
        }

        static Object of(ServerPlayer player) {
            if (!ready()) {
                return null;
            }
            try {
                // The map is keyed by player UUID; null means no flight for this player or the
                // lookup failing.
                return ((Map<?, ?>) flights.get(null)).get(player.m_20148_());
            } catch (ReflectiveOperationException | RuntimeException unread) {
                return null;
            }
        }

        static List<Vec3> route(Object flight) throws ReflectiveOperationException {
            // An unchecked cast: the stored list is assumed to hold Vec3 waypoints.
            return (List<Vec3>) route.get(flight);
        }

        static int waypoint(Object flight) throws ReflectiveOperationException {
            return waypoint.getInt(flight);
        }

        static void waypoint(Object flight, int leg) throws ReflectiveOperationException {
            waypoint.setInt(flight, leg);
        }

        static Object pod(Object flight) throws ReflectiveOperationException {
            return pod.get(flight);
        }

        static String name(Object flight) throws ReflectiveOperationException {
            Object node = target.get(flight);
            // The target's name when it is a named galaxy node, otherwise an empty string, which
            // the logs and packets treat as an unnamed destination.
            return node instanceof GalaxySnapshotPacket.Node known && known.name() != null ? known.name() : "";
        }
    }

    /**
     * The point {@code before} blocks short of the route's end, measured back along the route from
     * {@code from} through the waypoints from {@code first} on, with the index of the leg it lies on;
     * or {@code null} when the route is missing or shorter than {@code min}.
     */
    public static double[] foldTarget(Vec3 from, List<Vec3> route, int first, double before, double min) {
        // Rejects a missing route or a first index outside it, so route.subList below is always
        // valid.
        if (route == null || first < 0 || first >= route.size()) {
            return null;
        }
        // The path runs from the pod's position through the remaining waypoints; total is its
        // length.
        List<Vec3> line = new ArrayList<>();
        line.add(from);
        line.addAll(route.subList(first, route.size()));
        double total = 0.0;
        for (int i = 1; i < line.size(); i++) {
            total += line.get(i).m_82554_(line.get(i - 1));
        }
        // A short route is not worth folding.
        if (total < min) {
            return null;
        }
        // Walks the legs backwards from the end, spending the approach distance leg by leg. For
        // example, from (0,0,0) through (600,0,0) to (1200,0,0) with 260 to spend: the last leg is
        // 600 long, so the point lies 260/600 of the way back along it, at x = 940, on leg index
        // 1.
        double left = before;
        for (int i = line.size() - 1; i >= 1; i--) {
            Vec3 b = line.get(i);
            Vec3 a = line.get(i - 1);
            double span = b.m_82554_(a);
            // The first leg (i == 1) is never skipped, so a path whose legs are all shorter than
            // what is left still returns a point, clamped by share 1.0 to the pod's own position.
            if (span < left && i != 1) {
                left -= span;
                continue;
            }
            // A zero-length leg gives share 0, i.e. its end point, instead of dividing by zero.
            double share = span < 1.0e-6 ? 0.0 : Math.min(1.0, left / span);
            Vec3 at = b.m_165921_(a, share);
            // The fourth element is the route index of the leg's end waypoint: i counts from the
            // prepended start, so first + i - 1 maps back into the route.
            return new double[] {at.f_82479_, at.f_82480_, at.f_82481_, first + i - 1};
        }
        return null;
    }

    /** Whether Noea's autopilot flights can be read. */
    public static boolean autopilotReadable() {
        return NoeaFlights.ready();
    }

    /** Fold every autopilot flight in deep space that has cruised long enough and was not considered yet. */
    private static void watchAutopilot(MinecraftServer server, long now) {
        if (!SparkingServerConfig.podAutopilotFold()) {
            return;
        }
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return;
        }
        // Only players in deep space are scanned, and only those flying by autopilot who are not
        // already jumping, folding, pending, launching, or dead.
        for (ServerPlayer player : space.m_6907_()) {
            try {
                if (!GalaxyNavigationService.active(player) || folding(player)
                        || jumping(player) || PENDING.containsKey(player.m_20148_())
                        || AtmosphereTravelService.active(player) || !player.m_6084_()) {
                    continue;
                }
                Object flight = NoeaFlights.of(player);
                // Each flight is considered once. FOLDED and CRUISING are weak-keyed by the flight
                // object, so their entries leave with the flights.
                if (flight == null || FOLDED.contains(flight)) {
                    continue;
                }
                // Only the pod the autopilot is flying.
                if (!(player.m_20202_() instanceof SpacePodEntity pod) || NoeaFlights.pod(flight) != pod) {
                    continue;
                }
                List<Vec3> route = NoeaFlights.route(flight);
                if (route == null || route.isEmpty()) {
                    continue;
                }
                // The first sighting records the tick and returns null, so it never folds. Later
                // scans fold once 40 ticks have passed; with scans every 5 ticks this happens on
                // the first scan at least 40 ticks after the first sighting.
                Long since = CRUISING.putIfAbsent(flight, now);
                if (since == null || now - since < FOLD_AFTER) {
                    continue;
                }
                double[] target = foldTarget(pod.m_20182_(), route, NoeaFlights.waypoint(flight),
                        FOLD_APPROACH, FOLD_MIN);
                // Marked as considered even when no target is found, so a route too short to fold
                // is not recomputed every scan.
                FOLDED.add(flight);
                if (target == null) {
                    continue;
                }
                beginFold(player, pod, flight, new Vec3(target[0], target[1], target[2]),
                        (int) target[3], now);
            } catch (ReflectiveOperationException | RuntimeException unread) {
                CysaTor.LOGGER.debug("[PodJump] A flight of Noea's autopilot could not be read: {}", unread.toString());
            }
        }
    }

    /**
     * Start folding a flight: load the target chunk and show the mouth, or, in the plain wormhole mode,
     * make the fold due at once.
     */
    private static void beginFold(ServerPlayer player, SpacePodEntity pod, Object flight, Vec3 to,
            int leg, long now) throws ReflectiveOperationException {
        String name = NoeaFlights.name(flight);
        // The fold starts from the current server tick; advanceFold moves the pod at tick 45 and
        // ends it at tick 70.
        FOLDS.put(player.m_20148_(), new Fold(now, flight, name, to, leg));
        ServerLevel space = player.m_284548_();
        BlockPos at = BlockPos.m_274446_(to);
        // Keeps the target chunk loaded until the pod is moved there.
        space.m_7726_().m_8387_(net.minecraft.server.level.TicketType.f_9447_, new ChunkPos(at), 2, at);

        int here = MultiverseService.here(player);
        if (PlayerSwitches.wormhole(player) == 3) {
            // Plain mode (switch 3) replaces the entry with one backdated by FOLD, so the next
            // advanceFold moves the pod and ends the fold together, and the client is sent no
            // mouth packet.
            FOLDS.put(player.m_20148_(), new Fold(now - FOLD, flight, name, to, leg));
        } else {
            UltraNetwork.toPlayer(player,
                    new PodJumpS2CPacket(0, here, FOLD, here, 1, name));
        }
        // Watchers at the departure are shown the mouth in every mode, with a lead of 26 ticks for
        // a 70-tick fold.
        tellWatchers(pod, player, 0, heading(pod),
                Math.round(FOLD * mouthShare(FOLD)));
        CysaTor.LOGGER.info("[PodJump] {}'s autopilot leg to {} is folded: {} blocks of it, to {}, {}, {}.",
                player.m_36316_().getName(), name.isEmpty() ? "its destination" : name,
                (int) pod.m_20182_().m_82554_(to), (int) to.f_82479_, (int) to.f_82480_, (int) to.f_82481_);
    }

    /**
     * The tick of a fold at which the pod is moved.
     */
    public static int foldMoveAt() {
        // Tick 45 of a 70-tick fold. Watchers at the target are told at tick 31, 14 ticks earlier.
        return Math.round(44.8F);
    }

    private static void advanceFold(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        Fold fold = FOLDS.get(id);
        if (fold == null) {
            return;
        }

        // The fold only goes on while the autopilot still flies this same flight.
        boolean flying;
        try {
            // Every condition must hold on every tick. Losing the pod, leaving space, the
            // autopilot stopping or switching to another flight object ends the fold, and so does
            // an exception while reading the flight.
            flying = player.m_6084_()
                    && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                    && player.m_20202_() instanceof SpacePodEntity
                    && GalaxyNavigationService.active(player)
                    && NoeaFlights.of(player) == fold.flight;
        } catch (RuntimeException unread) {
            flying = false;
        }

        long gone = now - fold.start;
        if (!flying) {
            FOLDS.remove(id);
            // After the move, an interrupted fold is reported to the client as finished (phase 1,
            // fold kind). Before the move it is a cancel (phase 2), and the watchers' mouth is
            // closed.
            UltraNetwork.toPlayer(player, fold.moved
                    ? new PodJumpS2CPacket(1, MultiverseService.here(player), 0,
                            0, 1, fold.name)
                    : new PodJumpS2CPacket(2, 0, 0));
            if (!fold.moved && player.m_20202_() != null) {
                tellWatchers(player.m_20202_(), player, 2, Vec3.f_82478_, 0);
            }
            return;
        }

        SpacePodEntity pod = (SpacePodEntity) player.m_20202_();
        ServerLevel space = player.m_284548_();
        // Only the pilot's own state is touched here; unlike a jump, the pod is not held still,
        // because the autopilot goes on flying it during the fold.
        player.f_19789_ = 0.0F;
        // Equality with tick 31, so a backdated fold that jumps past it sends no notice to
        // watchers at the target.
        if (!fold.moved && gone == foldMoveAt() - ARRIVAL_LEAD) {
            tellNear(space, player, fold.to, heading(pod), pod.m_19879_(), ARRIVAL_LEAD,
                    MultiverseService.here(player));
        }
        if (!fold.moved && gone >= foldMoveAt()) {
            // Set before the move, so a failed move is not retried; the fold still runs to its end
            // and the autopilot flies the rest of the route.
            fold.moved = true;
            try {
                moveAlong(player, pod, space, fold);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // The fold is lost; the autopilot goes on flying.
                CysaTor.LOGGER.warn("[PodJump] {}'s pod could not be moved along Noea's route ({}): "
                        + "the autopilot flies the rest.", player.m_36316_().getName(), failure.toString());
            }
        }

        // Closing packet at tick 70, reporting the player's current universe with the fold kind
        // and the destination name.
        if (gone >= FOLD) {
            FOLDS.remove(id);
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(1, MultiverseService.here(player),
                    0, 0, 1, fold.name));
        }
    }

    /**
     * Move the pod and its pilot to the fold's target and set the autopilot's waypoint to the leg
     * the target lies on.
     */
    private static void moveAlong(ServerPlayer player, SpacePodEntity pod, ServerLevel space, Fold fold)
            throws ReflectiveOperationException {
        List<Vec3> route = NoeaFlights.route(fold.flight);
        // The stored leg is clamped into the current route, so a route that shrank since the
        // target was chosen does not index out of range.
        int leg = Math.max(0, Math.min(route.size() - 1, fold.leg));
        Vec3 next = route.get(leg);
        Vec3 to = fold.to;

        // Step back along the route until the pod fits without colliding.
        Vec3 back = to.m_82546_(next);
        back = back.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : back.m_82541_();
        // Up to eight tries, stepping 36 blocks back after each failed test. If all eight fail,
        // the pod ends 288 blocks back at an untested spot.
        for (int attempt = 0; attempt < 8; attempt++) {
            space.m_46745_(BlockPos.m_274446_(to));
            // Tests the pod's bounding box shifted from its current position to the candidate
            // spot, after loading that chunk.
            if (space.m_45756_(pod, pod.m_20191_().m_82383_(to.m_82546_(pod.m_20182_())))) {
                break;
            }
            to = to.m_82549_(back.m_82490_(36.0));
        }

        // Face the pod at the next waypoint.
        Vec3 ahead = next.m_82546_(to);
        if (ahead.m_82556_() > 1.0e-6) {
            // Yaw is the negated atan2 of x over z. For example, a waypoint straight toward +z
            // gives yaw 0, and one toward +x gives -90 degrees.
            pod.m_146922_((float) -Math.toDegrees(Math.atan2(ahead.f_82479_, ahead.f_82481_)));
        }
        float podYaw = pod.m_146908_();
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();

        // The client is sent its reset packet before the pilot is taken out of the pod and moved.
        UltraNetwork.toPlayer(player, new PodFoldResetS2CPacket());
        player.m_8127_();
        try {
            pod.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, podYaw, 0.0F);
            pod.m_20256_(Vec3.f_82478_);
            // Flags the pod so its new position and rotation are pushed out to clients rather than
            // waiting for the next regular update.
            pod.f_19864_ = true;
            player.m_8999_(space, to.f_82479_, to.f_82480_, to.f_82481_, yaw, pitch);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        } finally {
            // Seat the pilot again, whatever happened above.
            if (!player.m_7998_(pod, true)) {
                CysaTor.LOGGER.warn("[PodJump] {} could not be seated in the pod again after the fold.",
                        player.m_36316_().getName());
            }
        }

        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        // The autopilot resumes from the leg the pod now lies on, rather than flying back to
        // waypoints it has skipped.
        NoeaFlights.waypoint(fold.flight, leg);
        // Stores the collision-adjusted spot actually used.
        fold.to = to;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Runs at highest priority and cancels every attack on a pilot who is jumping or folding,
        // so nothing can harm them mid-transfer.
        if (event.getEntity() instanceof ServerPlayer player && (jumping(player) || folding(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears every per-player entry; the tick loops would also drop an offline player's
        // entries, but this happens at once.
        UUID id = event.getEntity().m_20148_();
        JUMPS.remove(id);
        PENDING.remove(id);
        FOLDS.remove(id);
        PREVIEWS.remove(id);
        ARRIVED.remove(id);
        LAST_REQUEST.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all per-player state so nothing carries over into the next server start in the
        // same process. The weak maps keyed by flights are left alone.
        JUMPS.clear();
        PENDING.clear();
        FOLDS.clear();
        PREVIEWS.clear();
        ARRIVED.clear();
        LAST_REQUEST.clear();
    }

}
