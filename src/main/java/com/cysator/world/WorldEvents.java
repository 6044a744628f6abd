/*
 * Runs timed, multi-wave fights against spawned foes for single players, with each event and every
 * schedule keyed by the owner's UUID in static maps. The end-phase server tick does three things:
 * it steps every running event, it fires any ambush that is due, and every hundred ticks it rolls
 * each player's chance of an Earth event. start, call, rollNow and the command builder can also
 * begin an event. Each wave is announced first and lands a beat later, and kills are counted
 * through death events. After the last wave is cleared, win pays out and end removes everything
 * and sets a quiet period. Each foe carries its owner's id under TAG, which is how death and join
 * events find the foe's event.
 */
package com.cysator.world;

import com.cysator.CysaTor;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.battlepower.RosterRewardPolicy;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.UltraNetwork;
import com.cysator.net.WorldEventFxS2CPacket;
import com.cysator.net.WorldEventS2CPacket;
import com.cysator.sound.UltraSounds;
import com.cysator.sparring.SparringStats;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Invasions, raids, outbreaks and ambushes.
 *
 * <p>One global loop does both kinds of work: it rolls for ordinary events on
 * Earth and starts ambushes a moment after a player lands in another
 * universe. Foes can be matched to the fighters who are there, more fighters
 * bring more foes, and a finished event pays training points to everyone who
 * was there.</p>
 *
 * <p>State is in-memory and ends on logout or server stop, by design: a foe
 * left standing across a shutdown must not resurface for someone who was not
 * even online for it.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class WorldEvents {
    /**
     * Persistent-data key that holds the owner's UUID on every event foe. onDeath, onJoin and
     * inAFight read it to tell event foes from any other saga foe.
     */
    public static final String TAG = "cysator_event_foe";

    private static final int CHECK_TICKS = 20 * 60;        // one roll a minute
    /**
     * A non-ambush event's first wave comes FIRST_WAVE_AFTER ticks after start; an ambush waits
     * only ten. A cleared wave then rests for BETWEEN_WAVES. step runs on every tenth tick only,
     * so each of these delays can run up to nine ticks late.
     */
    private static final int FIRST_WAVE_AFTER = 70;
    private static final int BETWEEN_WAVES = 70;
    /**
     * LIFETIME is 7200 ticks, six minutes at twenty ticks a second. AMBUSH_DELAY is the wait
     * between scheduling an ambush and starting it. LANDING is the beat between announcing a wave
     * and landing it, and it is also sent to clients as the length of the effect.
     */
    private static final int LIFETIME = 20 * 60 * 6;
    private static final int AMBUSH_DELAY = 110;
    private static final int LANDING = 20;

    /** Range inside which players see and join an event's bar. */
    private static final double JOIN_RANGE = 72.0;
    /** Distance past which a foe is brought back to the event's owner. */
    private static final double LEAVE_RANGE = 128.0;

    /** Radius in which another saga foe means a fight is already going on. */
    private static final double FIGHT_RANGE = 48.0;

    /**
     * All keyed by player UUID: the running event, the tick of the next Earth roll, the tick
     * before which Earth rolls and landings start nothing, and the tick and universe of a
     * scheduled ambush. AMBUSH_AT and AMBUSH_UNIVERSE are written and removed together.
     */
    private static final Map<UUID, Running> RUNNING = new HashMap<>();
    private static final Map<UUID, Integer> NEXT_CHECK = new HashMap<>();
    private static final Map<UUID, Integer> QUIET_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> AMBUSH_AT = new HashMap<>();
    private static final Map<UUID, Integer> AMBUSH_UNIVERSE = new HashMap<>();
    /** Tick at which each player last called an event on demand. */
    private static final Map<UUID, Integer> CALLED_AT = new HashMap<>();
    /**
     * 9600 ticks, or eight minutes.
     */
    private static final int CALL_REST = 20 * 60 * 8;
    private static final Random RANDOM = new Random();

    /**
     * Foe ids are drawn from the foes array at random, so an entry listed twice doubles its odds.
     * The officer, when set, takes the first slot of the last wave only.
     */
    public enum Kind {
        //   key,         waves, colour,                foes, officer,                         foes per wave, foe power
        INVASION("invasion", 3, BossEvent.BossBarColor.PURPLE,
                new String[]{"saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03"},
                "saga_cui", 4, 1.00),
        RAID("raid", 3, BossEvent.BossBarColor.RED,
                new String[]{"red_ribbon_soldier", "red_ribbon_soldier", "robot1", "robot2", "robot3"},
                "robotxv", 4, 0.90),
        OUTBREAK("outbreak", 2, BossEvent.BossBarColor.GREEN,
                new String[]{"saga_saibaman1", "saga_saibaman2", "saga_saibaman3",
                        "saga_saibaman4", "saga_saibaman5", "saga_saibaman6"}, null, 6, 0.60),
        AMBUSH("ambush", 2, BossEvent.BossBarColor.BLUE,
                new String[]{"saga_morosoldier", "saga_slug_soldier", "saga_friezasoldier02", "robot3"}, null, 6, 1.00);

        final String key;
        final int waves;
        final BossEvent.BossBarColor colour;
        final String[] foes;
        final String officer;
        /** Foes in the first wave; each wave brings one more. */
        final int perWave;
        /** This kind's share of the player's power, per foe. */
        final double power;

        Kind(String key, int waves, BossEvent.BossBarColor colour, String[] foes,
             String officer, int perWave, double power) {
            this.key = key; this.waves = waves; this.colour = colour;
            this.foes = foes; this.officer = officer; this.perWave = perWave;
            this.power = power;
        }
    }

    /**
     * One player's event. alive holds the UUIDs of landed foes still standing and pending holds
     * the foes announced but not yet spawned; their two sizes together are the foes left. wave
     * counts waves begun. resting marks that the gap before the next wave is already set. toldLeft
     * is the last count sent to viewers.
     */
    private static final class Running {
        final Kind kind; final int universe; final ResourceKey<Level> world;
        final long power; final ServerBossEvent bar; final Set<UUID> alive = new HashSet<>();
        final int endsAt; final java.util.List<Pending> pending = new java.util.ArrayList<>(); int wave; int waveSize;
        int nextWaveAt; int landAt; int toldLeft = -1;
        int defeated; boolean resting = true;
        /** Foes matched to the fighters who are there, if the config allows it. */
        final boolean matched; double numbers = 1.0; double worth;

        /**
         * Captures the owner's current dimension, and step ends the event if the owner leaves it.
         * The bar is built with no viewers; start and step add them. An ambush's first wave is due
         * ten ticks after start.
         */
        Running(Kind kind, int universe, ServerPlayer player, long power, int now) {
            this.kind = kind; this.universe = universe;
            this.world = player.m_9236_().m_46472_(); this.power = power;
            this.matched = SparkingServerConfig.scalingWorldEvents();
            this.bar = new ServerBossEvent(title(kind, universe, 0), kind.colour,
                    BossEvent.BossBarOverlay.NOTCHED_6);
            this.bar.m_8321_(false);
            this.nextWaveAt = now + (kind == Kind.AMBUSH ? 10 : FIRST_WAVE_AFTER);
            this.endsAt = now + LIFETIME;
        }
    }

    /** A foe that is announced and waits to land at its spot. */
    private record Pending(EntityType<?> type, Vec3 at, boolean officer) {}

    private WorldEvents() {}

    /**
     * phase marks the moment: 0 at start, 1 when a wave is announced, 2 for a count update or a
     * new viewer, 3 for a win, 4 when ended with a message, 5 when ended silently or when a viewer
     * leaves. The foes-left field counts standing and pending foes together.
     */
    private static WorldEventS2CPacket packet(int phase, Running r, int reward) {
        return new WorldEventS2CPacket(phase, r.kind.ordinal(), r.universe, r.wave,
                r.kind.waves, r.alive.size() + r.pending.size(), r.waveSize, reward);
    }

    /**
     * Wave zero gives the bare name. Any later wave wraps it in the bar label with the wave and
     * the total, e.g. wave 2 of an invasion's 3. Ambush names take the universe number as an
     * argument.
     */
    private static Component title(Kind kind, int universe, int wave) {
        Component name = kind == Kind.AMBUSH
                ? Component.m_237110_("event.cysator.ambush.name", universe)
                : Component.m_237115_("event.cysator." + kind.key + ".name");
        return wave <= 0 ? name
                : Component.m_237110_("event.cysator.bar", name, wave, kind.waves);
    }

    // ------------------------------------------------------------------
    // Queries.
    // ------------------------------------------------------------------

    public static boolean running(ServerPlayer player) {
        // True only while the player owns an event; watching someone else's bar does not count.
        return RUNNING.containsKey(player.m_20148_());
    }

    /** A living survival player with a character, under open sky on the
     *  Overworld and not already in a fight. */
    private static boolean onOpenEarth(ServerPlayer player) {
        // Every test must pass. A player without the stats capability counts as having no
        // character.
        return player.m_9236_().m_46472_().equals(Level.f_46428_)
                && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                && player.f_8941_.m_9290_() != GameType.ADVENTURE
                && !player.m_20159_() && !player.m_5803_()
                && player.m_284548_().m_45527_(player.m_20183_().m_7494_())
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(s -> s.getStatus().isHasCreatedCharacter()).orElse(false)
                && !inAFight(player);
    }

    /** Another foe on top of him would be its own squabble, not an event. */
    private static boolean inAFight(ServerPlayer player) {
        // Foes carrying TAG are excluded, so a player's own or another event's foes never make
        // this true.
        return !player.m_284548_().m_6443_(DBSagasEntity.class,
                player.m_20191_().m_82400_(FIGHT_RANGE),
                fo -> fo.m_6084_() && !fo.getPersistentData().m_128403_(TAG)).isEmpty();
    }

    // ------------------------------------------------------------------
    // The loop.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the end phase is handled, so the body runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // now is the server tick counter, and every schedule in this class is compared against it.
        int now = server.m_129921_();

        // The key set is copied because end, reached through step, removes entries while the loop
        // runs. An owner who went offline has the event ended silently.
        if (!RUNNING.isEmpty() && now % 10 == 0) {
            for (UUID id : new ArrayList<>(RUNNING.keySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                Running running = RUNNING.get(id);
                if (player == null || running == null) { end(server, id, null); continue; }
                step(player, running, now);
            }
        }

        // A due entry is removed before anything else, so each ambush fires at most once. If the
        // player is offline, dead, spectating or already running an event, the ambush is simply
        // lost.
        if (!AMBUSH_AT.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = AMBUSH_AT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> entry = it.next();
                if (now < entry.getValue()) continue;
                it.remove();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                Integer universe = AMBUSH_UNIVERSE.remove(entry.getKey());
                if (player == null || universe == null || !player.m_6084_() || player.m_5833_() || running(player)) continue;
                start(player, Kind.AMBUSH, universe);
            }
        }

        // Earth rolls happen only on ticks divisible by 100. A player seen for the first time gets
        // a first check three minutes away instead of a roll. Each check pushes the next one a
        // minute ahead, whether or not the later tests pass.
        if (now % 100 != 0 || !SparkingServerConfig.worldEvents()) return;
        double minutes = SparkingServerConfig.earthEventMinutes();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            Integer next = NEXT_CHECK.get(id);
            if (next == null) { NEXT_CHECK.put(id, now + CHECK_TICKS * 3); continue; }
            if (now < next) continue;
            NEXT_CHECK.put(id, now + CHECK_TICKS);
            if (running(player) || now < QUIET_UNTIL.getOrDefault(id, 0)) continue;
            if (!onOpenEarth(player) || near(player) != null) continue;
            // The chance per check is one in earthEventMinutes, so 20 gives 5%; a value at or
            // below one starts an event on every check. On ten sides, 0 to 4 picks an invasion, 5
            // to 7 a raid and 8 to 9 an outbreak, always in universe 7.
            if (RANDOM.nextDouble() >= 1.0 / Math.max(1.0, minutes)) continue;
            int roll = RANDOM.nextInt(10);
            start(player, roll < 5 ? Kind.INVASION : roll < 8 ? Kind.RAID : Kind.OUTBREAK, 7);
        }
    }

    /**
     * Called when a player lands in another universe. If the dice allow it,
     * an ambush is scheduled a moment later rather than on the landing tick.
     */
    public static void landed(ServerPlayer player, int universe) {
        // Universe 7 is left to the Earth rolls, and only universes 1 to 12 qualify otherwise. A
        // later landing overwrites an ambush that is still waiting and restarts its delay.
        if (!SparkingServerConfig.worldEvents() || universe == 7
                || universe < 1 || universe > 12 || running(player)) return;
        if (player.m_5833_() || player.m_7500_()) return;
        int now = player.f_8924_.m_129921_();
        if (now < QUIET_UNTIL.getOrDefault(player.m_20148_(), 0)) return;
        // ambushChance works as a probability: 0.25 schedules an ambush on about a quarter of
        // qualifying landings.
        if (RANDOM.nextDouble() >= SparkingServerConfig.ambushChance()) return;
        AMBUSH_AT.put(player.m_20148_(), now + AMBUSH_DELAY);
        AMBUSH_UNIVERSE.put(player.m_20148_(), universe);
    }

    /**
     * Returns some other owner's event whose owner is in the same level and within JOIN_RANGE, or
     * null. The first match in map order wins, and the player's own event is skipped.
     */
    private static Running near(ServerPlayer player) {
        for (Map.Entry<UUID, Running> entry : RUNNING.entrySet()) {
            ServerPlayer other = player.f_8924_.m_6846_().m_11259_(entry.getKey());
            if (other != null && other != player && other.m_9236_() == player.m_9236_()
                    && other.m_20280_(player) < JOIN_RANGE * JOIN_RANGE) return entry.getValue();
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Called on demand.
    // ------------------------------------------------------------------

    /**
     * Starts an Earth event on demand; after an answered call the player has
     * to wait CALL_REST ticks before the next one.
     */
    public static Component call(ServerPlayer player) {
        // The running check comes before the rest check. A stored call tick that lies ahead of now
        // is ignored instead of blocking.
        int now = player.f_8924_.m_129921_();
        Integer last = CALLED_AT.get(player.m_20148_());
        if (running(player)) return Component.m_237115_("event.cysator.call.running").m_130940_(ChatFormatting.GRAY);
        if (last != null && now - last < CALL_REST && now >= last) {
            // Remaining minutes round down, with a floor of one. For example, 3000 ticks after a
            // call, (9600 − 3000) / 1200 gives 5.
            int wait = Math.max(1, (CALL_REST - (now - last)) / 1200);
            return Component.m_237110_("event.cysator.call.resting", wait).m_130940_(ChatFormatting.GRAY);
        }
        // Unlike the timed roll, a call ignores QUIET_UNTIL and skips the dice. The rest timer is
        // stamped only after start succeeds.
        if (!SparkingServerConfig.worldEvents() || !onOpenEarth(player) || near(player) != null)
            return Component.m_237115_("event.cysator.call.not_here").m_130940_(ChatFormatting.GRAY);
        int roll = RANDOM.nextInt(10);
        Kind kind = roll < 5 ? Kind.INVASION : roll < 8 ? Kind.RAID : Kind.OUTBREAK;
        if (!start(player, kind, 7))
            return Component.m_237115_("event.cysator.call.not_here").m_130940_(ChatFormatting.GRAY);
        CALLED_AT.put(player.m_20148_(), now);
        return Component.m_237115_("event.cysator.call.answered").m_130940_(ChatFormatting.GOLD);
    }

    public static boolean start(ServerPlayer player, Kind kind, int universe) {
        if (running(player)) return false;
        int now = player.f_8924_.m_129921_();

        // Flat power for unmatched foes, never below 50. For example, battle power 10,000 for a
        // raid (0.90) at eventPowerPercent 100 gives 9,000. The event is registered before any
        // viewer is added, so running already answers true.
        long power = Math.max(50, Math.round(BattlePowerApply.trueValue(player) * kind.power
                * SparkingServerConfig.eventPowerPercent() / 100.0));
        Running running = new Running(kind, universe, player, power, now);
        RUNNING.put(player.m_20148_(), running);

        title(kind, universe, 0);
        Component line = kind == Kind.AMBUSH
                ? Component.m_237110_("event.cysator.ambush.line", universe)
                : Component.m_237115_("event.cysator." + kind.key + ".line");
        SoundEvent sting = kind == Kind.AMBUSH
                ? UltraSounds.AMBUSH_STING.get() : UltraSounds.INVASION_ALARM.get();
        // Each witness joins the bar, gets the phase-0 packet and hears the sting, which is the
        // ambush sting only for ambushes.
        for (ServerPlayer near : witnesses(player)) {
            running.bar.m_6543_(near);
            UltraNetwork.toPlayer(near, packet(0, running, 0));
            near.m_6330_(sting, SoundSource.HOSTILE, 1.0F, 1.0F);
        }
        com.cysator.CysaTor.LOGGER.info("[WorldEvents] {} begins for {} in {} (foes {}).",
                kind, player.m_36316_().getName(), player.m_9236_().m_46472_().m_135782_(),
                running.matched ? "matched to the fighters who are there" : "at battle power " + power);
        return true;
    }

    // ------------------------------------------------------------------
    // Scaling.
    // ------------------------------------------------------------------

    /** The scaling spec of a foe of this kind and wave; officers count as
     *  named foes, and later waves hit harder. */
    public static FoeScale.Spec spec(Kind kind, int wave, boolean officer) {
        // zen is eventPowerPercent divided by 70, floored at 0.10, so 70 gives 1.0 and 35 gives
        // 0.5. Each wave past the first adds 12% to the first factor and 5% to the second, and the
        // second also grows only with the square root of zen. Wave 3 at percent 70 scales by 1.24
        // and 1.10. Fodder uses the kind's power for both spec values, with the first never below
        // 0.75.
        double zen = Math.max(0.10, SparkingServerConfig.eventPowerPercent() / 70.0);
        double ramp = Math.max(0, wave - 1);
        FoeScale.Spec base = officer ? FoeScale.Spec.of(FoeScale.Grade.NAMED)
                : new FoeScale.Spec(FoeScale.Grade.FODDER, Math.max(0.75, kind.power), kind.power);
        return base.times(zen * (1.0 + 0.12 * ramp), Math.sqrt(zen) * (1.0 + 0.05 * ramp));
    }

    /** Foe count multiplier for this many fighters, counting at most six.
     *  Never below one. */
    public static double numbers(int fighters) {
        // Each fighter past the first adds 35%. Three fighters give 1.7, ten count as six for
        // 2.75, and zero or one give 1.0.
        return 1.0 + 0.35 * Math.max(0, Math.min(6, fighters) - 1);
    }

    /** The owner plus every living bar viewer in the same world who is
     *  neither a spectator nor in creative. */
    private static java.util.List<ServerPlayer> fighters(ServerPlayer player, Running running) {
        // The owner always comes first, even when dead or elsewhere, so the list is never empty.
        // Only viewers are filtered.
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        out.add(player);
        for (ServerPlayer other : running.bar.m_8324_()) {
            if (other == player || !other.m_6084_() || other.m_5833_() || other.m_7500_()) continue;
            if (other.m_9236_() != player.m_9236_()) continue;
            out.add(other);
        }
        return out;
    }

    /** Who should be SHOWN the show. */
    private static java.util.List<ServerPlayer> witnesses(ServerPlayer player) {
        // The owner plus everyone in the owner's level within JOIN_RANGE, whatever their game
        // mode.
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other != player && other.m_20280_(player) >= JOIN_RANGE * JOIN_RANGE) continue;
            out.add(other);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // The fight moving through waves.
    // ------------------------------------------------------------------

    private static void step(ServerPlayer player, Running running, int now) {
        // The event ends if its level is gone, the owner is dead or in another dimension, or time
        // ran out. Only a living owner at timeout gets the withdrew message; every other case here
        // ends silently.
        MinecraftServer server = player.f_8924_;
        ServerLevel level = server.m_129880_(running.world);

        if (level == null || !player.m_6084_() || !player.m_9236_().m_46472_().equals(running.world)
                || now >= running.endsAt) {
            end(server, player.m_20148_(), player.m_6084_() && now >= running.endsAt ? "event.cysator.withdrew" : null);
            return;
        }

        // Who is following the fight, with the event standing at its centre.
        running.alive.removeIf(id -> {
            // Drops any UUID that no longer resolves to a living entity in the level. onDeath
            // removes most kills; this catches foes that vanished some other way, and they are not
            // counted as defeated.
            Entity foe = level.m_8791_(id);
            return !(foe instanceof LivingEntity living) || !living.m_6084_();
        });
        // The bar follows the owner, not the foes. Anyone in the owner's level within JOIN_RANGE
        // is added with a phase-2 packet, and anyone who drifted out is removed with a phase-5
        // packet. Viewers in other levels are not visited here.
        for (ServerPlayer other : level.m_6907_()) {
            boolean in = other == player || other.m_20280_(player) < JOIN_RANGE * JOIN_RANGE;
            if (in && !running.bar.m_8324_().contains(other)) { running.bar.m_6543_(other);
                UltraNetwork.toPlayer(other, packet(2, running, 0));
            } else if (!in && running.bar.m_8324_().contains(other)) { running.bar.m_6539_(other);
                UltraNetwork.toPlayer(other, packet(5, running, 0));
            }
        }

        // Tell the viewers whenever the number of foes left changes.
        int leftNow = running.alive.size() + running.pending.size();
        // No count is sent before the first wave.
        if (running.wave > 0 && leftNow != running.toldLeft) {
            running.toldLeft = leftNow;
            for (ServerPlayer p : running.bar.m_8324_()) UltraNetwork.toPlayer(p, packet(2, running, 0));
        }

        // An announced wave lands once its beat has passed.
        if (!running.pending.isEmpty()) {
            // While foes wait to land nothing else advances, neither the stray recovery nor the
            // wave test.
            if (now >= running.landAt) land(player, running, level);
            return;
        }
        for (UUID id : running.alive) {
            Entity foe = level.m_8791_(id);
            // A foe that strayed too far is brought back near the owner.
            if (foe instanceof Mob mob && mob.m_20280_(player) > LEAVE_RANGE * LEAVE_RANGE) {
                // The foe is moved 14 to 22 blocks from the owner and set on them.
                Vec3 back = spot(level, player, mob, 14.0, 22.0);
                mob.m_6021_(back.f_82479_, back.f_82480_, back.f_82481_);
                mob.m_6710_(player);
            }
        }

        // Everything below runs only once the current wave is cleared.
        if (!running.alive.isEmpty()) return;

        // A cleared last wave wins. After any other wave, the first cleared pass only sets the
        // rest timer, and a later pass starts the next wave once that timer runs out. resting
        // starts true, so the first wave waits only for the start delay.
        if (running.wave >= running.kind.waves) { win(player, running); return; }
        if (!running.resting) { running.resting = true; running.nextWaveAt = now + BETWEEN_WAVES; return; }
        if (now < running.nextWaveAt) return;
        wave(player, running, level, now);
    }

    /**
     * Looks the id up among the dragonminez entity types. Unknown ids give null, and wave skips
     * those.
     */
    private static EntityType<?> type(String id) {
        if (id == null) return null;
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("dragonminez", id);
        return ForgeRegistries.ENTITY_TYPES.containsKey(key) ? ForgeRegistries.ENTITY_TYPES.getValue(key) : null;
    }

    /**
     * The wave is placed now and lands after a short beat; each spot is
     * announced to the viewers with an effect first.
     */
    private static void wave(ServerPlayer player, Running running, ServerLevel level, int now) {
        // wave is raised before anything is placed, so last is true on the final wave. alone grows
        // by one per wave, so an invasion's waves hold 4, 5 and 6 foes.
        running.wave++;
        Kind kind = running.kind;
        boolean last = running.wave == kind.waves;
        int alone = kind.perWave + (running.wave - 1);

        // More fighters around, more foes, but never more than eighteen.
        int count = running.matched
                ? (int) Math.min(18L, Math.round(alone * numbers(fighters(player, running).size())))
                : alone;
        // For example, six foes alone with three fighters gives round(6 × 1.7) = 10, so numbers is
        // about 1.67 and each kill later adds about 0.6 to worth. Unmatched events keep numbers at
        // 1.
        running.numbers = Math.max(1.0, (double) count / alone);
        running.pending.clear();
        // Only the first foe of the last wave can be the officer. One throwaway entity is built
        // per foe just to size its spot search, and it is never added to the level. Unknown or
        // non-mob types are dropped, which can shrink the wave below count.
        for (int i = 0; i < count; i++) {
            boolean officer = last && i == 0 && kind.officer != null;
            EntityType<?> type = type(officer ? kind.officer : kind.foes[RANDOM.nextInt(kind.foes.length)]);
            if (type == null || !(type.m_20615_(level) instanceof Mob foe)) continue;

            // A ring around the player for an ambush, a loose cloud for
            // everything else.
            Vec3 at;
            if (kind == Kind.AMBUSH) {
                // Ambush foes sit evenly on a ring, and odd waves shift by half a step. With six
                // foes, wave 1 stands at 30°, 90° and so on, while wave 2 stands at 0°, 60° and so
                // on. The ring widens 1.5 blocks per wave, starting from 10.
                double angle = (Math.PI * 2) * (i + (running.wave % 2) * 0.5) / count;
                at = ringSpot(level, player, foe, angle, 8.5 + running.wave * 1.5);
            } else {
                // Outbreaks crowd in at 5 to 11 blocks, the other kinds at 12 to 22.
                at = spot(level, player, foe, kind == Kind.OUTBREAK ? 5 : 12, kind == Kind.OUTBREAK ? 11 : 22);
            }
            foe.m_146870_();
            running.pending.add(new Pending(type, at, officer));
        }
        // The landing beat starts now. toldLeft is set to the full wave so the unchanged count is
        // not resent on the next pass.
        running.waveSize = running.pending.size();
        running.resting = false;
        running.landAt = now + LANDING;
        running.toldLeft = running.waveSize;

        // A wave with no placeable foe ends the event silently, with no reward.
        if (running.pending.isEmpty()) {
            com.cysator.CysaTor.LOGGER.warn("[WorldEvents] No foe of wave {} of {} could be placed near {}; the event ends.",
                    running.wave, kind, player.m_20183_());
            end(player.f_8924_, player.m_20148_(), null);
            return;
        }

        // Each viewer gets the phase-1 packet and then one effect packet per landing spot.
        for (ServerPlayer p : running.bar.m_8324_()) {
            UltraNetwork.toPlayer(p, packet(1, running, 0));
            for (Pending pending : running.pending)
                UltraNetwork.toPlayer(p, new WorldEventFxS2CPacket(kind.ordinal(),
                        pending.at().f_82479_, pending.at().f_82480_, pending.at().f_82481_, LANDING));
        }
    }

    private static void land(ServerPlayer player, Running running, ServerLevel level) {
        Kind kind = running.kind;
        // Flat power grows 12% per wave: 9,000 becomes 11,160 on wave 3, and an officer gets 1.6
        // times that.
        long foePower = Math.max(50, Math.round(running.power * (1.0 + 0.12 * (running.wave - 1))));
        // pending is copied and cleared first, so step stops waiting even when some foes fail to
        // spawn.
        java.util.List<Pending> coming = new java.util.ArrayList<>(running.pending);
        running.pending.clear();
        java.util.List<ServerPlayer> there = running.matched ? fighters(player, running)
                : java.util.List.of();
        // With matching on, the strongest fighter present anchors every foe this wave. Without it,
        // anchor stays null and the flat power applies.
        FoeScale.Measure anchor = running.matched ? FoeScale.strongest(there) : null;
        int spawned = 0;

        for (Pending pending : coming) {
            if (!(pending.type().m_20615_(level) instanceof Mob foe)) continue;
            Vec3 at = pending.at();
            // The yaw comes from the vector pointing at the owner, so each foe lands facing them.
            Vec3 face = player.m_20182_().m_82546_(at);
            foe.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                    (float) Math.toDegrees(Math.atan2(-face.f_82479_, face.f_82481_)), 0);
            foe.m_6518_(level, level.m_6436_(foe.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            foe.m_21530_();
            // The owner's id under TAG is what links this foe back to its event in onDeath and
            // onJoin.
            foe.getPersistentData().m_128362_(TAG, player.m_20148_());
            ArenaSpawnGuard.ours(foe);
            SpawnRollers.exempt(foe, "world_event");
            if (kind == Kind.AMBUSH) foe.m_6593_(Component.m_237110_("event.cysator.ambush.sentinel", running.universe));
            else if (pending.officer()) foe.m_6593_(Component.m_237115_("event.cysator." + kind.key + ".officer"));
            // A foe the level refuses is skipped before any scaling and is never counted.
            if (!level.m_7967_(foe)) continue;
            // Scaled against the strongest fighter who is there; otherwise,
            // or if that fails, a flat battle power.
            if (anchor == null
                    || !FoeScale.fit(foe, spec(kind, running.wave, pending.officer()), anchor, there.size(), 0.0)) {
                // Reached both when matching is off and when fit reports failure. fit is given the
                // same fighter list that produced the anchor.
                SparringStats.apply(foe,
                        pending.officer() ? Math.round(foePower * 1.6) : foePower);
            }
            // Saga foes are kept from transforming, both on the entity and through a persistent
            // flag.
            if (foe instanceof DBSagasEntity saga) {
                saga.setTransformationDisabled(true);
                foe.getPersistentData().m_128379_("dmz_quest_no_transform", true);
            }
            // Every foe targets the owner, not the nearest fighter.
            foe.m_6710_(player);
            running.alive.add(foe.m_20148_());
            spawned++;
        }
        // waveSize becomes the number that actually landed, at least one. If none landed, the
        // event ends silently.
        running.waveSize = Math.max(spawned, 1);
        if (spawned == 0) {
            com.cysator.CysaTor.LOGGER.warn("[WorldEvents] No foe of wave {} of {} could be put near {}; the event ends.",
                    running.wave, kind, player.m_20183_());
            end(player.f_8924_, player.m_20148_(), null);
        }
    }

    /**
     * Forty tries at random angles. The first 28 use radii from from to to, and the last 12 fall
     * back to 3 through 3 + max(1, from − 3), e.g. 3 to 12 when from is 12. Heights are searched
     * around the owner's block. If every try fails, the owner's own position is returned.
     */
    private static Vec3 spot(ServerLevel level, ServerPlayer player, Mob foe, double from, double to) {
        BlockPos centre = player.m_20183_();
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double radius = attempt < 28
                    ? from + RANDOM.nextDouble() * (to - from)
                    : 3.0 + RANDOM.nextDouble() * Math.max(1.0, from - 3.0);
            Vec3 at = floor(level, foe, centre.m_123341_() + 0.5 + Math.cos(angle) * radius,
                    centre.m_123342_(), centre.m_123343_() + 0.5 + Math.sin(angle) * radius);
            if (at != null) return at;
        }
        return player.m_20182_();
    }

    /**
     * Keeps the angle and steps the radius down by 1.5 while it stays at least 3. From 11.5 it
     * tries 11.5, 10, 8.5, 7, 5.5 and 4, then falls back to a random spot 4 to 9 blocks out.
     */
    private static Vec3 ringSpot(ServerLevel level, ServerPlayer player, Mob foe, double angle, double radius) {
        // Walk inward from the ideal ring until a floor fits.
        for (double r = radius; r >= 3.0; r -= 1.5) {
            Vec3 at = floor(level, foe, player.m_20185_() + Math.cos(angle) * r,
                    player.m_20183_().m_123342_(), player.m_20189_() + Math.sin(angle) * r);
            if (at != null) return at;
        }
        return spot(level, player, foe, 4, 9);
    }

    /** A standing spot for this foe at x/z, searched from six blocks above y
     *  to eight below: something solid underneath, no fluid at the feet and
     *  room for the foe's box. */
    private static Vec3 floor(ServerLevel level, Mob foe, double x, int y, double z) {
        // x and z are floored to a block column, and the result is that column's centre. The scan
        // runs from the top down over fifteen heights, so the highest fitting height wins.
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        for (int dy = 6; dy >= -8; dy--) {
            BlockPos foot = new BlockPos(bx, y + dy, bz);
            BlockPos below = foot.m_7495_();
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) continue;   // nothing to stand on
            if (!level.m_6425_(foot).m_76178_()) continue;                          // a foe dropped in a lake sinks
            if (!level.m_45756_(foe, foe.m_6095_().m_20585_(bx + 0.5, foot.m_123342_(), bz + 0.5))) continue;
            return new Vec3(bx + 0.5, foot.m_123342_(), bz + 0.5);
        }
        return null;
    }

    private static void win(ServerPlayer player, Running running) {
        // Each defeated foe pays a twelfth of the reward base, times 1.5.
        // Matched events pay each fighter by their own power instead, and
        // `worth` stops the count from being bought with numbers.
        long each = Math.max(1, RosterRewardPolicy.base(running.power) / 12);
        // each is the reward base divided by 12, at least 1. For example, each 30 with 20 defeated
        // gives 30 × 20 × 1.5 = 900. The cap keeps the later int cast in range, and every payee
        // receives the full amount rather than a share.
        long shared = Math.min(Integer.MAX_VALUE, Math.round(each * running.defeated * 1.5));
        // The bar's viewers at the moment of winning are paid, plus the owner if not viewing.
        // Viewers are not rechecked for being alive or for their game mode here.
        java.util.List<ServerPlayer> fighters = new java.util.ArrayList<>(running.bar.m_8324_());
        if (!fighters.contains(player)) fighters.add(player);
        Component name = title(running.kind, running.universe, 0);
        for (ServerPlayer fighter : fighters) {
            long tp = running.matched ? pay(fighter, running) : shared;
            // Points are added only when positive, followed by a stats sync. The message, mission
            // progress and phase-3 packet go out even at zero.
            if (tp > 0) StatsProvider.get(StatsCapability.INSTANCE, fighter)
                    .ifPresent(s -> {
                        s.getResources().addTrainingPoints((int) tp, false);
                        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(fighter), fighter);
                    });
            fighter.m_213846_(Component.m_237110_("event.cysator.won", name, tp).m_130940_(ChatFormatting.GOLD));
            Journal.progress(fighter, Missions.Trigger.EVENTS_WON, 1);
            UltraNetwork.toPlayer(fighter, packet(3, running, (int) tp));
        }
        // end runs with no message, so viewers get phase 5 after the win packet, and the quiet
        // time starts.
        end(player.f_8924_, player.m_20148_(), null);
    }

    /** What the event is worth to one fighter, sized by their own measured
     *  power (or their battle power when that measures nothing). */
    private static long pay(ServerPlayer m, Running r) {
        // Uses the measured power, falling back to battle power when the measure is zero, negative
        // or NaN, then applies the same scaling as start. Here worth replaces the kill count, so
        // each 30 with worth 12 gives 540.
        double own = FoeScale.measure(m).power();
        if (!(own > 0.0)) own = BattlePowerApply.trueValue(m);
        long power = Math.max(50, Math.round(own * r.kind.power
                * SparkingServerConfig.eventPowerPercent() / 100.0));
        long each = Math.max(1, RosterRewardPolicy.base(power) / 12);
        return Math.min(Integer.MAX_VALUE, Math.round(each * r.worth * 1.5));
    }

    private static void end(MinecraftServer server, UUID owner, String message) {
        // Removing first turns any second end for the same owner into a no-op.
        Running running = RUNNING.remove(owner);
        if (running == null) return;
        // Viewers get phase 4 with a message, or phase 5 without one.
        for (ServerPlayer p : running.bar.m_8324_()) {
            if (message != null) p.m_213846_(Component.m_237110_(message, title(running.kind, running.universe, 0)).m_130940_(ChatFormatting.GRAY));
            UltraNetwork.toPlayer(p, packet(message != null ? 4 : 5, running, 0));
        }
        running.pending.clear();
        running.bar.m_7706_();
        ServerLevel level = server.m_129880_(running.world);
        // Standing foes the level can find are removed with a particle burst. Any foe not found
        // here is refused later by onJoin, because its event is gone.
        if (level != null) for (UUID id : running.alive) {
            Entity foe = level.m_8791_(id);
            if (foe == null) continue;
            level.m_8767_(ParticleTypes.f_123759_,
                    foe.m_20185_(), foe.m_20186_() + 1.0, foe.m_20189_(), 10, 0.3, 0.6, 0.3, 0.02);
            foe.m_146870_();
        }
        // Ambushes use ambushQuietMinutes. Earth events use half of earthEventMinutes, at least
        // five; 20 gives ten minutes, or 12,000 ticks. This applies after wins, withdrawals and
        // failures alike.
        double minutes = running.kind == Kind.AMBUSH
                ? SparkingServerConfig.ambushQuietMinutes()
                : Math.max(5.0, SparkingServerConfig.earthEventMinutes() / 2.0);
        QUIET_UNTIL.put(owner, server.m_129921_() + (int) Math.round(minutes * 1200));
    }

    // ------------------------------------------------------------------
    // Things that end one.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths are handled.
        if (dead.m_9236_().m_5776_()) return;
        // An owner's death ends the event with the withdrew message and pays nothing.
        if (dead instanceof ServerPlayer player && running(player)) {
            end(player.f_8924_, player.m_20148_(), "event.cysator.withdrew");
            return;
        }
        if (dead.getPersistentData().m_128403_(TAG)) {
            Running running = RUNNING.get(dead.getPersistentData().m_128342_(TAG));
            // Because remove must return true, each foe is counted once, and only while its event
            // still exists.
            if (running != null && running.alive.remove(dead.m_20148_())) {
                running.defeated++;
                // A kill is worth less when extra fighters brought extra foes.
                running.worth += 1.0 / Math.max(1.0, running.numbers);
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A tagged entity joining a level is refused when its event has ended or belongs to
        // another dimension.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity mob)) return;
        if (!mob.getPersistentData().m_128403_(TAG)) return;
        Running running = RUNNING.get(mob.getPersistentData().m_128342_(TAG));
        if (running == null || !event.getLevel().m_46472_().equals(running.world)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Ending here also sets quiet time, and QUIET_UNTIL and CALLED_AT are kept until the
        // server stops.
        end(player.f_8924_, player.m_20148_(), null);
        NEXT_CHECK.remove(player.m_20148_());
        AMBUSH_AT.remove(player.m_20148_());
        AMBUSH_UNIVERSE.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only bars and maps are cleared here. Tagged foes left in the world are refused by onJoin
        // later, since RUNNING is empty.
        for (Running r : RUNNING.values()) {
            r.bar.m_7706_();
        }
        RUNNING.clear();
        NEXT_CHECK.clear();
        QUIET_UNTIL.clear();
        AMBUSH_AT.clear();
        AMBUSH_UNIVERSE.clear();
        CALLED_AT.clear();
    }

    // ------------------------------------------------------------------
    // Commands and test hooks.
    // ------------------------------------------------------------------

    public static void withdraw(ServerPlayer player) {
        // Unlike stop, keeps the quiet time that end sets.
        end(player.f_8924_, player.m_20148_(), "event.cysator.withdrew");
    }

    /** Ends the player's event without a message and clears their quiet time. */
    public static void stop(ServerPlayer player) {
        end(player.f_8924_, player.m_20148_(), null);
        // Runs after end, so it clears the quiet time end has just set.
        QUIET_UNTIL.remove(player.m_20148_());
    }

    /**
     * Snapshot for commands. Event fields are zero, null or empty when no event runs. Tick counts
     * are remaining ticks clamped at zero, with -1 meaning no scheduled check or ambush.
     */
    public record Status(Kind kind, int universe, int wave, int waves, int standing, int coming,
                         int defeated, String world, int endsIn,
                         boolean enabled, double minutes, boolean openEarth, boolean inFight,
                         boolean nearOther, int nextCheckIn, int quietFor,
                         int callRestFor, int ambushIn, int ambushUniverse) {}

    /** One toss of the world's dice, right now; without dice the chance roll
     *  is skipped and only the other checks apply. */
    public static Roll rollNow(ServerPlayer player, boolean dice) {
        // Applies the timed roll's checks in order and reports the first that fails. Unlike the
        // timed roll, it ignores the worldEvents switch and NEXT_CHECK.
        int now = player.f_8924_.m_129921_();
        if (running(player)) return Roll.RUNNING;
        if (now < QUIET_UNTIL.getOrDefault(player.m_20148_(), 0)) return Roll.QUIET;
        if (!onOpenEarth(player)) return Roll.NOT_OPEN_EARTH;
        if (near(player) != null) return Roll.NEAR_ANOTHER;
        if (dice && RANDOM.nextDouble() >= 1.0 / Math.max(1.0, SparkingServerConfig.earthEventMinutes()))
            return Roll.DICE_SAID_NO;
        int roll = RANDOM.nextInt(10);
        Kind kind = roll < 5 ? Kind.INVASION : roll < 8 ? Kind.RAID : Kind.OUTBREAK;
        // start only declines when an event is already running, which the checks above exclude.
        return start(player, kind, 7) ? Roll.STARTED : Roll.REFUSED;
    }

    /**
     * Schedules an ambush from the given universe. Returns the delay in
     * ticks, or -1 when an event is already running or the universe is out
     * of range.
     */
    public static int ambushSoon(ServerPlayer player, int universe) {
        // Skips the switch, chance, quiet and universe-7 checks that landed applies, so universe 7
        // is allowed here. An earlier pending ambush is replaced.
        if (running(player) || universe < 1 || universe > 12) return -1;
        AMBUSH_AT.put(player.m_20148_(), player.f_8924_.m_129921_() + AMBUSH_DELAY);
        AMBUSH_UNIVERSE.put(player.m_20148_(), universe);
        return AMBUSH_DELAY;
    }

    /** Returns whether the one that was due is gone. */
    public static boolean cancelAmbush(ServerPlayer player) {
        // Clears both maps; the result reflects only AMBUSH_AT.
        AMBUSH_UNIVERSE.remove(player.m_20148_());
        return AMBUSH_AT.remove(player.m_20148_()) != null;
    }

    /** Wipe the cooldowns that would say "not yet"; returns whether one of
     *  them was still in effect. */
    public static boolean resetCall(ServerPlayer player) {
        // The call rest counts whenever an entry existed, even an expired one. Quiet time counts
        // only if it still lay ahead.
        boolean rested = CALLED_AT.remove(player.m_20148_()) != null;
        Integer quiet = QUIET_UNTIL.remove(player.m_20148_());
        return rested || (quiet != null && quiet > player.f_8924_.m_129921_());
    }

    public enum Roll { STARTED, RUNNING, QUIET, NOT_OPEN_EARTH, NEAR_ANOTHER, DICE_SAID_NO, REFUSED }

    public static Status describe(ServerPlayer player) {
        UUID id = player.m_20148_();
        int now = player.f_8924_.m_129921_();
        // Reads state without changing any map.
        Running running = RUNNING.get(id);
        Integer next = NEXT_CHECK.get(id);
        Integer called = CALLED_AT.get(id);
        Integer ambush = AMBUSH_AT.get(id);
        boolean open = onOpenEarth(player);
        return new Status(
                running == null ? null : running.kind,
                running == null ? 0 : running.universe,
                running == null ? 0 : running.wave,
                running == null ? 0 : running.kind.waves,
                running == null ? 0 : running.alive.size(),
                running == null ? 0 : running.pending.size(),
                running == null ? 0 : running.defeated,
                running == null ? "" : running.world.m_135782_().toString(),
                running == null ? 0 : Math.max(0, running.endsAt - now),
                SparkingServerConfig.worldEvents(),
                SparkingServerConfig.earthEventMinutes(),
                open,
                !open && inAFight(player),
                near(player) != null,
                next == null ? -1 : Math.max(0, next - now),
                Math.max(0, QUIET_UNTIL.getOrDefault(id, 0) - now),
                (called == null || now < called) ? 0 : Math.max(0, CALL_REST - (now - called)),
                ambush == null ? -1 : Math.max(0, ambush - now),
                AMBUSH_UNIVERSE.getOrDefault(id, 0));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Builds the event command with one literal per kind plus stop. An ambush takes the
        // current universe from MultiverseService, at least 1, and the other kinds use 7. start
        // fails only when an event is already running, so that one message covers every failure.
        var root = Commands.m_82127_("event");
        for (Kind kind : Kind.values()) {
            root.then(Commands.m_82127_(kind.key).executes(ctx -> {
                ServerPlayer player = ctx.getSource().m_81375_();
                int universe = kind == Kind.AMBUSH ? Math.max(1, MultiverseService.here(player)) : 7;
                boolean ok = start(player, kind, universe);
                ctx.getSource().m_288197_(() -> Component.m_237113_(ok
                        ? "Event started: " + kind.key + "."
                        : "An event is already running for you."), false);
                return ok ? 1 : 0;
            }));
        }
        root.then(Commands.m_82127_("stop").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            // Reports whether an event was running, then does what stop does: ends it silently and
            // clears the quiet time.
            boolean had = running(player);
            end(player.f_8924_, player.m_20148_(), null);
            QUIET_UNTIL.remove(player.m_20148_());
            ctx.getSource().m_288197_(() -> Component.m_237113_(had
                    ? "The event is over." : "No event is running for you."), false);
            return had ? 1 : 0;
        }));
        return root;
    }
}
