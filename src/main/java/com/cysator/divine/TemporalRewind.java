/*
 * Keeps a rolling history of per-player snapshots on the server and restores one of them on
 * demand. A server tick handler records position, facing, health, ki and stamina every INTERVAL
 * ticks into HISTORY, trimmed to KEEP entries per player. target picks the snapshot to restore;
 * secondsBack and distanceBack report on it, and rewind applies it. The history is cleared after a
 * successful rewind, on death, on logout, and whenever a player stops qualifying, so a rewind only
 * returns to a state recorded in one unbroken stretch.
 */
package com.cysator.divine;

import com.cysator.divine.staff.StaffDoOver;
import com.cysator.divine.staff.StaffRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Angel staff {@link AngelStaff.Function#REWIND}: restores position, health, ki and stamina from
 * periodic snapshots taken up to {@link #TARGET_SECONDS} seconds ago.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TemporalRewind {

    /**
     * At the 20 ticks per second used throughout this class, this is one snapshot per second.
     */
    private static final int INTERVAL = 20;               // snapshot cadence, ticks
    /**
     * Sixteen snapshots reach further back than TARGET_SECONDS, so once a history is full the
     * 10-second target is always covered.
     */
    private static final int KEEP = 16;                   // snapshots kept per player (320 ticks)
    /** Seconds rewound at most. */
    public static final int TARGET_SECONDS = 10;
    private static final int MIN_SECONDS = 3;              // a snapshot must be at least this old to be used

    /**
     * Keyed by player UUID, with the oldest snapshot at the head of each deque and the newest at
     * the tail; target relies on that order.
     */
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new ConcurrentHashMap<>();

    private TemporalRewind() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase of ticks whose counter is a multiple of INTERVAL, so each
        // player is recorded once every 20 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % INTERVAL != 0) return;
        long now = event.getServer().m_129921_();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            record(player, now);
        }
    }

    /** Only living, non-spectating players who can rewind get snapshots; everyone else's history is dropped. */
    static void record(ServerPlayer player, long now) {
        if (!player.m_6084_() || player.m_5833_()
                || (AngelStaffAccess.tier(player) < AngelStaff.Function.REWIND.tier()
                && !StaffDoOver.keptFor(player))) {
            HISTORY.remove(player.m_20148_());
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A player without stats is skipped, but any history they already have is kept.
        if (stats == null) return;
        ArrayDeque<Snapshot> history = HISTORY.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        history.addLast(new Snapshot(now, player.m_9236_().m_46472_(), player.m_20182_(),
                player.m_146908_(), player.m_146909_(), player.m_21223_(),
                stats.getResources().getCurrentEnergy(), stats.getResources().getCurrentStamina()));
        while (history.size() > KEEP) history.removeFirst();
    }

    /** Test hook: record a snapshot dated {@code secondsAgo} seconds back. */
    public static void recordForTest(ServerPlayer player, int secondsAgo) {
        // The snapshot is dated secondsAgo*20 ticks back yet still appended at the tail, so tests
        // must record the oldest first to keep the newest-first order that target expects.
        record(player, player.f_8924_.m_129921_() - secondsAgo * 20L);
    }

    /** Test hook: runs {@link #rewind}. */
    public static boolean rewindForTest(ServerPlayer player) { return rewind(player); }

    /** The snapshot to restore: the oldest one between {@link #MIN_SECONDS} and {@link #TARGET_SECONDS} ago. */
    static Snapshot target(ServerPlayer player) {
        ArrayDeque<Snapshot> history = HISTORY.get(player.m_20148_());
        if (history == null || history.isEmpty()) return null;
        long now = player.f_8924_.m_129921_();
        Snapshot best = null;
        // Iterate newest to oldest; remember the oldest snapshot inside the window that is at least
        // MIN_SECONDS old and in the player's current dimension.
        Iterator<Snapshot> newestFirst = history.descendingIterator();
        while (newestFirst.hasNext()) {
            Snapshot s = newestFirst.next();
            if (!s.dimension().equals(player.m_9236_().m_46472_())) break; // older entries are in another dimension
            long age = now - s.tick();
            // Example: with snapshots aged 20, 40, ..., 300 ticks, best moves through 60, 80 and
            // so on, and the loop stops at 200, returning the 200-tick snapshot. With only ages 20
            // to 100 it returns 100; with only 20 and 40 it returns null.
            if (age >= MIN_SECONDS * 20L) best = s;
            if (age >= TARGET_SECONDS * 20L) break;
        }
        return best;
    }

    /** Seconds a rewind would go back now, or -1 if there is nothing to rewind to. */
    public static int secondsBack(ServerPlayer player) {
        Snapshot s = target(player);
        // Integer division truncates, so an age of 215 ticks reports 10.
        return s == null ? -1 : (int) ((player.f_8924_.m_129921_() - s.tick()) / 20L);
    }

    /**
     * Whole blocks (straight line) between the current position and the rewind target,
     * or -1 if there is nothing to rewind to.
     */
    public static int distanceBack(ServerPlayer player) {
        Snapshot s = target(player);
        // Rounded to the nearest whole block, so 2.5 becomes 3.
        return s == null ? -1 : (int) Math.round(s.position().m_82554_(player.m_20182_()));
    }

    /** Drop all history. */
    public static void clear() { HISTORY.clear(); }

    /** Restore the target snapshot. Returns false if there is none or its position is blocked. */
    public static boolean rewind(ServerPlayer player) {
        Snapshot s = target(player);
        if (s == null) return false;
        ServerLevel level = player.m_284548_();
        // Make sure the destination position is free before teleporting back.
        AABB box = player.m_20191_().m_82383_(s.position().m_82546_(player.m_20182_()));
        // On failure nothing is changed and the history is kept, so a later call can try again.
        if (!level.m_45756_(player, box)) return false;

        player.m_8127_(); // dismount before moving
        StaffRules.carry(player, level,
                s.position().f_82479_, s.position().f_82480_, s.position().f_82481_,
                s.yRot(), s.xRot());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Restore health, at least 1 and no more than the current maximum.
        player.m_21153_(Math.min(player.m_21233_(), Math.max(1.0F, s.health())));
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            // Ki and stamina are capped at the current maxima but are not raised to any minimum.
            stats.getResources().setCurrentEnergy(Math.min(stats.getMaxEnergy(), s.ki()));
            stats.getResources().setCurrentStamina(Math.min(stats.getMaxStamina(), s.stamina()));
        });
        // Clearing here means the next rewind needs fresh snapshots at least MIN_SECONDS old.
        HISTORY.remove(player.m_20148_());
        return true;
    }

    /** Dying drops the player's history. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) HISTORY.remove(player.m_20148_());
    }

    /** Logging out drops the player's history. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HISTORY.remove(event.getEntity().m_20148_());
    }

    /** One restorable state. {@code dimension} guards against jumping across dimensions. */
    record Snapshot(long tick, ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot, float health, float ki, float stamina) {}
}
