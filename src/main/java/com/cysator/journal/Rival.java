/*
 * Runs a per-player nemesis and faction-champion bouts on the server, keeping the rival's lasting
 * record in the player's journal rival tag and each live bout in the static FIGHTS map keyed by
 * player UUID. A bout begins in meet() or champion(), both of which call spawn() and only then
 * record a Fight. The damage, block, evade, cast and form handlers read that Fight to apply
 * learned answers and surges, and the ten-tick check in onTick ends bouts that time out or break.
 * won() and lost() settle the result, write the grudge, rest time and epithets back into the tag,
 * and then call end() to drop the bout and remove the foe.
 */
package com.cysator.journal;

import com.cysator.CysaTor;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.WorldEventFxS2CPacket;
import com.cysator.sparring.SparringStats;
import com.cysator.world.WorldEvents;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The nemesis: a per-player rival that grows with every win over him and learns answers to the
 * player's fighting habits, plus the faction champion bouts that share the same fight tracking.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Rival {
    /**
     * A static holder only; every entry point is a static method or a Forge event handler.
     */
    private Rival() { }

    /**
     * Persistent-data key under which a spawned foe stores its player's UUID; onDamage, onDeath
     * and onJoin find the owning bout through it.
     */
    public static final String TAG = "cysator_rival";
    /** Number of rival entity variants. */
    public static final int LOOKS = 3;

    /**
     * Fifteen minutes of rest after a player win; a player loss or a time-out uses a third of
     * this, five minutes.
     */
    private static final long REST_MS = 900000L;             // rest after the player beats him
    /**
     * Compared against the server tick count, so at 20 ticks a second a bout runs three and a half
     * minutes.
     */
    private static final int FIGHT_TICKS = 4200;             // how long a bout lasts before he leaves
    /**
     * The random-visit roll in onTick runs only on ticks that are a multiple of 1200.
     */
    private static final int VISIT_CHECK = 20 * 60;          // once a minute
    /**
     * Each online player is rolled on its own, so at about one roll a minute a ready player meets
     * him roughly once every forty minutes.
     */
    private static final double VISIT_CHANCE = 0.025;        // chance per check for each eligible player

    /**
     * Name prefixes; name() picks one prefix and one suffix with a generator seeded per player.
     */
    private static final String[] FIRST = {"Zirk", "Bery", "Gal", "Jasp", "Mori", "Onyk", "Rhod", "Sard",
            "Talk", "Ves", "Kyan", "Hem", "Laz", "Cinn", "Tor", "Oliv", "Azur", "Quar", "Serp", "Amb"};
    /**
     * Suffixes joined straight onto a FIRST entry, so "Zirk" plus "on" gives "Zirkon".
     */
    private static final String[] LAST = {"on", "ane", "ar", "is", "eth", "or", "ine", "ax", "iel", "os", "une", "ek"};

    /** A live bout against the rival or a champion. "reckoning" = a grudge level that is a multiple of five. */
    private static final class Fight {
        /**
         * UUID of the spawned foe; each handler checks it so that only hits to or from this entity
         * count.
         */
        final UUID rival;
        /**
         * Dimension the bout started in; the tick check ends the bout if the player leaves it.
         */
        final ResourceKey<Level> level;
        /**
         * Absolute server tick of the time-out, set to the start tick plus FIGHT_TICKS.
         */
        final int endsAtTick;
        /**
         * Nonzero only for champion bouts, and every branch below treats 0 as the nemesis.
         */
        final int champion; // universe of the champion, 0 for the nemesis
        /**
         * Answers active in this bout, fixed when it starts; later learning does not change a live
         * bout.
         */
        final EnumSet<Study.Answer> answers;
        final boolean reckoning;
        /**
         * Current battle power; each surge multiplies it by 1.2, and it is used for flat stats
         * when FoeScale does not own the foe.
         */
        long tp;
        /**
         * Surges so far this bout; surge() limits it by grudge level, and won() picks an epithet
         * from it.
         */
        int surges;
        boolean slipped;  // one slip per bout
        /**
         * Set once Answering Fire has forced its surge, so a second form change in the same bout
         * does nothing.
         */
        boolean fired;

        Fight(UUID rival, ResourceKey<Level> level, int endsAtTick, long tp, int champion,
                EnumSet<Study.Answer> answers, boolean reckoning) {
            this.rival = rival;
            this.level = level;
            this.endsAtTick = endsAtTick;
            this.tp = tp;
            this.champion = champion;
            this.answers = answers;
            this.reckoning = reckoning;
        }
    }

    /**
     * One bout per player at most. Every check of the form "is the player busy" reads this map,
     * and end() is the only place entries are removed, apart from the server-stop clear.
     */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();
    /** Players due a visit after a writ, keyed to the server tick it comes at. */
    private static final Map<UUID, Integer> PENDING_TRIGGERS = new HashMap<>();
    /**
     * Shared and unseeded, used for spawn spots, line choice and visit rolls; the name and look
     * use their own seeded generators instead.
     */
    private static final Random RANDOM = new Random();

    /** Whether the player knows of the rival yet: two dailies, an earlier rival bout, or the first renown rank. */
    public static boolean known(Journal.State state) {
        // Any one of the three conditions is enough. The mission totals are lifetime counters, so
        // once known the rival stays known.
        return state.total(Missions.Trigger.DAILIES) >= 2L || state.total(Missions.Trigger.RIVAL) > 0L
                || state.renown >= Renown.RANKS[1];
    }

    /**
     * Stored under "NameV" and compared in renamed().
     */
    private static final int NAME_RULE = 2; // raising it re-rolls stored names made under an older rule

    private static String name(ServerPlayer player) {
        // The seed comes from the high half of the player's UUID XORed with a fixed constant, so a
        // player always gets the same name for the same rule.
        Random random = new Random(player.m_20148_().getMostSignificantBits() ^ 0x5deece66dL);
        return FIRST[random.nextInt(FIRST.length)] + LAST[random.nextInt(LAST.length)];
    }

    private static CompoundTag identity(ServerPlayer player, Journal.State state) {
        // The tag is the state's own rival compound, so writes here change the journal directly
        // and need state.touch() to be saved.
        CompoundTag rival = state.rival;
        // First contact fills in name, rule, look and grudge 1. Later calls return the tag
        // untouched, which lets every method call this freely as a getter.
        if (!rival.m_128441_("Name")) {
            // The look is seeded from the low half of the UUID, so it stays the same for a player
            // even though the name uses the other half.
            Random random = new Random(player.m_20148_().getLeastSignificantBits() ^ 0x5deece66dL);
            rival.m_128359_("Name", name(player));
            rival.m_128405_("NameV", NAME_RULE);
            rival.m_128405_("Look", random.nextInt(LOOKS));
            rival.m_128405_("Level", 1);
            state.touch();
        }
        return rival;
    }

    /** Re-rolls a stored rival name that was made under an older {@link #NAME_RULE}. */
    static void renamed(ServerPlayer player, Journal.State state) {
        // Does nothing for a rival that has never been created or is already on the current rule;
        // only the name is changed, not the look or grudge.
        if (!state.rival.m_128441_("Name") || state.rival.m_128451_("NameV") >= NAME_RULE) return;
        state.rival.m_128359_("Name", name(player));
        state.rival.m_128405_("NameV", NAME_RULE);
        state.touch();
    }

    /** Nemesis battle power: a share of the player's own that grows with the grudge up to level 11, floored at 60. */
    private static long power(ServerPlayer player, int level) {
        // Level 1 gives 0.78 and each level adds 0.045 until level 11 reaches 1.23. For example,
        // at level 5 the factor is 0.96, so a player with 1000 power faces 960.
        double factor = 0.78 + 0.045 * Math.min(10, level - 1);
        // The floor keeps a very weak player from facing a foe with almost no power.
        return Math.max(60L, Math.round(BattlePowerApply.trueValue(player) * factor));
    }

    /** Champion battle power: a share of the player's own that grows with the faction standing rank, floored at 80. */
    static long championPower(ServerPlayer player, Journal.State state, int universe) {
        // The rank comes from faction standing in the given universe. For example, rank 2 gives a
        // factor of 1.2, so 1000 player power becomes 1200.
        int rank = Factions.rank(Writs.standing(state, universe));
        double factor = 1.1 + 0.05 * rank;
        return Math.max(80L, Math.round(BattlePowerApply.trueValue(player) * factor));
    }

    /** Every fifth grudge level is a reckoning. */
    private static boolean reckoning(int level) {
        // Level 5, 10, 15 and so on; levels below 5 never count, including 0.
        return level >= 5 && level % 5 == 0;
    }

    /** Scaling spec for the nemesis at a grudge level: the same share as {@link #power}, times 1.1 at a reckoning. */
    public static FoeScale.Spec nemesis(int level, boolean reckoning) {
        // This repeats power()'s growth so that scaled and flat nemeses keep the same strength
        // ratio. Level 10 at a reckoning gives (0.78 + 0.405) × 1.1, which is about 1.30.
        double power = (0.78 + 0.045 * Math.min(10, Math.max(1, level) - 1))
                * (reckoning ? 1.1 : 1.0);
        return new FoeScale.Spec(FoeScale.Grade.DUELLIST, power, power);
    }

    /** Scaling spec for a faction champion at a standing rank. */
    public static FoeScale.Spec champion(int rank) {
        // Negative ranks are clamped to 0, so a champion is never below 1.1 times the player.
        double power = 1.1 + 0.05 * Math.max(0, rank);
        return new FoeScale.Spec(FoeScale.Grade.DUELLIST, power, power);
    }

    // --------------------------------------------------------------- public surface

    static CompoundTag view(ServerPlayer player, Journal.State state) {
        // Builds the snapshot the journal screen shows; an unknown rival sends only Known and
        // Learns.
        CompoundTag view = new CompoundTag();
        boolean known = known(state);
        view.m_128379_("Known", known);
        view.m_128379_("Learns", SparkingServerConfig.nemesisLearns());
        if (!known) return view;

        // Calling this creates the rival record on the first view after he becomes known.
        CompoundTag rival = identity(player, state);
        // A missing or zero Level reads as 1, the same clamp used in meet(), won() and surge().
        int level = Math.max(1, rival.m_128451_("Level"));
        // The Long Shadow omen makes him ready at once.
        long wait = Omens.is(player.f_8924_, Omens.Omen.LONG_SHADOW) ? 0L : rival.m_128454_("ReadyAt") - System.currentTimeMillis();
        view.m_128359_("Name", rival.m_128461_("Name"));
        view.m_128359_("Epithet", rival.m_128461_("Epithet"));
        view.m_128405_("Look", rival.m_128451_("Look"));
        view.m_128405_("Grudge", level);
        view.m_128405_("Wins", (int) state.total(Missions.Trigger.RIVAL_WINS));
        view.m_128405_("Losses", rival.m_128451_("Lost"));
        view.m_128356_("Power", power(player, level));
        view.m_128385_("Shares", Study.shares(state));
        ListTag answers = new ListTag();
        for (Study.Answer answer : Study.answers(state)) answers.add(StringTag.m_129297_(answer.id()));
        view.m_128365_("Answers", answers);
        view.m_128356_("Yours", BattlePowerApply.trueValue(player)); // yardstick
        // Whole seconds, clamped at 0, so a past ReadyAt reads as ready.
        view.m_128405_("ReadyIn", (int) Math.max(0L, wait / 1000L));
        Fight fight = FIGHTS.get(player.m_20148_());
        view.m_128379_("Fighting", fight != null && fight.champion == 0); // champion bouts don't count
        view.m_128379_("Reckoning", reckoning(level));
        // "Met" is a bitmask with one bit per universe, so its bit count is the number of
        // universes.
        view.m_128405_("Met", Integer.bitCount(rival.m_128451_("Met"))); // universes where you've met him
        // Matches the purse won() pays. For example, grudge 5 is a reckoning, so it pays (6 + 5) ×
        // 2 = 22 times the base.
        view.m_128356_("Tp", Journal.baseTp(player) * (6L + Math.min(10, level)) * (reckoning(level) ? 2L : 1L));
        return view;
    }

    /** Whether the player is in a nemesis or champion bout. */
    public static boolean fighting(ServerPlayer player) {
        return FIGHTS.containsKey(player.m_20148_());
    }

    private static boolean free(ServerPlayer player) {
        // A player already in a bout, in a world event, in one of the mod's own dimensions, or
        // near a living saga boss cannot be visited or challenged.
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
                && !FIGHTS.containsKey(player.m_20148_())
                && !WorldEvents.running(player) // not during a world event
                && !"cysator".equals(player.m_9236_().m_46472_().m_135782_().m_135827_()) // not in the mod's own dimensions
                // no living saga boss within 40 blocks
                && player.m_284548_().m_6443_(DBSagasEntity.class, player.m_20191_().m_82400_(40.0), Entity::m_6084_).isEmpty();
    }

    /**
     * Calls the nemesis to the player now. Returns null when he came, else the reason he didn't.
     */
    public static Component challenge(ServerPlayer player) {
        // The checks run in order: not known, already fighting, still resting, not free, and only
        // then meet().
        Journal.State state = Journal.of(player);
        if (!known(state)) return Component.m_237115_("nemesis.cysator.unknown").m_130940_(ChatFormatting.GRAY);
        CompoundTag rival = identity(player, state);
        if (FIGHTS.containsKey(player.m_20148_()))
            return Component.m_237115_("nemesis.cysator.already").m_130940_(ChatFormatting.GRAY);

        // The Long Shadow omen skips only the rest check; the other refusals still apply.
        long wait = rival.m_128454_("ReadyAt") - System.currentTimeMillis();
        if (wait > 0 && !Omens.is(player.f_8924_, Omens.Omen.LONG_SHADOW))
            return Component.m_237110_("nemesis.cysator.resting",
                    new Object[]{rival.m_128461_("Name"), Math.max(1L, wait / 60_000L)}).m_130940_(ChatFormatting.GRAY);
        if (!free(player))
            return Component.m_237115_("nemesis.cysator.not_here").m_130940_(ChatFormatting.GRAY);

        // A null result means he came. The only failures left here are an unregistered entity type
        // or no spot found.
        return meet(player, state, rival, "appear") ? null
                : Component.m_237115_("nemesis.cysator.no_room").m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Spawns the champion of a universe's faction against the player, with power scaled to the player's
     * standing rank there. Returns null when the champion came, else the reason it didn't.
     */
    static Component champion(ServerPlayer player, int universe) {
        // Checking both FIGHTS and free() is redundant, since free() also checks FIGHTS, but
        // either one gives the same busy message.
        if (FIGHTS.containsKey(player.m_20148_()) || !free(player))
            return Component.m_237115_("writ.cysator.busy").m_130940_(ChatFormatting.GRAY);
        Factions.Faction faction = Factions.of(universe);
        // A champion id that does not parse or is not registered leaves type null, which gives the
        // no-room reply.
        ResourceLocation id = ResourceLocation.m_135820_(faction.champion());
        EntityType<?> type = id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        Journal.State state = Journal.of(player);
        long power = championPower(player, state, universe);
        // The rank is worked out again here for the scaling spec; championPower() above already
        // used it for the flat power.
        int rank = Factions.rank(Writs.standing(state, universe));
        // Without scaling the champion gets flat sparring stats.
        FoeScale.Spec scaling = SparkingServerConfig.scalingNemesis() ? champion(rank) : null;
        // The champion's name is the entity type's description, not a per-player name like the
        // nemesis has.
        Mob spawned = type == null ? null : spawn(player, type, power, type.m_20676_(), scaling);
        if (spawned == null) return Component.m_237115_("nemesis.cysator.no_room").m_130940_(ChatFormatting.GRAY);
        // The Fight is recorded only after a successful spawn. Champions get no answers and never
        // count as reckonings, so the answer handlers and surges leave them alone.
        FIGHTS.put(player.m_20148_(), new Fight(spawned.m_20148_(), player.m_9236_().m_46472_(),
                player.f_8924_.m_129921_() + FIGHT_TICKS, power, universe, EnumSet.noneOf(Study.Answer.class), false));
        Journal.toast(player, 17, faction.champion(), universe, spawned.m_19879_(), "");
        Journal.toast(player, 12, faction.key() + ".champion_line", faction.rgbA(), 0, "e:" + faction.champion());
        return null;
    }

    /**
     * Spawns a foe of the given type near the player, named and scaled to the given power, and sets it on the
     * player. Returns null when no spot was found or the foe could not be added.
     */
    private static Mob spawn(ServerPlayer player, EntityType<?> type, long power, Component name, FoeScale.Spec spec) {
        ServerLevel level = player.m_284548_();
        // The entity is created before a spot is searched for, because spot() needs its bounding
        // box.
        if (!(type.m_20615_(level) instanceof Mob mob)) return null;

        Vec3 spot = spot(level, player, mob);
        // An unused entity is discarded here, because it was never added to the level.
        if (spot == null) { mob.m_146870_(); return null; }

        Vec3 toward = player.m_20182_().m_82546_(spot);
        // The yaw comes from atan2 of the offset to the player, so the foe starts out facing them.
        mob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_,
                (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)), 0.0F);
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        mob.m_21530_();
        // The owner tag is set before the entity is added. onJoin sees the tag, finds no Fight yet
        // and a fresh spawn, and lets the foe in.
        mob.getPersistentData().m_128362_(TAG, player.m_20148_());
        ArenaSpawnGuard.ours(mob);
        SpawnRollers.exempt(mob, "rival"); // keep other spawn rollers off the set power
        mob.m_6593_(name);
        mob.m_20340_(true);
        // On a failed add the method returns without recording anything, so no bout is left
        // pointing at a missing foe.
        if (!level.m_7967_(mob)) return null;

        // Fit to the measured fighter when a spec is given; otherwise, or when the fit fails, flat sparring stats.
        FoeScale.Measure measure = spec == null ? null : FoeScale.measure(player);
        // The anchor is the measured fighter's power times the spec's health share; with no usable
        // measure it falls back to the flat power passed in.
        double anchor = measure == null || measure.power() <= 0.0 ? power
                : measure.power() * spec.health();
        // Flat sparring stats are used when scaling is off, or when FoeScale cannot fit the foe to
        // the measure.
        if (measure == null || !FoeScale.fit(mob, spec, measure, 1, anchor))
            SparringStats.apply(mob, power);
        // Saga entities are kept from transforming so their power stays as set for the bout.
        if (mob instanceof DBSagasEntity sa) { sa.setTransformationDisabled(true); mob.getPersistentData().m_128379_("dmz_quest_no_transform", true); }
        mob.m_6710_(player);
        WorldEventFxS2CPacket.near(level, spot, 3, 6);
        return mob;
    }

    private static boolean meet(ServerPlayer player, Journal.State state, CompoundTag rival, String moment) {
        // Look is clamped to 0 to 2, giving entity ids saga_rival_a to saga_rival_c.
        ResourceLocation entity = ResourceLocation.fromNamespaceAndPath("cysator",
                "saga_rival_" + (char) ('a' + Mth.m_14045_(rival.m_128451_("Look"), 0, LOOKS - 1)));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(entity)
                ? ForgeRegistries.ENTITY_TYPES.getValue(entity) : null;
        // A missing type is logged and reported as no room; the rival record is not changed.
        if (type == null) {
            CysaTor.LOGGER.warn("[Nemesis] {} is not registered; no nemesis can come.", entity);
            return false;
        }

        int level = Math.max(1, rival.m_128451_("Level"));
        boolean reckoning = reckoning(level);
        boolean learns = SparkingServerConfig.nemesisLearns(); // when off he brings no answers
        // Priority order: learning off gives no answers, a reckoning brings every answer, and
        // otherwise he brings what the study has learned.
        EnumSet<Study.Answer> answers = !learns ? EnumSet.noneOf(Study.Answer.class)
                : reckoning ? EnumSet.allOf(Study.Answer.class) : Study.answers(state);
        // The reckoning bonus goes on the flat power here, while nemesis() puts it into the
        // scaling spec, so both paths get it.
        long power = Math.round(power(player, level) * (reckoning ? 1.1 : 1.0));
        String epithet = rival.m_128461_("Epithet");
        // The grudge level is part of his shown name.
        Component heard = epithet.isEmpty()
                ? Component.m_237110_("nemesis.cysator.name", new Object[]{rival.m_128461_("Name"), level})
                : Component.m_237110_("nemesis.cysator.name_epithet", new Object[]{rival.m_128461_("Name"),
                        Component.m_237115_("nemesis.cysator.epithet." + epithet), level});
        Mob mob = spawn(player, type, power, heard, SparkingServerConfig.scalingNemesis() ? nemesis(level, reckoning) : null);
        if (mob == null) return false;
        // Stored power is the reckoning-adjusted value, which surge() then multiplies further.
        FIGHTS.put(player.m_20148_(), new Fight(mob.m_20148_(), player.m_9236_().m_46472_(),
                player.f_8924_.m_129921_() + FIGHT_TICKS, power, 0, answers, reckoning));

        // Record the universe he met the player in; meeting in three earns an epithet if he has none.
        int met = rival.m_128451_("Met") | 1 << Whereabouts.universe(player);
        rival.m_128405_("Met", met);
        // Far Follower is given only when no epithet exists. Epithets set in won() or lost()
        // overwrite any earlier one.
        if (Integer.bitCount(met) >= 3 && epithet.isEmpty()) rival.m_128359_("Epithet", "far_follower");
        state.touch();
        Journal.toast(player, 4, rival.m_128461_("Name"), level,
                mob.m_19879_(), epithet + "\u001f" + (reckoning ? "1" : "0"));
        // With answers learned he opens by showing one of them; at a reckoning he has a line of his own.
        Study.Answer firstRead = answers.isEmpty() || reckoning ? null
                : new ArrayList<>(answers).get(RANDOM.nextInt(answers.size()));
        // Line choice: a reckoning line first, then an answer line, otherwise the moment key with
        // a variant from 0 to 2, such as "found.1".
        say(player, rival, reckoning ? "reckoning" : firstRead != null ? "answer." + firstRead.id() : moment + "." + RANDOM.nextInt(3));
        CysaTor.LOGGER.info("[Nemesis] {} (grudge {}) meets {} at battle power {}, answers {}.",
                rival.m_128461_("Name"), level, player.m_36316_().getName(), power, answers);
        return true;
    }

    /** A nemesis line, shown as a toast. */
    private static void say(ServerPlayer player, CompoundTag rival, String line) {
        // The rival's name travels in the last argument with an "n:" prefix, alongside a fixed
        // colour.
        Journal.toast(player, 12, "nemesis.cysator.line." + line, 0xFF4D5E, 0, "n:" + rival.m_128461_("Name"));
    }

    /** A dry standing spot for the foe around the player: 7-13 blocks out first, then 3-7 blocks. */
    private static Vec3 spot(ServerLevel level, ServerPlayer player, Mob mob) {
        BlockPos base = player.m_20183_();
        // The first 28 attempts look 7 to 13 blocks out and the last 12 look 3 to 7 blocks out, so
        // a cramped spot near the player is used only after the wider ring fails.
        for (int attempt = 0; attempt < 40; attempt++) {
            double bearing = RANDOM.nextDouble() * Math.PI * 2.0D;
            double radius = attempt < 28 ? 7.0D + RANDOM.nextDouble() * 6.0D : 3.0D + RANDOM.nextDouble() * 4.0D;
            // The half-block offset works from the centre of the player's block before flooring to
            // a column.
            int px = Mth.m_14107_(base.m_123341_() + 0.5D + Math.cos(bearing) * radius);
            int pz = Mth.m_14107_(base.m_123343_() + 0.5D + Math.sin(bearing) * radius);
            // From 5 above to 7 below the player: solid ground, no fluid and room for the foe.
            for (int dy = 5; dy >= -7; dy--) {
                BlockPos feet = new BlockPos(px, base.m_123342_() + dy, pz);
                BlockPos ground = feet.m_7495_();
                // The block below must have a collision shape; air or passable blocks as ground
                // are skipped.
                if (level.m_8055_(ground).m_60812_(level, ground).m_83281_()) continue;
                if (!level.m_6425_(feet).m_76178_()) continue;
                // The foe's own box is placed at the column centre, so large foes need more open
                // space than small ones.
                if (level.m_45756_(mob, mob.m_6095_().m_20585_(px + 0.5D, feet.m_123342_(), pz + 0.5D)))
                    return new Vec3(px + 0.5D, feet.m_123342_(), pz + 0.5D);
            }
        }
        return null;
    }

    // --------------------------------------------------------------- encounter resolution

    /** @param vanish show the vanishing effect where the foe stood */
    private static Fight end(MinecraftServer server, UUID player, boolean vanish) {
        // Removing first makes end() idempotent: a second call, for example from onDeath after
        // won(), returns null and does nothing.
        Fight fight = FIGHTS.remove(player);
        if (fight == null) return null;
        ServerLevel level = server.m_129880_(fight.level);
        // The foe is looked up by UUID in the bout's level, so a foe that has been unloaded or has
        // changed level is not removed here.
        Entity rival = level == null ? null : level.m_8791_(fight.rival);
        if (rival != null) {
            if (vanish) WorldEventFxS2CPacket.near(level, rival.m_20182_(), 4, 12);
            rival.m_146870_();
        }
        return fight;
    }

    /** After a bout the rival may learn new answers to the player; the first new one earns renown. */
    private static void study(ServerPlayer player, Journal.State state, CompoundTag rival) {
        // The grudge level is passed to Study.learn; renown is given only for the first answer
        // learned in this call.
        List<Study.Answer> learned = Study.learn(state, Math.max(1, rival.m_128451_("Level")));
        if (!learned.isEmpty())
            Renown.award(player, Renown.Deed.STUDY, rival.m_128461_("Name"), "@nemesis.cysator.answer." + learned.get(0).id());
    }

    /**
     * The player beat the foe. A champion win goes to {@link Writs#championBested}; a nemesis win raises the
     * grudge, rests him, and pays out training points, starmarks and renown.
     */
    private static void won(ServerPlayer player, LivingEntity foe) {
        // The Fight is read, not removed, so the champion branch can get the universe before end()
        // drops it.
        Fight fight = FIGHTS.get(player.m_20148_());
        if (fight != null && fight.champion != 0) {
            int universe = fight.champion;
            // The vanish effect plays where the champion stood, before the writ credit.
            end(player.f_8924_, player.m_20148_(), true);
            Journal.toast(player, 18, Factions.of(universe).champion(), universe, 0, "");
            Writs.championBested(player, universe);
            return;
        }

        // Everything below is the nemesis path. If no Fight exists, reckoning reads as false and
        // no surge epithet is set.
        Journal.State state = Journal.of(player);
        CompoundTag rival = identity(player, state);
        int level = Math.max(1, rival.m_128451_("Level"));
        boolean reckoning = fight != null && fight.reckoning;
        // The purse uses the grudge before the win raises it. Level 12 pays (6 + 10) × base,
        // because the grudge share stops at 10.
        long purse = Journal.baseTp(player) * (6L + Math.min(10, level))
                * (reckoning ? 2L : 1L);

        // The grudge rises with every player win and has no cap, although power growth stops at
        // level 11.
        rival.m_128405_("Level", level + 1);
        rival.m_128356_("ReadyAt", System.currentTimeMillis() + REST_MS);
        // A win resets the streak of player losses that leads to the patient epithet.
        rival.m_128405_("Row", 0);
        // The total counts wins before this one, so the fifth win gives Relentless. A surge
        // epithet set on the next line can replace it.
        if (state.total(Missions.Trigger.RIVAL_WINS) + 1L >= 5) rival.m_128359_("Epithet", "relentless");
        if (fight != null && fight.surges > 0) { // he surged this bout
            // One surge gives Unbowed and two or more give Twice Risen.
            rival.m_128359_("Epithet", fight.surges >= 2 ? "twice_risen" : "unbowed");
        }

        state.starmarks += reckoning ? 4 : 1;
        state.touch();
        say(player, rival, "beaten." + RANDOM.nextInt(3));
        // The foe goes after the line is sent and before the rewards, so no reward call sees a
        // live bout for this player.
        end(player.f_8924_, player.m_20148_(), true);
        // Training points are granted before the mission and renown updates, which may read the
        // updated state.
        Journal.grantTp(player, purse);
        Journal.progress(player, Missions.Trigger.RIVAL, 1L);
        Journal.progress(player, Missions.Trigger.RIVAL_WINS, 1L);
        // Renown is tagged with the grudge the player just beat, not the new one.
        Renown.award(player, reckoning ? Renown.Deed.RECKONING : Renown.Deed.NEMESIS, rival.m_128461_("Name"),
                Integer.toString(level));
        // A won reckoning also grants a relic.
        if (reckoning) Voyages.relic(player, state, 20);
        study(player, state, rival);
        // The purse is clamped to int range for the toast only; the full long has already been
        // paid.
        Journal.toast(player, 5, rival.m_128461_("Name"), (int) Math.min(Integer.MAX_VALUE, purse),
                0, reckoning ? "1" : "0");
        Journal.flush(player);
    }

    private static void lost(ServerPlayer player) {
        // Same shape as won(): a champion bout ends with no record kept.
        Fight fight = FIGHTS.get(player.m_20148_());
        if (fight != null && fight.champion != 0) { // a champion loss only ends the bout
            int universe = fight.champion;
            end(player.f_8924_, player.m_20148_(), true);
            Journal.toast(player, 19, Factions.of(universe).champion(), universe, 0, "");
            return;
        }

        Journal.State state = Journal.of(player);
        CompoundTag rival = identity(player, state);
        // Lost counts the player's losses to him over all time, and Row counts them since the last
        // player win.
        rival.m_128405_("Lost", rival.m_128451_("Lost") + 1);
        rival.m_128405_("Row", rival.m_128451_("Row") + 1);
        // Three player losses in a row earn him an epithet.
        if (rival.m_128451_("Row") >= 3) rival.m_128359_("Epithet", "patient");
        // He rests five minutes after beating the player, a third of the rest after a player win.
        rival.m_128356_("ReadyAt", System.currentTimeMillis() + REST_MS / 3);
        state.touch();
        say(player, rival, "won." + RANDOM.nextInt(3));
        end(player.f_8924_, player.m_20148_(), true);
        // The RIVAL total grows on a loss too, which also keeps known() true.
        Journal.progress(player, Missions.Trigger.RIVAL, 1L); // showing up still counts as showing up
        // He studies after winning as well, so losses still teach him answers.
        study(player, state, rival);
        Journal.toast(player, 6, rival.m_128461_("Name"), 0, 0, "");
    }

    // --------------------------------------------------------------- the fight itself

    /**
     * Bouts never kill: a blow that would fell the foe ends the bout as a win (or triggers a surge), and a blow
     * from a rival that would fell the player leaves them at a sliver of health and ends the bout as a loss.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at the lowest priority so it sees the final amount and skips hits another handler
        // cancelled.
        LivingEntity hurt = event.getEntity();
        // The empty-map check comes first, so servers with no bouts pay almost nothing per hit.
        if (hurt.m_9236_().m_5776_() || event.isCanceled() || FIGHTS.isEmpty()) return;
        if (hurt.getPersistentData().m_128403_(TAG)) {
            // The owner comes from the tag, so a foe whose bout has ended falls through at the
            // null check below.
            UUID owner = hurt.getPersistentData().m_128342_(TAG);
            Fight fight = FIGHTS.get(owner);
            ServerPlayer player = Journal.fighter(hurt.m_20194_(), owner);
            if (fight == null || player == null) return;
            // For example, 30 health taking 35 gives -5, which is a win, or a surge while one is
            // left, with the killing blow cancelled.
            float left = hurt.m_21223_() - event.getAmount();
            if (fight.champion == 0 && surge(player, fight, hurt, left, false)) {
                event.setCanceled(true);
            } else if (left <= 0.0F) {
                event.setCanceled(true);
                won(player, hurt);
            }
        } else if (hurt instanceof ServerPlayer player && FIGHTS.containsKey(player.m_20148_())
                && event.getSource().m_7639_() != null
                && event.getSource().m_7639_().getPersistentData().m_128403_(TAG)
                && FoeScale.cost(player, event.getAmount()) >= player.m_21223_()) {
            // The hit is cancelled and health is set to 8 percent of max with a floor of 1, so 20
            // max health leaves 1.6.
            event.setCanceled(true);
            player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.08F));
            lost(player);
        }
    }

    /** Learned answers cut the damage the player deals the nemesis, by source type. */
    @SubscribeEvent
    public static void onModify(DMZEvent.DamageModifyEvent event) {
        // Only player-dealt damage to their own bout's foe is changed; other victims fall through.
        if (FIGHTS.isEmpty() || !(event.getAttacker() instanceof ServerPlayer player) || event.getVictim() == null) return;
        Fight fight = FIGHTS.get(player.m_20148_());
        if (fight == null || fight.answers.isEmpty() || !fight.rival.equals(event.getVictim().m_20148_())
                || event.getSourceType() == null) return;
        // The cuts are multipliers. Ki Ward turns 100 ki damage into 65, and Iron Hide turns 100
        // melee damage into 70.
        double x = switch (event.getSourceType()) {
            case KI -> fight.answers.contains(Study.Answer.KI_WARD) ? 0.65 : 1.0;
            case STRIKE -> fight.answers.contains(Study.Answer.SLIPSTREAM) ? 0.65 : 1.0;
            case MELEE -> fight.answers.contains(Study.Answer.IRON_HIDE) ? 0.7 : 1.0;
            default -> 1.0;
        };
        if (x < 1.0) event.setAmount(event.getAmount() * x);
    }

    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        if (FIGHTS.isEmpty() || event.getVictim() == null || event.getAttacker() == null) return;
        // Here the victim is the player, so the bout is looked up by the blocker.
        Fight fight = FIGHTS.get(event.getVictim().m_20148_());
        if (fight == null || !fight.answers.contains(Study.Answer.GUARD_BREAKER)
                || !fight.rival.equals(event.getAttacker().m_20148_())) return;
        // Against a guard breaker a block still lets at least a quarter through and costs more poise.
        event.setFinalDamage(Math.max(event.getFinalDamage(), event.getOriginalDamage() * 0.25F));
        event.setPoiseDamage(event.getPoiseDamage() * 1.5F);
    }

    @SubscribeEvent
    public static void onEvade(DMZEvent.PlayerEvasionEvent event) {
        if (FIGHTS.isEmpty() || event.getPlayer() == null || event.getAttacker() == null) return;
        Fight fight = FIGHTS.get(event.getPlayer().m_20148_());
        if (fight == null || !fight.answers.contains(Study.Answer.SURE_HAND)
                || !fight.rival.equals(event.getAttacker().m_20148_())) return;
        // Evasion costs half again as much ki against Sure Hand, so 10 becomes 15 after rounding.
        event.setKiCost(Math.round(event.getKiCost() * 1.5F));
    }

    /** Slipstream: once per bout, the nemesis steps to a new spot when the player casts a strike attack. */
    @SubscribeEvent
    public static void onCast(DMZEvent.StrikeAttackCastEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || FIGHTS.isEmpty()) return;
        Fight fight = FIGHTS.get(player.m_20148_());
        // The slipped flag is set only once a spot is found, so a failed search leaves the slip
        // for a later cast.
        if (fight == null || fight.slipped || !fight.answers.contains(Study.Answer.SLIPSTREAM)) return;
        ServerLevel level = player.f_8924_.m_129880_(fight.level);
        // He must still be a live Mob in the bout's level; a missing or dead foe skips the slip.
        if (level == null || !(level.m_8791_(fight.rival) instanceof Mob rival) || !rival.m_6084_()) return;
        Vec3 spot = spot(level, player, rival);
        if (spot == null) return;
        fight.slipped = true;
        WorldEventFxS2CPacket.near(level, rival.m_20182_(), 4, 6); // where he stood
        rival.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        WorldEventFxS2CPacket.near(level, spot, 3, 6); // and where he lands
        say(player, identity(player, Journal.of(player)), "answer.slipstream");
    }

    /** Answering fire: once per bout, the nemesis surges when the player changes form. */
    @SubscribeEvent
    public static void onForm(DMZEvent.FormChangeEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || FIGHTS.isEmpty()) return;
        Fight fight = FIGHTS.get(player.m_20148_());
        // Any form change to a non-empty form is noted for study, whether or not he has the
        // Answering Fire answer.
        if (fight != null && fight.champion == 0 && event.getNewForm() != null && !event.getNewForm().isEmpty())
            Study.flag(Journal.of(player), "Formed"); // he saw the player transform
        if (fight == null || fight.fired || fight.champion != 0
                || !fight.answers.contains(Study.Answer.ANSWERING_FIRE)
                || event.getNewForm() == null || event.getNewForm().isEmpty()) return;
        ServerLevel level = player.f_8924_.m_129880_(fight.level);
        if (level == null || !(level.m_8791_(fight.rival) instanceof LivingEntity rival) || !rival.m_6084_()) return;
        // Fired is set before the surge, and surge() with forced set always succeeds, so he fires
        // once per bout.
        fight.fired = true;
        // His current health is passed in only to satisfy the signature; a forced surge ignores
        // the health bands.
        surge(player, fight, rival, rival.m_21223_(), true);
    }

    /**
     * The nemesis powers up and heals. Below grudge 3 he never surges on his own, from 3 once, and from 7 or at a
     * reckoning twice; the first at half health or less, the second at a quarter. A forced surge skips those
     * limits. Returns whether he surged.
     */
    private static boolean surge(ServerPlayer player, Fight fight, LivingEntity foe, float hpNow, boolean forced) {
        Journal.State state = Journal.of(player);
        CompoundTag rival = identity(player, state);
        int level = Math.max(1, rival.m_128451_("Level"));
        // Level 1 to 2 gives 0 surges, 3 to 6 gives 1, and 7 or higher, or any reckoning, gives 2.
        int caps = level < 7 && !fight.reckoning
                ? (level >= 3 ? 1 : 0) : 2;
        float hpMax = foe.m_21233_();
        // The health share uses a floor of 1 on max health, so a foe with very low max health
        // cannot divide by near zero.
        float band = hpNow / Math.max(1.0F, hpMax);
        // For example, with 100 max health and 45 left, the first surge fires at a band of 0.45;
        // the second waits until 25 or less.
        if (!forced && (fight.surges >= caps || band > (fight.surges == 0 ? 0.5F : 0.25F)))
            return false;
        fight.surges++;
        // Power compounds, so 1000 becomes 1200 after one surge and 1440 after two.
        fight.tp = Math.round(fight.tp * 1.2);
        // Foes fitted by FoeScale are raised through FoeScale; the others get flat stats at the
        // raised power.
        if (FoeScale.owns(foe)) FoeScale.surge(foe, 1.2, 0.02);
        else SparringStats.apply(foe, fight.tp);
        // Heal to 60% of the (possibly raised) maximum; a forced surge never lowers his health.
        foe.m_21153_(forced ? Math.max(foe.m_21223_(), foe.m_21233_() * 0.6F) : foe.m_21233_() * 0.6F);
        UltraNetwork.aroundEntity(foe, new TransformCutsceneS2CPacket(foe.m_19879_(), "", "rival", "surge",
                fight.reckoning ? 0xFFE27A : fight.surges == 1 ? 0xFF5A3D : 0xC77DFF, false, false, "", ""));
        say(player, rival, forced ? "answer.answering_fire" : "surge." + RANDOM.nextInt(3));
        return true;
    }

    /**
     * Every 10 ticks keeps bouts on track (time-outs, distance, targets); then brings pending visits after
     * writs, and once a minute rolls random visits.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Works only in the END phase, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The server tick count drives bout time-outs, pending visits and the visit rolls alike.
        int tick = server.m_129921_();
        if (!FIGHTS.isEmpty() && tick % 10 == 0) {
            // Iterate a snapshot: end() removes from the live map.
            for (UUID playerId : new ArrayList<>(FIGHTS.keySet())) {
                Fight fight = FIGHTS.get(playerId);
                ServerPlayer player = Journal.fighter(server, playerId);
                ServerLevel level = server.m_129880_(fight.level);
                Entity rival = level == null ? null : level.m_8791_(fight.rival);
                // With Leash the bout never times out and he pulls back from 40 blocks instead of
                // 90.
                boolean answered = fight.answers.contains(Study.Answer.LEASH);
                double reach2 = answered ? 40.0 * 40.0 : 90.0 * 90.0;
                // Ends the bout when the player is gone or dead, when the foe is missing or dead,
                // or when the player has changed dimension.
                if (player == null || !player.m_6084_() || !(rival instanceof Mob foe) || !foe.m_6084_()
                        || !player.m_9236_().m_46472_().equals(fight.level)) {
                    end(server, playerId, true);
                } else if (tick >= fight.endsAtTick && !answered) {
                    // A champion time-out shows the same toast as a champion loss.
                    if (fight.champion != 0) { // a timed-out champion bout counts as lost
                        end(server, playerId, true);
                        Journal.toast(player, 19, Factions.of(fight.champion).champion(), fight.champion, 0, "");
                        continue;
                    }
                    // Time ran out: the nemesis leaves and rests.
                    Journal.State state = Journal.of(player);
                    CompoundTag rival2 = identity(player, state);
                    // A time-out rests him five minutes without changing grudge, streak or
                    // epithet.
                    rival2.m_128356_("ReadyAt", System.currentTimeMillis() + REST_MS / 3);
                    // Flagged as a flight so study can learn from it; study runs after end(), as
                    // in won().
                    Study.flag(state, "Fled");
                    say(player, rival2, "leave." + RANDOM.nextInt(3));
                    Journal.toast(player, 7, rival2.m_128461_("Name"), 0, 0, "");
                    end(server, playerId, true);
                    study(player, state, rival2);
                } else if (foe.m_20280_(player) > reach2) {
                    // The player ran too far: bring the foe back near them.
                    if (fight.champion == 0) Study.flag(Journal.of(player), "Fled");
                    // If no spot is found he stays where he is but is still set on the player.
                    Vec3 spot = spot(level, player, foe);
                    if (spot != null) foe.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                    foe.m_6710_(player);
                } else if (foe.m_5448_() == null) {
                    foe.m_6710_(player);
                }
            }
        }

        if (!PENDING_TRIGGERS.isEmpty()) {
            for (UUID playerId : new ArrayList<>(PENDING_TRIGGERS.keySet())) {
                // An entry waits until its tick comes; entries whose player logged out were
                // already removed in onLogout.
                if (tick < PENDING_TRIGGERS.get(playerId)) continue;
                PENDING_TRIGGERS.remove(playerId);
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                // A player who is busy when the tick comes loses the visit; nothing is queued
                // again.
                if (player != null && free(player) && player.m_20096_()) {
                    Journal.State state = Journal.of(player);
                    // A pending visit ignores rest, because afterWrit already checked readiness
                    // when it queued the visit.
                    meet(player, state, identity(player, state), "tired");
                }
            }
        }

        // ---- random visits ----
        if (tick % VISIT_CHECK != 0 || !SparkingServerConfig.journal()
                || !SparkingServerConfig.rivalVisits()) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The chance is rolled first, which skips the costlier checks for most players.
            if (RANDOM.nextDouble() >= VISIT_CHANCE || !free(player) || player.m_7500_() || !player.m_20096_()
                    || Bounties.hunting(player)) continue; // not while a bounty hunt is on
            Journal.State state = Journal.of(player);
            if (!known(state)) continue;
            CompoundTag rival = identity(player, state);
            // The Long Shadow omen is not consulted here, so random visits always wait out the
            // rest.
            if (rival.m_128454_("ReadyAt") > System.currentTimeMillis()) continue;
            meet(player, state, rival, "found");
        }
    }

    // --------------------------------------------------------------- hooks the rest of the mod hangs off of

    /** After a writ, one time in five, a ready nemesis comes about six seconds later. */
    static void afterWrit(ServerPlayer player) {
        // One time in five comes from the shared random; with visits turned off the hook does
        // nothing.
        if (!SparkingServerConfig.rivalVisits() || player.m_7500_() || RANDOM.nextInt(5) != 0) return;
        Journal.State state = Journal.of(player);
        if (!known(state)) return;
        // At 20 ticks a second, 120 ticks is six seconds. A second writ before then replaces the
        // queued tick.
        if (identity(player, state).m_128454_("ReadyAt") <= System.currentTimeMillis())
            PENDING_TRIGGERS.put(player.m_20148_(), player.f_8924_.m_129921_() + 120);
    }

    /** A player dying ends their bout; the tracked foe dying counts as a win. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || FIGHTS.isEmpty()) return;
        // The player's death ends the bout with no loss recorded and no rest set.
        if (victim instanceof ServerPlayer player && FIGHTS.containsKey(player.m_20148_())) {
            end(player.f_8924_, player.m_20148_(), true); // the player died: the bout ends and the foe goes
        } else if (victim.getPersistentData().m_128403_(TAG) && victim.m_20194_() != null) {
            ServerPlayer player = Journal.fighter(victim.m_20194_(), victim.getPersistentData().m_128342_(TAG));
            Fight fight = player == null ? null : FIGHTS.get(player.m_20148_());
            if (fight != null && fight.rival.equals(victim.m_20148_())) won(player, victim);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The foe is removed quietly; the rival record is not changed on logout.
        end(player.f_8924_, player.m_20148_(), false); // the foe goes without the vanish effect
        PENDING_TRIGGERS.remove(player.m_20148_());
    }

    /**
     * Drops tagged rival entities that don't belong to a live bout: copies of a bout's foe, and ones loaded
     * from disk after their bout is gone.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side entities carrying the owner tag are checked.
        if (event.getLevel().m_5776_() || !event.getEntity().getPersistentData().m_128403_(TAG)) return;
        Fight fight = FIGHTS.get(event.getEntity().getPersistentData().m_128342_(TAG));
        // With a bout running, any entity other than its foe is refused. With no bout, only
        // entities loaded from disk are refused, which lets a fresh spawn in before its Fight is
        // recorded.
        if (fight != null ? !fight.rival.equals(event.getEntity().m_20148_()) : event.loadedFromDisk())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static, so clearing them keeps bouts from one server run out of the next
        // in the same JVM.
        FIGHTS.clear();
        PENDING_TRIGGERS.clear();
    }

    // --------------------------------------------------------------- debug

    /** Makes the rival known and ready at once. */
    public static void ready(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        // Raise the dailies tally to what known() needs, so a readied rival is also a known one.
        if (state.total(Missions.Trigger.DAILIES) < 2L)
            state.totals.put(Missions.Trigger.DAILIES.name(), 2L);
        // A ReadyAt of zero is always in the past, so he is ready at once.
        identity(player, state).m_128356_("ReadyAt", 0L);
        state.touch();
    }

    /** Readies the rival and sets his grudge level, at least 1. */
    public static void setGrudge(ServerPlayer player, int level) {
        ready(player);
        Journal.State state = Journal.of(player);
        // ready() runs first so the record exists; a level below 1 is stored as 1.
        identity(player, state).m_128405_("Level", Math.max(1, level));
        state.touch();
    }

    /** Readies the rival and teaches him one answer by id. Returns false on an unknown id. */
    public static boolean teach(ServerPlayer player, String key) {
        ready(player);
        for (Study.Answer answer : Study.Answer.values()) {
            if (!answer.id().equals(key)) continue;
            Journal.State state = Journal.of(player);
            CompoundTag rival = identity(player, state);
            ListTag learned = new ListTag();
            // The learned list is rebuilt without the taught answer, so teaching an answer he
            // already has only moves it to the end.
            for (Study.Answer known : Study.answers(state)) if (known != answer) learned.add(StringTag.m_129297_(known.name()));
            learned.add(StringTag.m_129297_(answer.name())); // the taught answer goes last
            rival.m_128365_("Answers", learned);
            state.touch();
            return true;
        }
        return false;
    }
}
