/*
 * Runs server-side wave fights for players. start checks where the player is, builds a Session and
 * stores it in SESSIONS under the player's UUID. onTick then calls step every ten server ticks.
 * step prunes fallen foes, credits their TP, and schedules or calls spawnWave once the field is
 * clear. Every ending goes through stop: leaving the area, falling to the health floor in step or
 * onHurt, death in onDeath, logout, or clearing the last wave. stop discards the remaining foes,
 * records Trial attempts, grants God Ki or reports a drill, then pays TP and mastery. Each foe
 * carries its owner's UUID, so onJoin refuses it once that owner has no session.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.battlepower.RosterRewardPolicy;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.GodChamberHudS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringStats;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wave trainer for the God Chamber, the Time Chamber and sanctuary drills: either an open training run
 * or the fixed five-wave Trial that grants God Ki.
 *
 * Each wave spawns foes scaled to the player's power. Once the last foe of a wave falls, the next one
 * spawns after a short pause. Foes spawn on solid ground around the player and target them.
 *
 * A fight here never kills the player. When health drops to {@link #THRESHOLD} of max the run is
 * stopped and the player is held at that floor.
 *
 * Power is read through {@link BattlePowerApply#trueValue}.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GodChamberWaves {

    /** Selectable foes keyed by index. "mixed" rolls a fresh foe from the others per spawn. */
    public static final List<String> ENEMIES = List.of(
            "saga_saibaman1", "saga_friezasoldier01", "saga_cell_jr", "saga_recoome",
            "saga_nappa", "saga_vegeta", "saga_hit", "saga_jiren", "saga_goku_black", "mixed");

    /** Foe strength as a percentage of the player's own power. */
    public static final int[] POWER_STEPS = { 25, 50, 75, 100, 150, 200, 300, 400 };

    /** Upper bounds for foes per wave and for the wave count. */
    public static final int MAX_PER_WAVE = 8;
    /**
     * clamp allows zero waves, which gives an open run that never completes on its own. step only
     * marks a run complete when waves is positive, and spawnWave then uses the message without a
     * total.
     */
    public static final int MAX_WAVES = 30;

    /**
     * enemy is an index into ENEMIES. drill is a routing code where zero means no drill. stop
     * sends a completed drill on by range: 200 and up, 100 and up, or below 100.
     */
    public record Config(boolean trial, int perWave, int waves, int enemy, int powerPct, int drill) {
        /**
         * start uses this form to rebuild a Config with the drill dropped, for Time Chamber runs
         * and for refused Trials.
         */
        public Config(boolean trial, int perWave, int waves, int enemy, int powerPct) {
            this(trial, perWave, waves, enemy, powerPct, 0);
        }

        /** Brings every field into range and snaps powerPct to the nearest step; a Trial carries no drill. */
        public Config clamp() {
            // An out-of-range selection falls to the first foe, or to the last entry, which is
            // "mixed".
            int e = Math.max(0, Math.min(ENEMIES.size() - 1, enemy));
            int p = POWER_STEPS[0];
            // The comparison is strict, so a tie keeps the lower step. For example, 125 is 25 away
            // from both 100 and 150, and 100 is found first and kept. A request of 0 becomes 25,
            // and 1000 becomes 400.
            for (int step : POWER_STEPS) if (Math.abs(step - powerPct) < Math.abs(p - powerPct)) p = step;
            // The per-wave count ends up between 1 and 8 and the wave count between 0 and 30. A
            // Trial always loses its drill code here.
            return new Config(trial, Math.max(1, Math.min(MAX_PER_WAVE, perWave)),
                    Math.max(0, Math.min(MAX_WAVES, waves)), e, p, trial ? 0 : drill);
        }
    }

    /** The player's run through the chamber, as the HUD shows it. */
    public record Status(int mode, int wave, int waves, int alive, int perWave, int cleared,
                         long earnedTp, int powerPct, int enemy) {
        /**
         * status checks the trial flag first, so a Trial never reports DRILL; a positive drill
         * code comes next, and anything else is TRAINING.
         */
        public static final int TRAINING = 0;
        public static final int TRIAL = 1;
        public static final int DRILL = 2;
    }

    /** Fixed shape of the God Trial. */
    public static final int TRIAL_PER_WAVE = 5;
    /**
     * recordAttempt stores the full wave count as "best" when a Trial completes. repairGodKi
     * therefore reads a best of at least this value as a cleared Trial.
     */
    public static final int TRIAL_WAVES = 5;

    /** Persistent-data tag holding the owning player's id on a wave foe. A foe whose session is gone is
     *  refused when it joins the world again. */
    public static final String TAG = "cysator_chamber_enemy";

    /** Stop the run when the player's health falls to this fraction of max; the player is held at it. */
    private static final double THRESHOLD = 0.05;

    /** Pause in ticks between a cleared wave and the next spawn. */
    private static final int BETWEEN_WAVES = 80;

    /** Mastery factor paid against the active form, proportional to cleared waves. */
    private static final double MASTERY_BOUT = 480.0;

    /**
     * Holds at most one session per player UUID. onTick iterates over a copy of the keys, because
     * stop removes entries while the loop runs.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * Compound under "PlayerPersisted" holding the "attempts" and "best" counters of God Trial
     * runs.
     */
    private static final String RECORD = "cysator_god_trial";

    /**
     * Mutable state of one run. wave is the number of the latest wave spawned, and cleared is the
     * last wave the player finished. alive holds the UUIDs of foes still counted as standing.
     */
    private static final class Session {
        final Config config;
        final long power;
        final boolean timeChamber;
        /** Run started inside a sanctuary for a drill. */
        boolean sanctuary;
        final Set<UUID> alive = new HashSet<>();
        int wave;
        int cleared;
        /**
         * Zero means no spawn is pending. A positive value is the game time at or after which step
         * spawns the next wave.
         */
        long nextSpawnAt = 0L;
        /** Game time the current wave spawned, used to flag foes that vanish right after spawning. */
        long lastSpawnAt;
        long earnedTp;
        boolean completed;
        /**
         * Last HUD signature sent. It starts at -1, which a real signature never equals, so the
         * first hud call always sends.
         */
        int shown = -1;
        /** Scaled reward mode, read once at start so changing the setting mid-run cannot shift the payout. */
        final boolean matched = SparkingServerConfig.scalingChamber();
        /**
         * Power is floored at 1, so the wave power and TP arithmetic never works from zero or a
         * negative value.
         */
        Session(Config c, long p, boolean timeChamber) { config = c; this.power = Math.max(1L, p); this.timeChamber = timeChamber; }
    }

    /** TP one wave foe yields at a power step: one twelfth of the roster base reward. In scaled mode
     *  below full strength, the full-strength share is scaled down by the step instead. */
    public static long perFoe(long power, int powerPct, boolean matched) {
        // In scaled mode below full strength, the TP is the full-strength share scaled linearly by
        // the step. For example, if base returned 1200, the share would be 100, and a 25% step
        // would yield 25 per foe.
        if (matched && powerPct < 100) {
            long waveFoe = Math.max(1L, RosterRewardPolicy.base(Math.max(1L, power)) / 12L);
            return Math.max(1L, Math.round(waveFoe * powerPct / 100.0));
        }
        // Otherwise the reward is based on the foe's own power. At 10000 power and a 150% step,
        // base is read at 15000 and divided by 12. The result is never below 1.
        long base = RosterRewardPolicy.base(Math.round(power * powerPct / 100.0));
        return Math.max(1L, base / 12L);
    }

    /** Scaling spec for wave foes: the power step as a factor, raised by the per-wave ramp. */
    public static FoeScale.Spec spec(int powerPct, int wave) {
        // The step factor is floored at 0.05 and grows by 5% for each wave after the first. For
        // example, 200% at wave 5 gives 2.0 times 1.2, which is 2.4. The last argument is its
        // square root, about 1.55.
        double set = Math.max(0.05, powerPct / 100.0)
                * (1.0 + WAVE_RAMP * Math.max(0, wave - 1));
        return new FoeScale.Spec(FoeScale.Grade.SOLDIER, set, Math.sqrt(set));
    }
    /** Per-wave climb in foe strength. */
    private static final double WAVE_RAMP = 0.05;

    private GodChamberWaves() {}

    public static boolean running(ServerPlayer p) { return SESSIONS.containsKey(p.getUUID()); }

    /**
     * Returns null when the player has no run. The mode is taken from the config in the same order
     * that Status documents.
     */
    public static Status status(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null) {
            return null;
        }
        int mode = s.config.trial() ? Status.TRIAL
                : s.config.drill() > 0 ? Status.DRILL : Status.TRAINING;
        return new Status(mode, s.wave, s.config.waves(), s.alive.size(),
                s.config.perWave(), s.cleared, s.earnedTp, s.config.powerPct(), s.config.enemy());
    }

    /** TP one wave foe is worth at each selectable power step, so the screen can show a wave's reward
     *  before the run starts. */
    public static long[] tpPerFoe(ServerPlayer p) {
        // The scaling setting is read live here, while a Session freezes it. The preview therefore
        // follows the current setting and not a running session's.
        long power = Math.max(1L, BattlePowerApply.trueValue(p));
        long[] out = new long[POWER_STEPS.length];
        boolean matched = SparkingServerConfig.scalingChamber();
        for (int i = 0; i < out.length; i++) out[i] = perFoe(power, POWER_STEPS[i], matched);
        return out;
    }

    public static int attempts(ServerPlayer p) {
        // A missing compound reads as empty and a missing int as 0, so a player who never tried
        // reports 0.
        return p.getPersistentData().getCompound("PlayerPersisted").getCompound(RECORD).getInt("attempts");
    }

    public static int bestWave(ServerPlayer p) {
        return p.getPersistentData().getCompound("PlayerPersisted").getCompound(RECORD).getInt("best");
    }

    /** On login, grants God Ki to players who cleared the Trial or finished the angel path but lack it. */
    @SubscribeEvent
    public static void repairGodKi(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag rec = p.getPersistentData().getCompound("PlayerPersisted").getCompound(RECORD);
        // A best value of at least five waves only comes from a completed Trial, since failed
        // attempts record the waves actually cleared.
        boolean waveLegacy = rec.getInt("best") >= TRIAL_WAVES;
        boolean angelLegacy = AngelStaffAccess.pathStage(p) >= 7;
        // grantGodKi repeats the God Ki check on the capability itself, so a second login grants
        // nothing more.
        if ((waveLegacy || angelLegacy) && !GodChamber.hasGodKi(p)) grantGodKi(p);
    }

    /**
     * Called only for Trial runs. cleared is the full wave count on completion, or the waves
     * finished before stopping otherwise.
     */
    private static void recordAttempt(ServerPlayer p, int cleared) {
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        CompoundTag rec = persisted.getCompound(RECORD);
        rec.putInt("attempts", rec.getInt("attempts") + 1);
        rec.putInt("best", Math.max(rec.getInt("best"), cleared));
        // getCompound hands back a fresh, unattached tag when none is stored. Both levels are put
        // back so the first attempt is actually saved.
        persisted.put(RECORD, rec); root.put("PlayerPersisted", persisted);
    }

    private static void hud(ServerPlayer p, Session s) {
        if (s == null) { UltraNetwork.toPlayer(p, GodChamberHudS2CPacket.hidden()); return; }
        // Send the packet only when something it shows has actually changed.
        int sig = s.wave * 1000 + s.alive.size() * 10 + (s.nextSpawnAt > 0 ? 1 : 0);
        if (sig == s.shown) return;
        s.shown = sig;
        Status st = status(p);
        UltraNetwork.toPlayer(p, new GodChamberHudS2CPacket(true, st.mode(), st.wave(), st.waves(),
                st.alive(), st.perWave(), st.cleared(), s.nextSpawnAt > 0));
    }

    /**
     * Begin a run for {@code p}. Refuses (and says why) when the player is not near Whis in the God Chamber,
     * not near Popo in the Time Chamber, not on a drill in a sanctuary, or when a run is already going.
     */
    public static void start(ServerPlayer p, Config requested) {
        // The sanctuary check comes first. Inside a sanctuary, anything but a drill away from site
        // 0 is refused with the "far" message.
        if (Sanctuaries.isIn(p)) {
            // Sanctuaries only host drill runs, and not at site 0.
            if (!requested.trial() && requested.drill() > 0 && Sanctuaries.siteOf(p) != 0) {
                if (running(p)) { p.displayClientMessage(Component.translatable("message.cysator.god_chamber.waves_running"), true); return; }
                // A sanctuary run is never a Time Chamber run. Setting the flag makes step test
                // Sanctuaries.isIn instead of a chamber area.
                Session host = new Session(requested.clamp(), BattlePowerApply.trueValue(p), false);
                host.sanctuary = true;
                SESSIONS.put(p.getUUID(), host);
                p.displayClientMessage(Component.translatable("message.cysator.god_chamber.waves_begin").withStyle(ChatFormatting.GOLD), false);
                return;
            }
            p.displayClientMessage(Component.translatable("message.cysator.god_chamber.far"), true);
            return;
        }
        boolean timeChamber = TimeChamber.isIn(p);
        // In the Time Chamber the player must be near Popo. Anywhere else they must be inside the
        // God Chamber realm and near Whis.
        if ((timeChamber ? TimeChamber.nearPopo(p) : GodChamberRealm.isIn(p) && GodChamber.nearWhis(p))) {
            if (running(p)) { p.displayClientMessage(Component.translatable("message.cysator.god_chamber.waves_running"), true); return; }
            Config raw = requested.clamp();
            // The five-argument rebuild clears both the trial flag and the drill code, so a Time
            // Chamber run is always open training.
            Config c = timeChamber ? new Config(false, raw.perWave(), raw.waves(), raw.enemy(), raw.powerPct()) : raw;
            // A player who already has God Ki and asks for the Trial gets a training run with
            // their own selection, and any drill code is dropped.
            if (c.trial() && GodChamber.hasGodKi(p)) {
                c = new Config(false, c.perWave(), c.waves(), c.enemy(), c.powerPct());
            } else if (c.trial()) {
                // The Trial ignores the selection: five waves of five mixed foes at full strength.
                c = new Config(true, TRIAL_PER_WAVE, TRIAL_WAVES, ENEMIES.size() - 1, 100);
            }
            // Power is captured once at start. Wave strength and TP use it for the whole run, even
            // if the player's power changes mid-run.
            long power = BattlePowerApply.trueValue(p);
            SESSIONS.put(p.getUUID(), new Session(c, power, timeChamber));
            p.displayClientMessage(Component.translatable(
                    c.trial() ? "message.cysator.god_chamber.trial_begin" : "message.cysator.god_chamber.waves_begin")
                    .withStyle(ChatFormatting.GOLD), false);
            return;
        }
        p.displayClientMessage(Component.translatable(
                timeChamber ? "message.cysator.time_chamber.far" : "message.cysator.god_chamber.far"), true);
    }

    /** End the run for {@code p} and remove its remaining foes. {@code thresholdReached} tells the player
     *  the run was stopped by low health; a clean exit stays quiet. */
    public static void stop(ServerPlayer p, boolean thresholdReached) {
        // The session is removed first, so running(p) is false for the rest of the stop. onHurt
        // and onDeath then leave the player alone, and a second stop returns at once.
        Session s = SESSIONS.remove(p.getUUID());
        if (s == null) return;
        ServerLevel level = p.serverLevel();
        // Foes are looked up by UUID only in the player's current level, and any found there are
        // discarded.
        for (UUID id : s.alive) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        if (thresholdReached) {
            p.displayClientMessage(Component.translatable(
                    s.config.trial() ? "message.cysator.god_chamber.trial_failed"
                                     : "message.cysator.god_chamber.stopped")
                    .withStyle(ChatFormatting.AQUA), false);
        }
        // The attempt is recorded before the HUD is hidden and before God Ki or any payout.
        if (s.config.trial()) recordAttempt(p, s.completed ? s.config.waves() : s.cleared);
        hud(p, null);
        // A completed Trial grants God Ki; a completed drill reports back to its owner by code range.
        if (s.config.trial() && s.completed) grantGodKi(p);
        // For example, code 205 reports Lessons entry 5, code 103 reports Demands entry 3, and
        // code 7 goes to AngelPath unchanged.
        if (s.config.drill() > 0 && s.completed) {
            int code = s.config.drill();
            if (code >= 200) Lessons.cleared(p, code - 200);
            else if (code >= 100) Demands.showCleared(p, code - 100);
            else AngelPath.drillCompleted(p, code);
        }
        // The payout runs on every stop with something earned, including failures and disconnects.
        // TP from fallen foes and mastery for cleared waves are therefore kept.
        payOut(p, s);
    }

    /**
     * The skill is registered and then set to level 1, and the stats are synced to the player and
     * everyone tracking them. Nothing happens when the capability is absent.
     */
    private static void grantGodKi(ServerPlayer p) {
        // Idempotent: players who already have God Ki are skipped.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(t -> {
            if (GodChamber.hasGodKi(t)) return;
            t.getSkills().registerDefaultSkill("godkienhancement", 1);
            t.getSkills().setSkillLevel("godkienhancement", 1);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
            p.displayClientMessage(Component.translatable("message.cysator.god_chamber.complete").withStyle(ChatFormatting.GOLD), false);
            CysaTor.LOGGER.info("[GodChamber] {} cleared every wave of the God Trial; God Ki unlocked.", p.getGameProfile().getName());
        });
    }

    private static void payOut(ServerPlayer p, Session s) {
        // A run that cleared no wave and earned no TP ends without a message or sync.
        if (s.cleared <= 0 && s.earnedTp <= 0) return;
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(t -> {
            // earnedTp is a long, so it is capped at the int maximum before the cast.
            t.getResources().addTrainingPoints((int) Math.min(Integer.MAX_VALUE, s.earnedTp), false);
            com.dragonminez.common.stats.character.Character c = t.getCharacter();
            String group = c.getActiveFormGroup(), form = c.getActiveForm();
            FormConfig.FormData data = c.getActiveFormData();
            // Mastery is paid only when an active form group and form are set and their data has a
            // positive passive mastery rate.
            boolean mastery = group != null && !group.isEmpty() && form != null && !form.isEmpty()
                    && data != null && data.getPassiveMasteryEveryFiveSeconds() != null
                    && data.getPassiveMasteryEveryFiveSeconds() > 0;
            // Cleared waves also pay mastery to the active form, on top of TP.
            if (mastery) c.gainMastery(group, form, data.getPassiveMasteryEveryFiveSeconds() * MASTERY_BOUT * s.cleared / 4.0);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
            p.displayClientMessage(Component.translatable(
                    mastery ? "message.cysator.god_chamber.paid_mastery" : "message.cysator.god_chamber.paid",
                    s.cleared, s.earnedTp).withStyle(ChatFormatting.GOLD), false);
        });
    }

    private static EntityType<?> typeAt(int enemy) {
        String id = ENEMIES.get(Math.max(0, Math.min(ENEMIES.size() - 1, enemy)));
        // nextInt(size - 1) picks among every entry except the last, so "mixed" never rolls
        // itself.
        if ("mixed".equals(id)) id = ENEMIES.get(RANDOM.nextInt(ENEMIES.size() - 1)); // roll per spawn
        // The dragonminez namespace is tried before cysator. If neither has the id registered,
        // the result is null, and spawnWave logs that.
        for (String ns : new String[] { "dragonminez", "cysator" }) {
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(ns, id);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(loc)) return ForgeRegistries.ENTITY_TYPES.getValue(loc);
        }
        return null;
    }

    /** A free spot on solid ground around the player, preferring one with a clear line of sight to the
     *  player's eyes. Each candidate is checked against the foe's own collision box. If no visible spot
     *  is found, the first hidden one is used, and failing that the player's position. */
    private static Vec3 spawnSpot(ServerLevel level, ServerPlayer p, Mob probe) {
        BlockPos origin = p.blockPosition();
        Vec3 eyes = p.getEyePosition();
        Vec3 hidden = null;
        // There are 32 tries. The first 20 use a ring 7 to 13 blocks out, and the last 12 fall
        // back to 3 to 7 blocks.
        for (int i = 0; i < 32; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = i < 20 ? 7 + RANDOM.nextDouble() * 6 : 3 + RANDOM.nextDouble() * 4;
            int x = Mth.floor(origin.getX() + 0.5 + Math.cos(a) * r);
            int z = Mth.floor(origin.getZ() + 0.5 + Math.sin(a) * r);
            // Scans from three blocks above to four below the player's level, top down. The first
            // height with a collidable block below and room for the foe's box wins.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos feet = new BlockPos(x, origin.getY() + dy, z);
                BlockPos ground = feet.below();
                if (level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) continue;
                if (!level.noCollision(probe, probe.getType().getAABB(x + 0.5, feet.getY(), z + 0.5))) continue;
                Vec3 spot = new Vec3(x + 0.5, feet.getY(), z + 0.5);
                Vec3 head = spot.add(0, probe.getType().getHeight() * 0.85, 0);
                // Casts from 85% of the foe's height to the player's eyes, against block colliders
                // only with fluids ignored. A miss means nothing blocks the view.
                boolean seen = level.clip(new ClipContext(head, eyes, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, probe)).getType() == HitResult.Type.MISS;
                if (seen) return spot;
                if (hidden == null) hidden = spot;
                // Each angle contributes at most its highest valid spot, whether visible or not,
                // before the next angle is tried.
                break;
            }
        }
        return hidden != null ? hidden : p.position();
    }

    private static void spawnWave(ServerPlayer p, Session s, long now) {
        // The wave counter rises before anything spawns, so the ramp and the messages use the new
        // number. For example, wave 11 gives a ramp of 1.5, and 20000 power at 75% becomes 22500.
        s.wave++;
        s.lastSpawnAt = now;
        ServerLevel level = p.serverLevel();
        // Each wave is a little stronger than the last.
        double ramp = 1.0 + WAVE_RAMP * (s.wave - 1);
        long foePower = Math.max(1L, Math.round(s.power * (s.config.powerPct() / 100.0) * ramp));
        // In scaled mode the player is measured once for the whole wave.
        FoeScale.Measure observer = s.matched ? FoeScale.measure(p) : null;
        FoeScale.Spec spec = spec(s.config.powerPct(), s.wave);
        int spawned = 0;
        for (int i = 0; i < s.config.perWave(); i++) {
            // typeAt runs once per foe, so a "mixed" wave rolls a new type for each spawn.
            EntityType<?> type = typeAt(s.config.enemy());
            Entity e = type == null ? null : type.create(level);
            if (!(e instanceof Mob mob)) {
                // Log what could not be created instead of skipping silently.
                CysaTor.LOGGER.warn("[GodChamber] wave foe {} could not be created (enemy setting {}).", type, s.config.enemy());
                continue;
            }
            Vec3 at = spawnSpot(level, p, mob);
            mob.moveTo(at.x, at.y, at.z, RANDOM.nextFloat() * 360f, 0f);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.MOB_SUMMONED, null, null);
            mob.setPersistenceRequired();
            // The owner tag is written before addFreshEntity. When the foe joins, onJoin finds the
            // live session and lets it in.
            mob.getPersistentData().putUUID(TAG, p.getUUID());
            ArenaSpawnGuard.ours(mob);
            SpawnRollers.exempt(mob, "chamber_wave");
            if (!level.addFreshEntity(mob)) {
                // Another mod's spawn handler cancelled the wave foe; nothing else reports that.
                CysaTor.LOGGER.warn("[GodChamber] wave foe {} was refused by the world at {} in {} (another mod cancelled its spawn).",
                        ForgeRegistries.ENTITY_TYPES.getKey(type), mob.blockPosition(), level.dimension().location());
                continue;
            }
            // Scale the foe to the player; fall back to flat sparring stats when that is off or fails.
            if (observer == null || !FoeScale.fit(mob, spec, observer, 1, 0.0)) {
                SparringStats.apply(mob, foePower);
            }
            // Saga foes must not transform during a wave.
            if (mob instanceof DBSagasEntity saga) {
                saga.setTransformationDisabled(true);
                // Sets the persistent flag alongside the direct call.
                mob.getPersistentData().putBoolean(PREVENT, true);
            }
            mob.setTarget(p);
            // Only foes the world accepted are tracked and counted as spawned.
            s.alive.add(mob.getUUID());
            spawned++;
        }
        p.displayClientMessage(Component.translatable(
                s.config.waves() > 0 ? "message.cysator.god_chamber.wave_of" : "message.cysator.god_chamber.wave", s.wave, s.config.waves())
                .withStyle(ChatFormatting.YELLOW), true);
        // No foe spawned: retry this same wave after the usual pause instead of counting it as cleared.
        if (spawned == 0) {
            // With the wave pulled back and a spawn pending, step's clear check stays false, since
            // it needs no pending spawn. The retry branch then spawns this wave again after the
            // pause. For the first wave, this also skips the immediate-spawn branch.
            s.wave--; // the next attempt is still this wave, not the one after it
            s.nextSpawnAt = now + BETWEEN_WAVES;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Acts only at the end of every tenth server tick, and only while any run exists.
        if (e.phase != TickEvent.Phase.END || SESSIONS.isEmpty() || e.getServer().getTickCount() % 10 != 0) return;
        for (UUID id : List.copyOf(SESSIONS.keySet())) {
            Session s = SESSIONS.get(id);
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
            // A session whose player is offline is dropped without stop. No payout or record
            // happens then, and onJoin later refuses its foes.
            if (p == null || s == null) { if (p != null) stop(p, false); else SESSIONS.remove(id); continue; }
            step(p, s, p.serverLevel().getGameTime());
        }
    }

    /** One step of a run: end it if the player has left the area or died, track their foes, pay for the
     *  fallen, and advance the wave when the field is clear. */
    private static void step(ServerPlayer p, Session s, long now) {
        // Leaving ends the run quietly.
        if (!(s.sanctuary ? Sanctuaries.isIn(p)
                : s.timeChamber ? TimeChamber.isIn(p) : GodChamberRealm.isIn(p)) || !p.isAlive()) {
            stop(p, false);
            return;
        }
            // The area check runs first and stops quietly. Otherwise health at or below the floor
            // stops with the low-health message, even when onHurt did not catch it.
            if (p.getHealth() <= p.getMaxHealth() * THRESHOLD) { stop(p, true); return; }

            ServerLevel level = p.serverLevel();
            // Foes that fell since the last step pay their TP; the rest keep hunting the player.
            int before = s.alive.size();
            // A foe that is dead, or cannot be found in the player's current level, counts as
            // fallen and pays TP below.
            s.alive.removeIf(id -> { Entity e = level.getEntity(id); return e == null || !e.isAlive(); });
            int fell = before - s.alive.size();
            // The 40-tick window starts at the current wave's spawn time.
            if (fell > 0 && now - s.lastSpawnAt < 40) {
                // Foes gone right after spawning usually mean something else removed them; log it.
                CysaTor.LOGGER.warn("[GodChamber] {} of {}'s wave {} foes were gone within {} ticks of spawning.",
                        fell, p.getGameProfile().getName(), s.wave, now - s.lastSpawnAt);
            }
            // For example, 3 foes falling at 30 TP each add 90.
            if (fell > 0) s.earnedTp += fell * perFoe(s.power, s.config.powerPct(), s.matched);
            // Foes whose target is missing or dead are pointed back at the player.
            for (UUID id : s.alive) {
                if (level.getEntity(id) instanceof Mob m
                        && (m.getTarget() == null || !m.getTarget().isAlive())) m.setTarget(p);
            }
            // Requiring no pending spawn makes this fire once per wave, because it then sets
            // nextSpawnAt. The journal gets the newly cleared waves, normally one.
            if (s.alive.isEmpty() && s.wave > 0 && s.nextSpawnAt == 0) {
                Journal.progress(p, Missions.Trigger.WAVES,
                        Math.max(0, s.wave - s.cleared));
                s.cleared = s.wave;
                // Only runs with a wave limit can complete. An open run keeps scheduling waves
                // until it is stopped.
                if (s.config.waves() > 0 && s.wave >= s.config.waves()) {
                    // The last wave is cleared: the run is complete.
                    s.completed = true;
                    p.displayClientMessage(Component.translatable("message.cysator.god_chamber.all_cleared")
                            .withStyle(ChatFormatting.GREEN), false);
                    stop(p, false);
                    return;
                }
                // For example, a wave cleared at game time 1000 schedules the next for 1080. Since
                // steps come every ten ticks, it spawns on the first step at or after that time.
                s.nextSpawnAt = now + BETWEEN_WAVES;
            }
            // The first wave spawns on the first step after start. Later waves wait until the
            // pending time has passed.
            if (s.alive.isEmpty() && ((s.wave == 0 && s.nextSpawnAt == 0)
                    || (s.nextSpawnAt > 0 && now >= s.nextSpawnAt))) {
                s.nextSpawnAt = 0;
                spawnWave(p, s, now);
            }
            // Called last, so the HUD reflects the foes pruned and spawned in this step.
            hud(p, s);
    }

    /** Run one step for {@code p} at the given game time, so a test can drive the clock. */
    public static void stepForTest(ServerPlayer p, long serverGameTime) {
        Session s = SESSIONS.get(p.getUUID());
        // A player without a run is ignored.
        if (s != null) step(p, s, serverGameTime);
    }

    /** Finish the run as if the final wave had fallen, paying for the foes still standing. Refused when
     *  there is no run or it has no wave limit. */
    public static boolean completeForTest(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null || s.config.waves() <= 0) return false;
        // Foes still standing are paid as if they had fallen, and stop discards them afterwards.
        s.earnedTp += s.alive.size() * perFoe(s.power, s.config.powerPct(), s.matched);
        // The journal is credited with the waves not yet cleared. For example, a 5-wave run with 2
        // cleared adds 3.
        int remaining = Math.max(0, s.config.waves() - s.cleared);
        Journal.progress(p, Missions.Trigger.WAVES, remaining);
        s.wave = s.config.waves();
        s.cleared = s.wave;
        s.completed = true;
        p.displayClientMessage(Component.translatable("message.cysator.god_chamber.all_cleared")
                .withStyle(ChatFormatting.GREEN), false);
        stop(p, false);
        return true;
    }

    /** A snapshot of the foes a player is currently fighting, for tests. */
    public static Set<UUID> foesForTest(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        // Returns an immutable copy, so callers see the set as it was and cannot change the
        // session.
        return s == null ? Set.of() : Set.copyOf(s.alive);
    }

    /** A hit that would take the player to the health floor is cancelled and ends the run instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent e) {
        // Only players in a run are touched, and the handler runs at the highest priority, ahead
        // of other listeners.
        if (!(e.getEntity() instanceof ServerPlayer p) || !running(p)) return;
        float taken = e.getAmount();
        // Damage from a living source is first capped when FoeScale owns the foe, then reduced by
        // the guard. The floor is checked against that reduced amount.
        if (e.getSource().getEntity() instanceof LivingEntity foe) {
            if (FoeScale.owns(foe)) {
                taken = FoeScale.capped(p, taken, FoeScale.cap(foe));
            }
            taken = FoeScale.afterGuard(p, taken);
        }
        // For example, at 200 max health the floor is 10. With 25 health, a hit reduced to 16
        // would leave 9, so it is cancelled, health is set to 10, and the run stops.
        if (p.getHealth() - taken <= p.getMaxHealth() * THRESHOLD) {
            e.setCanceled(true);
            // The floor is never below 1 health, even for very small max health.
            p.setHealth(Math.max(1f, p.getMaxHealth() * (float) THRESHOLD));
            stop(p, true);
        }
    }

    /** Death during a run is cancelled: the run stops and the player is held at the health floor. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !running(p)) return;
        // Health is set before stop, so the player is already at the floor when the payout and
        // messages run.
        e.setCanceled(true);
        p.setHealth(Math.max(1f, p.getMaxHealth() * (float) THRESHOLD));
        stop(p, true);
    }

    /** A disconnect ends the run and removes its foes. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // This is a normal quiet stop, so earned TP is still paid and a Trial attempt is recorded.
        if (e.getEntity() instanceof ServerPlayer p) stop(p, false);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Only server-side living entities carrying the owner tag are checked.
        if (e.getLevel().isClientSide()
                || !(e.getEntity() instanceof LivingEntity living)
                || !living.getPersistentData().hasUUID(TAG)) {
            return;
        }
        UUID owner = living.getPersistentData().getUUID(TAG);
        Session s = SESSIONS.get(owner);
        // The foe is refused only when its owner has no session at all. Membership in the
        // session's alive set is not checked.
        if (s == null) e.setCanceled(true);
    }

    // Persistent-data flag that keeps a saga foe from transforming.
    private static final String PREVENT = "dmz_quest_no_transform";
}
