/*
 * Keeps each tester's test state in static, unsynchronized maps and lists, and undoes it on
 * command or on lifecycle events. A test calls keepPlace and keepCharacter before it changes
 * anything. While it runs it uses own, later, shield, rollDay and fixOmen. stop ends running
 * services and sweeps tagged entities; reset always calls stop first, then restores chamber,
 * place, calendar, omen, character and the registered resetters. Forge events use the same state:
 * each server tick drains due deferred steps, attacks consult the shield map, tagged entities
 * reloaded from disk are refused, logout forgets a player, and server stop rolls back the global
 * calendar and omen changes.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelPath;
import com.cysator.arena.v2.Guard;
import com.cysator.divine.DomainState;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.TimeChamber;
import com.cysator.journal.Journal;
import com.cysator.journal.JournalTest;
import com.cysator.journal.Regalia;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.multiverse.WhisDeparture;
import com.cysator.net.BlackHoleRiftS2CPacket;
import com.cysator.net.PodJumpS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringService;
import com.cysator.world.WorldEvents;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared state for the test commands: the kept place and character of each tester, the entities
 * a test put in the world, delayed steps, shields, and the calendar and omen changes, so that a
 * stop or a reset can undo them.
 *
 * <p>The place is kept and put back as one: dimension, position, rotation, game mode and
 * invulnerability. The character is only kept once, until a reset with the character puts it back.
 *
 * <p>Records live only in memory; {@link #forget} on logout clears them.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TestKit {

    /** The tag every test entity wears, so they can be found again, counted and taken away. */
    public static final String TAG = "cysator_test";

    /** The entity-data key naming the player whose test made an entity. */
    private static final String OWNER = "cysator_test_owner";

    /** The keys of the persisted player data that belong to this mod and are kept with the character. */
    private static final String[] KEPT_KEYS = {
        "CysaTorJournal",
        "CysaTorSwitches", "cysator_kai", "cysator_kai_divine", "cysator_kai_guided",
        "cysator_angel_path", "cysator_angel_career", "cysator_angel_attire",
        "cysator_god_trial", "cysator_sanctuaries",
        "cysator_landed_planets", "cysator_demand", "cysator_lessons"};

    /**
     * What one tester is kept to: the place, and at most one character. Each tester has their own
     * record.
     */
    public static final class Record {
        // the place
        ResourceKey<Level> world;
        /**
         * Starts at the zero vector, so a record made before any keep never holds a null position;
         * placeKept, not this value, says whether a place is kept.
         */
        Vec3 at = Vec3.f_82478_;
        float yaw;
        float pitch;
        /**
         * Null until keepPlace runs; restorePlace reads it only after checking placeKept.
         */
        GameType mode;
        boolean invulnerable;
        /**
         * Set only by keepPlace and cleared only by restorePlace; while it is true, further
         * keepPlace calls do nothing, so the first kept place wins.
         */
        boolean placeKept;
        // the character, kept once
        CompoundTag stats;
        /**
         * Copies of the KEPT_KEYS entries found under PlayerPersisted at keep time; a key missing
         * here is removed on restore rather than left as the test set it.
         */
        CompoundTag ours;
        /**
         * Wall-clock milliseconds, not server ticks, so characterAge counts real minutes.
         */
        long characterKeptAt;
        String destroyerRank;
        int destroyerUniverse;
        boolean destroyerKept;
        /** Until when (server tick) a fall picture may be showing without a fall going. */
        long fallPictureUntil;
        /** As above, for the universe jump picture. */
        long jumpPictureUntil;
        /** As above, for the departure picture. */
        long departurePictureUntil;
        /** Whether a test put a pod under this player. */
        boolean podProvided;
        /** Until when (server tick) that pod may still be swept. */
        long podProvidedUntil;
        /** The names of the systems a test changed, each once. */
        final List<String> changes = new ArrayList<>();

        public boolean placeKept() { return placeKept; }
        /**
         * A character counts as kept exactly when stats is non-null; reset nulls it after
         * restoring, which lets the next keepCharacter take a fresh copy.
         */
        public boolean characterKept() { return stats != null; }
        /** Minutes since the character was kept. */
        public long characterAge() {
            // Integer division floors to whole minutes, e.g. 150000 ms since the keep gives 2;
            // max(0, …) stops a clock set back from giving a negative age. The value is only
            // meaningful while characterKept is true, since characterKeptAt is otherwise zero.
            return Math.max(0, (System.currentTimeMillis() - characterKeptAt) / 60_000L);
        }
        /**
         * Returns an unmodifiable copy, so callers cannot add entries past the once-only check in
         * changed.
         */
        public List<String> changes() { return List.copyOf(changes); }

        /** Let a stop clear the fall picture until this tick, though no fall is going. */
        public void fallPicture(long until) { fallPictureUntil = until; }
        /** As {@link #fallPicture}, for the universe jump picture. */
        public void jumpPicture(long until) { jumpPictureUntil = until; }
        /** As {@link #fallPicture}, for the departure picture. */
        public void departurePicture(long until) { departurePictureUntil = until; }
    }

    /**
     * One record per player UUID; entries are removed by forget and cleared on server stop.
     */
    private static final Map<UUID, Record> RECORDS = new HashMap<>();

    /** Deferred steps of a test, run for their owner once due. */
    private record Later(long due, UUID owner, Consumer<ServerPlayer> run) {}
    /**
     * Pending steps in insertion order; steps due on the same tick run in the order they were
     * added.
     */
    private static final List<Later> LATER = new ArrayList<>();

    /** Something {@code /dmu stop} has to end, adding what it stopped to {@code done}. */
    @FunctionalInterface
    public interface Stopper {
        void stop(ServerPlayer player, List<Component> done);
    }

    /**
     * Stoppers run in registration order on every stop and are never removed.
     */
    private static final List<Stopper> STOPS = new ArrayList<>();

    /** Make a test something {@link #stop} can end. */
    public static void onStop(Stopper stopper) { STOPS.add(stopper); }

    /** The record of this player, made if there is none yet. */
    public static Record of(ServerPlayer player) {
        // computeIfAbsent means even callers that only read, such as stop, create a record; peek
        // is the way to look without creating one.
        return RECORDS.computeIfAbsent(player.m_20148_(), u -> new Record());
    }

    /**
     * Returns null when the player has no record, without making one.
     */
    public static Record peek(ServerPlayer player) { return RECORDS.get(player.m_20148_()); }

    /** Mark an entity as a test's, made for this player: it is tagged and its owner is written down. */
    public static <T extends Entity> T own(ServerPlayer player, T entity) {
        // Null passes through untouched, so a spawn result can be wrapped directly.
        if (entity != null) {
            entity.m_20049_(TAG);
            // The owner's UUID goes into persistent data so owned can tell testers apart; the tag
            // alone is what onJoin looks for.
            entity.getPersistentData().m_128362_(OWNER, player.m_20148_());
        }
        return entity;
    }

    /** Whether this entity carries a test's mark and, if an owner was written down, it is this player. */
    public static boolean ownedBy(Entity entity, ServerPlayer player) {
        if (!entity.m_19880_().contains(TAG)) return false;
        var data = entity.getPersistentData();
        // A tagged entity with no owner entry counts as every player's, so the first player to
        // stop or sweep takes it.
        return !data.m_128403_(OWNER) || data.m_128342_(OWNER).equals(player.m_20148_());
    }

    /** Every loaded entity in every dimension that a test made for this player. */
    public static List<Entity> owned(ServerPlayer player) {
        List<Entity> found = new ArrayList<>();
        // Only loaded entities are visited; a test entity in an unloaded area is not swept here,
        // and onJoin refuses it when it comes back loaded from disk.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (ownedBy(entity, player)) found.add(entity);
            }
        }
        return found;
    }

    /**
     * Note that a test put a pod under this player, so the next sweep may take it away while it is
     * still what the player rides.
     */
    public static void podProvided(ServerPlayer player) {
        Record record = of(player);
        record.podProvided = true;
        // Sweepable for 6000 ticks (five minutes).
        record.podProvidedUntil = player.f_8924_.m_129921_() + 6000L;
    }

    /**
     * Throw away every entity a test has put in the world for this player.
     *
     * <p>The vehicle is spared while a voyage, a universe jump or an atmosphere descent carries
     * the player. Otherwise a pod a test provided is taken too, if it is still ridden and the
     * provision has not run out; the provision is used up by this sweep either way.
     *
     * @return how many entities were taken away
     */
    public static int sweep(ServerPlayer player) {
        List<Entity> found = owned(player);
        Record record = RECORDS.get(player.m_20148_());
        Entity vehicle = player.m_20202_();
        boolean carried = PodVoyage.voyaging(player) || PodUniverseJump.jumping(player);
        try {
            // The atmosphere check is guarded because that service may be absent; if it fails,
            // only the pod voyage and jump checks decide.
            carried = carried || AtmosphereTravelService.active(player);
        } catch (RuntimeException | LinkageError e) { /* the travel service may be absent */ }
        if (carried) {
            // Removing the vehicle from the list also skips the dismount below, so a ride in
            // progress is not broken.
            found.remove(vehicle);
        } else if (record != null && record.podProvided) {
            // Cleared before the checks, so the provision is spent even when the pod is not taken,
            // e.g. the window has passed or the player rides something else.
            record.podProvided = false;
            // The ridden pod is added only within the window, only if it is a SpacePodEntity, and
            // only if it is not already in the list, so it is never counted twice.
            if (player.f_8924_.m_129921_() <= record.podProvidedUntil
                    && vehicle instanceof SpacePodEntity
                    && !found.contains(vehicle)) {
                found.add(vehicle);
            }
        }
        // The player is dismounted first, so they are not left riding an entity that is about to
        // be taken away.
        if (vehicle != null && found.contains(vehicle)) player.m_8127_();
        for (Entity entity : found) {
            entity.m_20153_();
            entity.m_146870_();
        }
        // The count includes a provided pod added above, not only entities found by owned.
        return found.size();
    }

    /** Test entities loaded back from disk after a restart are not let into the world again. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side levels and fresh spawns are ignored; only tagged entities coming back from
        // disk are cancelled, because the in-memory records that tracked them are gone after a
        // restart.
        if (event.getLevel().m_5776_() || !event.loadedFromDisk()) return;
        if (event.getEntity().m_19880_().contains(TAG)) event.setCanceled(true);
    }

    /** Run something at least one tick from now for this player, if they are still online then. */
    public static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> run) {
        // The due tick is now plus at least one, so a step asked for with 0 or negative ticks
        // still waits; e.g. at tick 500 with ticks 0 it is due at 501.
        LATER.add(new Later(player.f_8924_.m_129921_() + Math.max(1, ticks),
                player.m_20148_(), run));
    }

    /** Forget the waiting steps of a player, returning how many there were. */
    private static int forgetLater(UUID player) {
        int before = LATER.size();
        // Drops every step of that owner, whatever its due tick.
        LATER.removeIf(l -> l.owner.equals(player));
        return before - LATER.size();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Work happens only at the END phase; an empty queue returns at once.
        if (event.phase != TickEvent.Phase.END || LATER.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        List<Later> due = new ArrayList<>();
        Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            Later later = it.next();
            // Due steps are moved out before any of them runs, so a step that calls later adds to
            // LATER without disturbing this iterator; its new step waits at least until the next
            // tick.
            if (now >= later.due) { it.remove(); due.add(later); }
        }
        for (Later later : due) {
            // The player is looked up by UUID when the step runs, so the step receives the current
            // player object rather than one captured at scheduling time.
            ServerPlayer player = server.m_6846_().m_11259_(later.owner);
            if (player == null) continue;   // they logged off; the step is dropped
            // A failing step is logged and the remaining due steps still run.
            try { later.run.accept(player); }
            catch (RuntimeException e) {
                CysaTor.LOGGER.warn("[Test] A test's later step failed for {}: {}",
                        player.m_36316_().getName(), e.toString());
            }
        }
    }

    // ---------- shields ----------

    /** Players shielded against attack, and until which server tick. */
    private static final Map<UUID, Long> SHIELDED = new HashMap<>();

    /** Shield a player against every attack for {@code ticks}. */
    public static void shield(ServerPlayer player, int ticks) {
        // Stores an absolute expiry tick; a new call replaces an earlier shield rather than
        // extending it. The cast comes before the addition, so the sum is computed as a long.
        SHIELDED.put(player.m_20148_(), (long) player.f_8924_.m_129921_() + ticks);
    }

    /**
     * Cancel an attack on a shielded player, ahead of other handlers. A shield that has run out,
     * or that reaches more than 600 ticks ahead, is taken off instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Quick exit for the usual case of no shields at all.
        if (SHIELDED.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long until = SHIELDED.get(player.m_20148_());
        if (until == null) return;
        long now = player.f_8924_.m_129921_();
        // Example: a shield made at tick 1000 for 200 ticks ends at 1200. At tick 1100 the attack
        // is cancelled; at 1200 the entry is removed and the attack goes through. A shield asked
        // for with more than 600 ticks is removed on the first attack instead of being honoured.
        if (now >= until || (until - now) > 600L) {
            SHIELDED.remove(player.m_20148_());
            return;
        }
        event.setCanceled(true);
    }

    // ---------- stopping, resetting ----------

    /** Why this player cannot be changed right now, or {@code null} if nothing is running for them. */
    public static Component busy(ServerPlayer player) {
        String key = null;
        // The checks run in a fixed order and the first match wins, so a player who is both
        // falling and sparring is reported as falling.
        if (BlackHoleRift.falling(player)) key = "busy.fall";
        else if (PodVoyage.voyaging(player)) key = "busy.voyage";
        else if (PodUniverseJump.jumping(player)) key = "busy.jump";
        else if (WhisDeparture.departing(player)) key = "busy.departure";
        else if (SparringService.isSparring(player.m_20148_())) key = "busy.spar";
        else if (GodChamberWaves.running(player)) key = "busy.chamber";
        else try {
            // The travel services are checked last and inside a try, so their absence only hides
            // these two reasons.
            if (AtmosphereTravelService.active(player)) key = "busy.descent";
            else if (GalaxyNavigationService.active(player)) key = "busy.autopilot";
        } catch (RuntimeException | LinkageError e) { /* the travel services may be absent */ }
        // A null result means nothing is running and the player may be changed.
        return key == null ? null : TestSay.text(key);
    }

    /**
     * Stop everything a test may have running for this player, then sweep its entities.
     *
     * @return what was stopped
     */
    public static List<Component> stop(ServerPlayer player) {
        List<Component> done = new ArrayList<>();
        // of creates a record when there is none, so the picture fields below can always be read.
        Record record = of(player);
        long now = player.f_8924_.m_129921_();
        // Reported only when at least one step was actually dropped.
        if (forgetLater(player.m_20148_()) > 0) done.add(TestSay.text("stopped.later"));
        SHIELDED.remove(player.m_20148_());
        if (WorldEvents.running(player)) {
            WorldEvents.stop(player);
            done.add(TestSay.text("stopped.event"));
        }
        // A fall still going, or only its picture held open by a test.
        if (BlackHoleRift.falling(player)) {
            // A live fall is forgotten on the server and the client is told to cancel; with no
            // fall, an open picture window gets only the client cancel.
            BlackHoleRift.forget(player);
            UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.cancel());
            done.add(TestSay.text("stopped.fall"));
        } else if (record.fallPictureUntil > now) {
            UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.cancel());
            done.add(TestSay.text("stopped.fall_picture"));
        }
        // Cleared in every case, so a later stop does not cancel a picture a second time.
        record.fallPictureUntil = 0L;
        if (WorldEvents.cancelAmbush(player)) done.add(TestSay.text("stopped.ambush"));
        // The jump itself, or only its picture.
        if (PodUniverseJump.cancel(player)) {
            done.add(TestSay.text("stopped.jump"));
        } else if (record.jumpPictureUntil > now) {
            UltraNetwork.toPlayer(player, new PodJumpS2CPacket(2, 0, 0));
            done.add(TestSay.text("stopped.jump_picture"));
        }
        record.jumpPictureUntil = 0L;
        // Read before the window is cleared; it only chooses which message names the cancelled
        // departure.
        boolean standing = record.departurePictureUntil > now;
        if (WhisDeparture.cancel(player)) {
            done.add(TestSay.text(standing ? "stopped.departure_picture" : "stopped.departure"));
        }
        record.departurePictureUntil = 0L;
        // A refused cancel is reported as such; since voyaging stays true, sweep then spares the
        // vehicle as carried.
        if (PodVoyage.cancel(player)) {
            done.add(TestSay.text("stopped.voyage"));
        } else if (PodVoyage.voyaging(player)) {
            // the voyage refused to be cancelled and is still going
            done.add(TestSay.text("cannot.voyage"));
        }
        if (GodChamberWaves.running(player)) {
            GodChamberWaves.stop(player, false);
            done.add(TestSay.text("stopped.chamber"));
        }
        if (SparringService.isSparring(player.m_20148_())) {
            SparringService.playerLeft(player);
            done.add(TestSay.text("stopped.spar"));
        }
        try {
            // The arena counts as stopped only when leaving reports ok; an exception is logged and
            // the stop goes on.
            if (Guard.leave(player).ok()) {
                done.add(TestSay.text("stopped.arena"));
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.warn("[Test] The arena could not be left for {}: {}",
                    player.m_36316_().getName(), e.toString());
        }
        // Each registered stopper is guarded so one failing does not keep the others from running.
        for (Stopper stopper : STOPS) {
            try { stopper.stop(player, done); } catch (RuntimeException | LinkageError e) {
                CysaTor.LOGGER.warn("[Test] A test could not be stopped for {}: {}",
                        player.m_36316_().getName(), e.toString());
            }
        }
        // The sweep runs last, after the services are stopped, so the vehicle is spared only if
        // something refused to stop.
        int swept = sweep(player);
        if (swept > 0) done.add(TestSay.text("stopped.entities", swept));
        return done;
    }

    /** What a {@code /dmu reset} has to undo for a system, adding what it undid to {@code done}. */
    @FunctionalInterface
    public interface Resetter {
        void reset(ServerPlayer player, Record record, boolean everything, List<Component> done);
    }

    /**
     * Resetters run in registration order after the built-in steps, each receiving the record and
     * the character flag as everything.
     */
    private static final List<Resetter> RESETTERS = new ArrayList<>();

    /** Teach {@link #reset} to undo a system. */
    public static void onReset(Resetter resetter) { RESETTERS.add(resetter); }

    /**
     * Stop everything, then undo what the testing changed: the chambers, the place, the rolled
     * days, the fixed omen, optionally the character, and whatever the registered resetters undo.
     *
     * @param character whether to put the kept character back too
     * @return what was stopped and undone, in order
     */
    public static List<Component> reset(ServerPlayer player, boolean character) {
        // stop runs first, so the returned list begins with what was stopped.
        List<Component> done = stop(player);
        Record record = of(player);
        try {
            // Only one chamber is left, and the god chamber comes first; a failure is logged
            // without ending the reset.
            if (GodChamberRealm.isIn(player)) {
                GodChamberRealm.leave(player);
                done.add(TestSay.text("reset.chamber"));
            } else if (TimeChamber.isIn(player)) {
                TimeChamber.leave(player);
                done.add(TestSay.text("reset.time_chamber"));
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.warn("[Test] A chamber could not be left for {}: {}",
                    player.m_36316_().getName(), e.toString());
        }
        // Runs after the chamber is left, so the player ends at the kept place, not wherever the
        // chamber exit puts them.
        restorePlace(player, done);
        // Take back exactly the days the tests rolled, then zero the count.
        if (daysRolled != 0) {
            // Rolls add up, negative ones included: rolls of 3 and then 2 give 5, dayShift is
            // lowered by 5 and the count goes back to 0.
            Journal.dayShift -= daysRolled;
            done.add(TestSay.text("reset.calendar", daysRolled));
            daysRolled = 0;
        }
        if (omenFixed) {
            // The omen is cleared with an empty string, not set back to any earlier value.
            JournalTest.setOmen("");
            omenFixed = false;
            done.add(TestSay.text("reset.omen"));
        }
        if (character) {
            // Without a kept copy, a character reset only reports that there is none.
            if (record.stats == null) {
                done.add(TestSay.text("reset.character.none"));
            } else {
                restoreCharacter(player, record);
                done.add(TestSay.text("reset.character", record.characterAge()));
                // put back once; the next keep takes a fresh copy
                record.stats = null;
                record.ours = null;
                // The change list is emptied only here, so it names the systems touched since the
                // current character was kept.
                record.changes.clear();
            }
        }
        for (Resetter resetter : RESETTERS) {
            // Each resetter is guarded on its own, so one failure does not skip the rest.
            try { resetter.reset(player, record, character, done); } catch (RuntimeException | LinkageError e) {
                CysaTor.LOGGER.warn("[Test] A test could not be undone for {}: {}",
                        player.m_36316_().getName(), e.toString());
            }
        }
        return done;
    }

    // ---------- the place ----------

    /** Keep where the player stands, unless a place is already kept. */
    public static boolean keepPlace(ServerPlayer player) {
        Record record = of(player);
        // Returns false without overwriting, so nested tests keep the first place.
        if (record.placeKept) return false;
        record.world = player.m_9236_().m_46472_();
        record.at = player.m_20182_();
        record.yaw = player.m_146908_();
        record.pitch = player.m_146909_();
        record.mode = player.f_8941_.m_9290_();
        record.invulnerable = player.m_20147_();
        record.placeKept = true;
        return true;
    }

    /**
     * Put the kept place back: game mode and invulnerability always, and the position when the
     * player is in another dimension or more than two blocks away.
     */
    public static boolean restorePlace(ServerPlayer player, List<Component> done) {
        Record record = of(player);
        if (!record.placeKept) return false;
        // If the kept dimension cannot be found, mode and invulnerability are still restored and
        // the place is released without a move.
        ServerLevel level = player.f_8924_.m_129880_(record.world);
        if (player.f_8941_.m_9290_() != record.mode) {
            player.m_143403_(record.mode);
            done.add(TestSay.text("reset.mode", record.mode.m_46405_()));
        }
        player.m_20331_(record.invulnerable);
        // The 4.0 bound is the square of the two blocks: a player 1.5 blocks off (2.25) stays, one
        // 2.5 blocks off (6.25) is moved.
        if (level != null && (level != player.m_9236_() || player.m_20182_().m_82557_(record.at) > 4.0)) {
            // The player is dismounted before being teleported, whether across dimensions or
            // within one.
            player.m_8127_();
            player.m_8999_(level, record.at.f_82479_, record.at.f_82480_, record.at.f_82481_, record.yaw, record.pitch);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0F;
            // tell the deep-space network the player is no longer in deep space
            try {
                // Sync failures are ignored; the move itself has already happened.
                DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
            } catch (RuntimeException | LinkageError ignored) {}
            // Coordinates in the message are floored, e.g. an x of -3.4 shows as -4.
            done.add(TestSay.text("reset.place",
                    level.m_46472_().m_135782_().toString(),
                    (int) Math.floor(record.at.f_82479_), (int) Math.floor(record.at.f_82480_),
                    (int) Math.floor(record.at.f_82481_)));
        }
        // Released even when no move was needed, so the next keepPlace records a fresh place.
        record.placeKept = false;
        return true;
    }

    // ---------- the character ----------

    /** Keep the player's stats and this mod's persisted data, unless a character is already kept. */
    public static boolean keepCharacter(ServerPlayer player) {
        Record record = of(player);
        // Returns false while a character is kept, so the first copy stays until a character
        // reset.
        if (record.stats != null) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats data nothing is kept, and false is returned.
        if (data == null) return false;
        Journal.reload(player);
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag ours = new CompoundTag();
        for (String key : KEPT_KEYS) {
            if (persisted.m_128441_(key)) {
                // Each value is stored as a copy, so later edits to the live tag do not change the
                // kept one.
                ours.m_128365_(key, persisted.m_128423_(key).m_6426_());
            }
        }
        // The stats are kept as a saved tag, and only restoreCharacter loads them back.
        record.stats = data.save();
        record.ours = ours;
        record.characterKeptAt = System.currentTimeMillis();
        return true;
    }

    /** Note that a test changed a system, each name once. */
    public static void changed(ServerPlayer player, String what) {
        Record record = of(player);
        // The list check keeps each name once; repeated calls with the same name add nothing.
        if (!record.changes.contains(what)) {
            record.changes.add(what);
        }
    }

    private static void restoreCharacter(ServerPlayer player, Record record) {
        // Stats are loaded first; a load failure is logged, and the sync still goes out, so the
        // client matches whatever state the server ended with.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data != null) {
            try {
                data.load(record.stats);
            } catch (Exception e) {
                CysaTor.LOGGER.error("[Test] The character of {} could not be put back: {}",
                        player.m_36316_().getName(), e.toString());
            }
            player.m_6210_();
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
        // Only our keys: each goes back as it was kept, or away if it was not there.
        Journal.forget(player);
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        for (String key : KEPT_KEYS) {
            // Each key is removed first, so a key that a test added after the keep is gone
            // afterwards.
            persisted.m_128473_(key);
            if (record.ours.m_128441_(key)) {
                persisted.m_128365_(key, record.ours.m_128423_(key).m_6426_());
            }
        }
        root.m_128365_("PlayerPersisted", persisted);
        Journal.of(player);
        // Tell the player's game about everything else again.
        try {
            // The syncs are guarded together; the first one that fails skips those after it and is
            // logged.
            Regalia.sync(player);
            AngelAttire.sync(player);
            AngelPath.sendState(player, false, null);
            DomainState.sync(player);
            player.refreshDisplayName();
            player.refreshTabListName();
        } catch (RuntimeException e) {
            CysaTor.LOGGER.warn("[Test] Not everything of {} could be told to their game again: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    // ---------- the calendar ----------

    /** Days rolled by tests and not yet taken back. */
    private static long daysRolled;

    /** Roll the calendar {@code days} on and remember it, so {@link #reset} can take them back. */
    public static long rollDay(int days) {
        // Counted before rolling, so reset takes back the sum: rolls of 4 and then -1 leave 3 to
        // subtract.
        daysRolled += days;
        return JournalTest.rollDay(days);
    }

    /** How many days tests have rolled and not yet taken back. */
    public static long daysRolled() { return daysRolled; }

    // ---------- the omen ----------

    /** Whether a test set the omen, so a reset clears it. */
    private static boolean omenFixed;

    /** Set the omen through {@link JournalTest#setOmen}, remembering whether it was set. */
    public static boolean fixOmen(String omen) {
        // Stores whatever setOmen returns, so a set that reports false leaves the flag false.
        omenFixed = JournalTest.setOmen(omen);
        return omenFixed;
    }

    // ---------- lifecycle ----------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Logout drops everything held for the player, the same as forget.
        forget(player);
    }

    /** Drop a player's waiting steps, shield, test entities and record. */
    public static void forget(ServerPlayer player) {
        forgetLater(player.m_20148_());
        SHIELDED.remove(player.m_20148_());
        // The sweep runs before the record is removed, because it reads the pod provision from
        // that record.
        sweep(player);
        RECORDS.remove(player.m_20148_());
    }

    /** Take back the rolled days and the fixed omen, and drop everything held in memory. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Calendar and omen are shared by the whole server, so they are rolled back here once,
        // even if no reset ran.
        if (daysRolled != 0) {
            Journal.dayShift -= daysRolled;
            daysRolled = 0;
        }
        if (omenFixed) {
            JournalTest.setOmen("");
            omenFixed = false;
        }
        // Records, steps and shields are dropped last; entities still tagged are refused by onJoin
        // on the next start.
        RECORDS.clear();
        LATER.clear();
        SHIELDED.clear();
    }
}
