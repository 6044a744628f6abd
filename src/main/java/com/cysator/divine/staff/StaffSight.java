/*
 * Runs a timed remote view of another player. begin checks the target, the cooldown and the ki,
 * stores a Session keyed by the watcher in SESSIONS, and sends a first frame. StaffTicker calls
 * tick on every server tick. Every EVERY ticks, tick either closes a session with an ended packet
 * or calls send again. send builds one StaffSightView from the target's position, health and ki,
 * an optional ground grid from read, and the marks list, then sends it to the watcher. Each
 * Session remembers where and when its grid was last read, so send re-reads it only once it is
 * stale.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffSightView;
import com.cysator.net.UltraNetwork;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;

/**
 * <b>Staff of Parallel Sight</b>: the wielder watches the surroundings of another player for a
 * limited time.
 *
 * <p>Each relay carries the target's position, health and ki, a grid of column heights and map
 * colours around the target's feet, and marks for the living things nearby. The grid is read from
 * the server's loaded chunks and only re-read when the target has moved or it has grown old.
 *
 * <p>Costs and cooldown live in {@link AngelStaff.Function#INSIGHT}.
 */
public final class StaffSight {

    /** How long a session lasts, in seconds. */
    public static final int SECONDS = 20;

    /** The ground grid is {@code SIDE*SIDE} cells. */
    public static final int SIDE = 33;

    /**
     * HALF is 16, so offsets run from -16 to 16 and the grid has 33 cells a side, with the
     * target's column at the centre.
     */
    private static final int HALF = SIDE / 2;

    /** Relay interval, in ticks. */
    private static final int EVERY = 10;

    /** How far up the heightmap climbs above the target for a roof. */
    private static final int UP = 12;
    /** How far down it looks for ground below the target. */
    private static final int DOWN = 20;

    /** One open view: whom it follows, until when, and where its grid was last read. */
    private static final class Session {
        /** The UUID of the one being watched. */
        final UUID target;
        /**
         * The server tick at which the view closes: the start tick plus SECONDS * 20, so 400 ticks
         * after it opens.
         */
        final long until;
        /**
         * Set when the target is not a player: the session follows the live entity. Null for a
         * player, who is looked up by UUID on each relay and must still pass {@link #refusal}.
         */
        LivingEntity shown;

        /**
         * The ground is sampled around one spot and reused until the target moves three blocks
         * on any axis or the sample is two seconds old.
         */
        int gridX;
        int gridY;
        int gridZ;
        /**
         * Long.MIN_VALUE marks a session whose grid has never been read, which forces the first
         * send to read it.
         */
        long gridAt = Long.MIN_VALUE;

        Session(UUID target, long until) {
            this.target = target;
            this.until = until;
        }
    }

    /** Open views by watcher. Casting again replaces the watcher's view. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private StaffSight() {
    }

    /**
     * Who may be seen, and the single reason they may not.
     *
     * @return the refusal, or {@code null} if the target may be seen
     */
    public static Component refusal(final ServerPlayer watcher, final ServerPlayer target) {
        // A name that matched no online player arrives here as null; it and the second check share
        // the nobody message.
        if (target == null || target.m_9232_()) {
            return Component.m_237115_("message.cysator.angel_staff.sight_nobody");
        }
        // Compared by reference: a watcher who names themselves is refused before any party or
        // config check.
        if (target == watcher) {
            return Component.m_237115_("message.cysator.angel_staff.sight_self");
        }
        if (!target.m_6084_() || target.m_5833_()) {
            // A dead or spectating player shows nothing.
            return Component.m_237110_("message.cysator.angel_staff.sight_dark",
                    target.m_36316_().getName());
        }
        // Party members pass once they are present, alive and not spectating; for anyone else the
        // result depends on the server check and the config together.
        if (!StaffRules.sameParty(watcher, target)) {
            // Outside the party only where the server and the config allow watching strangers.
            if (!watcher.f_8924_.m_129799_() && SparkingServerConfig.staffWatchStrangers()) {
                return null;
            }
            return Component.m_237115_("message.cysator.angel_staff.sight_party_only");
        }
        return null;
    }

    /** Whether {@code watcher} has a view open at this moment. */
    public static boolean watching(final ServerPlayer watcher) {
        // True from begin or beginForTest until tick, end or forget removes the entry.
        return SESSIONS.containsKey(watcher.m_20148_());
    }

    /**
     * Open a view of the named player. Refusals, the cooldown and the ki cost are checked before
     * anything is shown, so a refusal has cost nothing.
     *
     * @param watcher the wielder
     * @param name    whoever is to be seen, exactly as written
     */
    public static Outcome begin(final ServerPlayer watcher, final String name) {
        // A null name becomes the empty string, so the lookup never receives null; no match gives
        // a null target, which refusal turns into the nobody message.
        final ServerPlayer target = watcher.f_8924_.m_6846_().m_11255_(name == null ? "" : name);
        final Component refusal = refusal(watcher, target);
        if (refusal != null) {
            return Outcome.refused(refusal);
        }
        // The order is refusal, then cooldown, then payment, and the cooldown starts only after
        // payment succeeds, so a failed check neither charges ki nor starts the cooldown.
        final int wait = StaffRules.cooldownLeft(watcher, AngelStaff.Function.INSIGHT.cooldownKey());
        if (wait > 0) {
            return Outcome.refused(StaffRules.waiting(wait));
        }
        if (!StaffRules.pay(watcher, AngelStaff.Function.INSIGHT.cost())) {
            return Outcome.refused(StaffRules.noKi(AngelStaff.Function.INSIGHT));
        }
        StaffRules.startCooldown(watcher, AngelStaff.Function.INSIGHT.cooldownKey(),
                AngelStaff.Function.INSIGHT.cooldown());
        // The put replaces any earlier view this watcher had open; shown stays null, so tick looks
        // the target up by UUID and runs refusal again.
        final Session session = new Session(target.m_20148_(), watcher.f_8924_.m_129921_() + SECONDS * 20L);
        SESSIONS.put(watcher.m_20148_(), session);
        // The watched player is sent a message carrying the watcher's display name.
        target.m_5661_(Component.m_237110_("message.cysator.angel_staff.sight_felt", watcher.m_5446_()), true);
        watcher.m_6330_(UltraSounds.STAFF_SIGHT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // The effect runs for SECONDS * 20 = 400 ticks, the full length of the session.
        StaffRules.show(watcher.m_284548_(), StaffRules.fx(12, watcher, null,
                watcher.m_20185_(), watcher.m_20186_(), watcher.m_20189_(), 1.0F, SECONDS * 20));
        // The first frame goes out now instead of at the next relay tick, and since gridAt is
        // still unset it carries a full grid.
        send(watcher, target, session);
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.sight_open",
                target.m_36316_().getName()));
    }

    /** For the test bench: look at a living thing without the player lookup, cost or cooldown. */
    public static void beginForTest(final ServerPlayer watcher, final LivingEntity shown) {
        // No refusal, cooldown or ki check runs here; setting shown makes tick follow this entity
        // directly and close the view when it dies or is removed.
        final Session session = new Session(shown.m_20148_(), watcher.f_8924_.m_129921_() + SECONDS * 20L);
        session.shown = shown;
        SESSIONS.put(watcher.m_20148_(), session);
        watcher.m_6330_(UltraSounds.STAFF_SIGHT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        StaffRules.show(watcher.m_284548_(), StaffRules.fx(12, watcher, null,
                watcher.m_20185_(), watcher.m_20186_(), watcher.m_20189_(), 1.0F, SECONDS * 20));
        send(watcher, shown, session);
    }

    /** Close the watcher's view, if any, and tell their client. */
    public static void end(final ServerPlayer watcher) {
        // The ended packet goes out only when a session was actually removed, so calling this with
        // no view open sends nothing.
        if (SESSIONS.remove(watcher.m_20148_()) != null) {
            UltraNetwork.toPlayer(watcher, AngelStaffViewS2CPacket.of(StaffSightView.ended()));
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Relay every open view each {@link #EVERY} ticks, and close those that have run out, whose
     * watcher no longer holds a staff, or whose target may no longer be seen.
     */
    static void tick(final MinecraftServer server) {
        // Relays happen only on ticks divisible by EVERY, so once every 10 ticks, and the loop is
        // skipped entirely when no view is open.
        if (SESSIONS.isEmpty() || server.m_129921_() % EVERY != 0) {
            return;
        }
        final long now = server.m_129921_();
        // Removing through the entry-set iterator is supported by ConcurrentHashMap and does not
        // break the loop.
        for (final Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<UUID, Session> entry = it.next();
            final Session session = entry.getValue();
            final ServerPlayer watcher = server.m_6846_().m_11259_(entry.getKey());
            // For a player session this is null when the target is offline; refusal then returns
            // the nobody message and the view closes.
            final ServerPlayer target = server.m_6846_().m_11259_(session.target);
            if (watcher == null) {
                // The watcher is gone: there is nobody to send a final frame to.
                it.remove();
                continue;
            }
            // A followed entity closes the view when it is dead or removed. A player target is
            // checked again with refusal, so death, spectating, leaving the party or going offline
            // all close it.
            final boolean gone = session.shown != null
                    ? (!session.shown.m_6084_() || session.shown.m_213877_())
                    : refusal(watcher, target) != null;
            // Running out of time, no longer holding a staff, or a target that is gone each end
            // the session with an ended packet; otherwise a new frame is sent.
            if (now >= session.until || !AngelStaff.holdsStaff(watcher) || gone) {
                it.remove();
                UltraNetwork.toPlayer(watcher, AngelStaffViewS2CPacket.of(StaffSightView.ended()));
            } else {
                send(watcher, session.shown != null ? session.shown : target, session);
            }
        }
    }

    private static void send(final ServerPlayer watcher, final LivingEntity target,
                             final Session session) {
        final long now = watcher.f_8924_.m_129921_();
        // A target whose level is not a ServerLevel gets no frame on this relay, but the session
        // stays open.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final BlockPos feet = target.m_20183_();
        int grid = 0;
        final byte[] heights;
        final byte[] colours;
        // The grid is read again when it was never read, when it is EVERY * 4 = 40 ticks old, or
        // when the target's block has moved 3 or more on any axis; for example, a sample taken at
        // x 100 is reused at 102 and read again at 103.
        final boolean fresh = session.gridAt == Long.MIN_VALUE
                || now - session.gridAt >= EVERY * 4L
                || Math.abs(feet.m_123341_() - session.gridX) >= 3
                || Math.abs(feet.m_123343_() - session.gridZ) >= 3
                || Math.abs(feet.m_123342_() - session.gridY) >= 3;
        if (fresh) {
            session.gridX = feet.m_123341_();
            session.gridY = feet.m_123342_();
            session.gridZ = feet.m_123343_();
            session.gridAt = now;
            heights = new byte[SIDE * SIDE];
            colours = new byte[SIDE * SIDE];
            read(level, session.gridX, session.gridY, session.gridZ, heights, colours);
            // grid carries the side length only in a frame that holds a new sample.
            grid = SIDE;
        } else {
            // A frame without a new sample sends empty arrays and grid 0, while gridX, gridY and
            // gridZ still give the centre of the last sample.
            heights = new byte[0];
            colours = new byte[0];
        }
        // Ki is a player's number: a player without stats reads as empty, anything else as full.
        final StatsData stats = target instanceof ServerPlayer sp ? StaffRules.stats(sp) : null;
        // Example: current energy 50 of a maximum 200 gives 0.25. The result is clamped to 0..1,
        // and a missing or non-positive maximum gives 0 for players and 1 for anything else.
        final float ki = stats == null || stats.getMaxEnergy() <= 0
                ? (target instanceof ServerPlayer ? 0F : 1F)
                : Math.max(0F, Math.min(1F, stats.getResources().getCurrentEnergy()
                / stats.getMaxEnergy()));
        // Maximum health is floored at 1 so the division never divides by zero, and the ratio is
        // clamped to 0..1.
        final float health = Math.max(0F, Math.min(1F,
                target.m_21223_() / Math.max(1F, target.m_21233_())));
        final String who = target instanceof ServerPlayer sp
                ? sp.m_36316_().getName()
                : target.m_5446_().getString();
        // A non-player target is given the watcher's world name, since worldName is only ever
        // called here with a player.
        final String zone = target instanceof ServerPlayer sp
                ? StaffRules.worldName(sp)
                : StaffRules.worldName(watcher);
        // The time left is sent in ticks, floored at 0 in case a relay lands after until.
        final StaffSightView view = new StaffSightView(true, who, zone,
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                target.m_146908_(), health, ki,
                (int) Math.max(0L, session.until - now),
                session.gridX, session.gridY, session.gridZ, grid, heights, colours,
                marks(level, target));
        UltraNetwork.toPlayer(watcher, AngelStaffViewS2CPacket.of(view));
    }

    /**
     * Column heights and top colours for a {@link #SIDE}-square grid around a point. Heights are
     * relative to the point's block height so they fit a byte; unloaded columns and columns with
     * no ground within {@link #DOWN} blocks read as {@code -DOWN} with colour {@code 0}.
     */
    public static void read(final ServerLevel level, final int centreX, final int centreY, final int centreZ,
                            final byte[] heights, final byte[] colours) {
        // One mutable position is moved to each block read in turn.
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // ceiling is the highest buildable y and floor the lowest, so neither scan leaves the
        // world.
        final int ceiling = level.m_151558_() - 1;
        final int floor = level.m_141937_();
        for (int dz = -HALF; dz <= HALF; dz++) {
            for (int dx = -HALF; dx <= HALF; dx++) {
                // Row-major index with z as the row: offset (-16,-16) is index 0, the centre is 16
                // * 33 + 16 = 544, and (16,16) is 1088.
                final int at = (dz + HALF) * SIDE + (dx + HALF);
                final int x = centreX + dx;
                final int z = centreZ + dz;
                // x >> 4 and z >> 4 are the chunk coordinates; a column whose chunk fails this
                // check reads as a hole without any block lookup.
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    heights[at] = (byte) -DOWN;
                    colours[at] = 0;
                    continue;
                }
                // Start two blocks above the centre, clamped to the build height.
                int y = Math.max(floor, Math.min(ceiling, centreY + 2));
                scratch.m_122178_(x, y, z);
                BlockState state = level.m_8055_(scratch);
                if (closed(state)) {
                    // Solid at the start: climb to the top of it, at most UP blocks above the centre.
                    int top = y;
                    BlockState roof = state;
                    // The climb stops at the build ceiling or once top reaches centreY + UP, so a
                    // stored roof height is at most UP + 1 = 13.
                    while (top < ceiling && top - centreY < UP) {
                        scratch.m_122178_(x, top + 1, z);
                        final BlockState above = level.m_8055_(scratch);
                        if (!closed(above)) {
                            break;
                        }
                        top++;
                        roof = above;
                    }
                    scratch.m_122178_(x, top, z);
                    // The stored height is one above the top block, relative to the centre: a wall
                    // whose top block is at centreY + 5 stores 6.
                    heights[at] = (byte) (top - centreY + 1);
                    colours[at] = (byte) roof.m_284242_(level, scratch).f_283805_;
                } else {
                    // Open at the start: look down for the first solid block. Nothing found reads
                    // as a hole.
                    int bottom = Integer.MIN_VALUE;
                    BlockState ground = state;
                    // The scan runs from centreY + 1 down to centreY - DOWN, so ground that is
                    // found stores a height between +2 and -19, and -20 is left free to mean a
                    // hole.
                    for (int yy = y - 1; yy >= floor && centreY - yy <= DOWN; yy--) {
                        scratch.m_122178_(x, yy, z);
                        final BlockState below = level.m_8055_(scratch);
                        if (closed(below)) {
                            bottom = yy;
                            ground = below;
                            break;
                        }
                    }
                    if (bottom == Integer.MIN_VALUE) {
                        heights[at] = (byte) -DOWN;
                        colours[at] = 0;
                    } else {
                        scratch.m_122178_(x, bottom, z);
                        final MapColor colour = ground.m_284242_(level, scratch);
                        // Example: the target stands at y 64 on a block at 63. The first read at
                        // 66 is open, the loop passes 65 and 64 and stops at 63, and it stores 63
                        // - 64 + 1 = 0.
                        heights[at] = (byte) (bottom - centreY + 1);
                        // One MapColor constant is replaced by another before its id is stored.
                        colours[at] = (byte) (colour == MapColor.f_283808_ ? MapColor.f_283947_.f_283805_
                                : colour.f_283805_);
                    }
                }
            }
        }
    }

    /** A block that counts as ground: solid, or holding fluid. */
    private static boolean closed(final BlockState state) {
        // A block counts when m_280555_ is true or its fluid state is not empty, so water and lava
        // surfaces count as ground and roofs.
        return state.m_280555_() || !state.m_60819_().m_76178_();
    }

    /**
     * Marks for the living things around the watched one, nearest first, at most 32, with
     * positions relative to the watched one.
     */
    private static List<StaffSightView.Mark> marks(final ServerLevel level, final LivingEntity who) {
        // The box is the target's block grown by HALF sideways and 14 vertically, giving 33 by 29
        // by 33 blocks around the grid's footprint; dead, spectating and m_20145_ entities are
        // left out.
        final List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                new AABB(who.m_20183_()).m_82377_(HALF, 14.0, HALF),
                e -> e.m_6084_() && !e.m_5833_() && !e.m_20145_());
        // The list is sorted by squared distance to the watched one. That distance is 0 for the
        // watched one itself, so it comes first whenever it passes the filter.
        near.sort(Comparator.comparingDouble(e -> e.m_20280_(who)));
        final List<StaffSightView.Mark> out = new java.util.ArrayList<>();
        for (final LivingEntity e : near) {
            // The cap applies after sorting, so the 32 nearest are kept.
            if (out.size() >= 32) {
                break;
            }
            // Kinds: 0 the watched one, 1 another player, 2 hostile, 3 anything else, 4 boss.
            int kind;
            String label = "";
            if (e == who) {
                kind = 0;
            } else if (e instanceof ServerPlayer other) {
                kind = 1;
                label = other.m_36316_().getName();
            } else if (e instanceof Enemy || e.m_6095_().m_204039_(EntityTypeTags.f_13121_)
                    // A mob that is attacking a player counts as hostile whatever its type.
                    || e instanceof Mob mob && mob.m_5448_() instanceof Player) {
                kind = 2;
                // Only bosses are named.
                final boolean major = e.m_21233_() >= 200F
                        || e.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES);
                if (major) {
                    kind = 4;
                    label = e.m_5446_().getString();
                }
            } else {
                kind = 3;
            }
            // Offsets are taken from the watched one's exact position, so its own mark sits at 0,
            // 0, 0.
            out.add(new StaffSightView.Mark(
                    (float) (e.m_20185_() - who.m_20185_()),
                    (float) (e.m_20186_() - who.m_20186_()),
                    (float) (e.m_20189_() - who.m_20189_()),
                    kind, e.m_20206_(), label));
        }
        return out;
    }

    /** Forget a player who is going away. */
    static void forget(final UUID player) {
        // Unlike end, this sends no ended packet; StaffTicker calls it on logout.
        SESSIONS.remove(player);
    }

    /** Drop all state, so nothing survives into the next server in the same JVM. */
    static void clear() {
        SESSIONS.clear();
    }
}
