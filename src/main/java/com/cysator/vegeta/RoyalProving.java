/*
 * Runs one server-wide ring trial in the capital, either five rising ranks of foes or a single
 * Great Ape bout fought as rank six. A bout is held in the static running record. begin lines up
 * the nearby party, then the server tick waits a gap and calls stepIn to spawn each rank's foes.
 * Foe deaths, seen in onDeath or in the tick sweep, lead to passed, which pays TP and either
 * schedules the next rank or calls end. The damage handler keeps challengers from dying to proving
 * foes by putting them out of the bout instead, and end always clears the record, discards foes
 * and restores residents.
 */
package com.cysator.vegeta;

import com.cysator.CysaTor;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.battlepower.RosterRewardPolicy;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Journal;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Royal Proving: five ranks of foes fought in the ring of the capital, and the Great Ape night
 * fought there as a sixth.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class RoyalProving {

    /**
     * Number of ranks in the Proving. It caps setBest, marks the winning rank in passed and sets
     * the moon bout's starting rank.
     */
    public static final int RANKS = 5;
    /** Set once the player has been offered the Proving. */
    public static final String GRANTED = "cysator_vegeta_proving";
    /** The best rank the player ever passed. */
    public static final String BEST = "cysator_vegeta_proving_best";
    /** Marks a foe of this trial. */
    public static final String FOE = "cysator_vegeta_proving_foe";
    /** The rank number of the Great Ape night. */
    public static final int MOON_RANK = 6;
    /** How many times the player has put down a Great Ape. */
    public static final String APES = "cysator_vegeta_apes";

    /**
     * Notice colours: the first for Proving notices, the second for Great Ape notices.
     */
    private static final int ACCENT = 0xE6B34A;
    private static final int MOON_ACCENT = 0xF2E2CE;

    /**
     * Pause between ranks: 100 ticks, which is five seconds at 20 ticks a second.
     */
    private static final int GAP_TICKS = 5 * 20;
    /**
     * A rank still in the ring after 9600 ticks (eight minutes) ends the bout as lost on time.
     */
    private static final int RANK_LIMIT_TICKS = 8 * 60 * 20;
    private static final double GROUND = 33.0;

    /**
     * One rank: a key for its title, the foe type names to spawn, a grade per foe and a worth that
     * pay multiplies into the TP reward.
     */
    public record Rank(String key, String[] foes, FoeScale.Grade[] grades, double worth) {}

    /**
     * Short aliases so the TABLE rows stay readable.
     */
    private static final FoeScale.Grade F = FoeScale.Grade.FODDER;
    private static final FoeScale.Grade S = FoeScale.Grade.SOLDIER;
    private static final FoeScale.Grade E = FoeScale.Grade.ELITE;

    /**
     * Ranks one to five in order, read through rank(number) as TABLE[number - 1]. Each grades
     * array lines up with its foes array; spec and stepIn clamp the index to the last grade, so a
     * shorter grades array would reuse its final entry.
     */
    private static final Rank[] TABLE = {
        new Rank("low_class", new String[]{"saga_cl_saiyan1", "saga_cl_saiyan2", "saga_cl_saiyan1", "saga_cl_saiyan2"},
            new FoeScale.Grade[]{F, F, F, F}, 4.0),
        new Rank("guard", new String[]{"saga_cl_saiyan2", "saga_cl_saiyan1", "saga_cl_saiyan2", "saga_cl_saiyan1", "saga_cl_saiyan2"},
            new FoeScale.Grade[]{S, S, S, S, S}, 7.0),
        new Rank("elite", new String[]{"saga_cl_saiyan2", "saga_cl_saiyan1", "saga_cl_saiyan2"},
            new FoeScale.Grade[]{E, E, E}, 10.0),
        new Rank("vanguard", new String[]{"saga_raditz", "saga_cl_saiyan1", "saga_cl_saiyan2"},
            new FoeScale.Grade[]{FoeScale.Grade.NAMED, S, S}, 14.0),
        new Rank("general", new String[]{"saga_nappa"}, new FoeScale.Grade[]{FoeScale.Grade.DUELLIST}, 24.0)
    };

    /** The Great Ape night, fought as rank six. */
    private static final Rank MOON = new Rank("great_ape", new String[]{"saga_ozaru"},
        new FoeScale.Grade[]{FoeScale.Grade.BOSS}, 30.0);

    /**
     * State of the one bout in progress; stepIn, passed, end and the event handlers all read and
     * change it.
     */
    private static final class Running {
        /**
         * The player who began the bout; the party is in challengers.
         */
        final UUID owner;
        final Set<UUID> challengers = new HashSet<>();
        /**
         * Challengers put out of the bout. They still get notices, but take no reward, no new
         * targets and count toward the all-out loss.
         */
        final Set<UUID> out = new HashSet<>();
        /**
         * UUIDs of the current rank's foes still in the ring. onDeath and the tick sweep remove
         * them, and an empty list means the rank is passed.
         */
        final List<UUID> foes = new ArrayList<>();
        /**
         * Last rank stepped into: 0 before the first rank, 5 before the moon bout's only rank.
         */
        int rank;
        /**
         * Foes placed at the start of the rank, used for the progress fraction on cards.
         */
        int total;
        /**
         * Server tick at which stepIn sends the next rank, or -1 while a rank is being fought.
         * Every branch in the tick and in stepInNow keys off this sign.
         */
        long nextAt;
        /**
         * Tick when the current rank was stepped into, used for the time limit.
         */
        long rankBegan;
        /** The final rank is in the ring. */
        boolean master;
        /** This bout is the Great Ape night, not the Proving. */
        boolean moon;

        Running(UUID owner) { this.owner = owner; }
    }

    /**
     * Only one bout can run at once on the whole server; refusal turns everyone else away while
     * this is set.
     */
    private static Running running;

    /** Challengers that are not in the player list, kept so they can still be found. */
    private static final java.util.Map<UUID, ServerPlayer> STAND_INS = new java.util.HashMap<>();

    /** The online player with this id, or a stand-in. */
    private static ServerPlayer find(MinecraftServer server, UUID id) {
        // A challenger missing from the player list falls back to the copy kept in STAND_INS, so
        // notices and rewards can still reach them.
        ServerPlayer player = server.m_6846_().m_11259_(id);
        return player != null ? player : STAND_INS.get(id);
    }

    private RoyalProving() {}

    /**
     * Maps a rank number to its row: 6 gives the Great Ape, 1 to 5 give TABLE rows, and anything
     * else gives null.
     */
    public static Rank rank(int number) {
        if (number == MOON_RANK) return MOON;
        if (number < 1 || number > RANKS) return null;
        return TABLE[number - 1];
    }

    public static Component rankName(int number) {
        Rank rank = rank(number);
        // An unknown rank number yields an empty component rather than a missing translation key.
        return rank == null
            ? Component.m_237119_() : Component.m_237115_("vegeta.cysator.proving.rank." + rank.key());
    }

    private static CompoundTag kept(Player player) {
        // Reads the sub-tag under Player.PERSISTED_NBT_TAG, where every value this class keeps is
        // stored.
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    }

    public static boolean granted(Player player) {
        return kept(player).m_128471_(GRANTED);
    }

    public static int best(Player player) {
        return kept(player).m_128451_(BEST);
    }

    public static void setGranted(ServerPlayer player, boolean granted) {
        CompoundTag p = kept(player);
        p.m_128379_(GRANTED, granted);
        // The edited sub-tag is stored back, so the change lands in the persistent data whether or
        // not kept returned the stored instance. setBest and the ape count in passed do the same.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, p);
    }

    public static void setBest(ServerPlayer player, int rank) {
        CompoundTag p = kept(player);
        // Clamped to 0..RANKS, so setBest(player, 6) stores 5 and a negative value stores 0.
        p.m_128405_(BEST, Math.max(0, Math.min(RANKS, rank)));
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, p);
    }

    /**
     * Does nothing when vegeta residents are off in the config.
     */
    public static void ask(ServerPlayer player) {
        if (!SparkingServerConfig.vegetaResidents()) {
            return;
        }
        // The first ask grants the Proving and shows only the granted notice. Later asks show a
        // line chosen by the best rank passed.
        boolean first = !granted(player);
        if (first) {
            setGranted(player, true);
        }
        if (first) {
            UltraNoticeS2CPacket.send(player, "vegeta_proving_word", ACCENT,
                4, Component.m_237115_("vegeta.cysator.proving.granted.head"),
                Component.m_237115_("vegeta.cysator.proving.head"), 2, -1f,
                Component.m_237115_("vegeta.cysator.proving.granted.chip"));
            return;
        }
        int best = best(player);
        // best 5 or more gives the passed line; best 1 to 4 gives the again line naming that rank,
        // for example best 2 names rank two; best 0 gives the plain line.
        Component line = best >= RANKS
            ? Component.m_237115_("vegeta.cysator.proving.asked.passed")
            : best > 0
                ? Component.m_237110_("vegeta.cysator.proving.asked.again", rankName(best))
                : Component.m_237115_("vegeta.cysator.proving.asked.line");
        UltraNoticeS2CPacket.send(player, "vegeta_proving_word", ACCENT, 4,
            Component.m_237115_("vegeta.cysator.proving.head"), line, 1, -1f);
    }

    /**
     * Why {@code player} cannot begin a bout now, or null when they can.
     */
    public static Component refusal(ServerPlayer player) {
        // Checks run in a fixed order, so the first failing one is reported: place, grant,
        // peaceful, a bout already running, roused guards, then sparring.
        ServerLevel world = VegetaWorld.level(player.f_8924_);
        if (world == null || !VegetaWorld.isIn(player) || !VegetaCapital.built(world)) {
            return Component.m_237115_("vegeta.cysator.proving.refused.place");
        }
        if (!granted(player)) {
            return Component.m_237115_("vegeta.cysator.proving.refused.leave");
        }
        if (world.m_46791_() == Difficulty.PEACEFUL) {
            return Component.m_237115_("vegeta.cysator.proving.refused.peaceful");
        }
        if (running != null) {
            // A player already in the running bout gets a different reason than one locked out by
            // another party's bout.
            return Component.m_237115_(running.challengers.contains(player.m_20148_())
                ? "vegeta.cysator.proving.refused.running"
                : "vegeta.cysator.proving.refused.taken");
        }
        if (VegetaResidents.roused(player.m_20148_())) {
            return Component.m_237115_("vegeta.cysator.proving.refused.guard");
        }
        if (SparringService.isSparring(player.m_20148_())) {
            return Component.m_237115_("message.cysator.sparring.busy");
        }
        return null;
    }


    public static boolean fullMoonNight(Level world) {
        // floorMod keeps the time in 0..23999 even for negative totals. For example 37000 becomes
        // 13000, inside the 13000..22999 window; the other value read from the world must also be
        // zero.
        long time = Math.floorMod(world.m_46468_(), 24000L);
        return world.m_46941_() == 0 && time >= 13000L && time < 23000L;
    }

    /** The day the last Great Ape fell, or -1. */
    private static long apeFellOn = -1L;

    public static int apes(Player player) {
        return kept(player).m_128451_(APES);
    }

    public static Component beginMoon(ServerPlayer player) {
        return beginMoon(player, false);
    }

    /**
     * Begins the Great Ape night; unless {@code anyNight} is set, only on a full-moon night and once a night.
     */
    public static Component beginMoon(ServerPlayer player, boolean anyNight) {
        // Shares all of refusal's checks with begin, then adds the moon-only ones.
        Component refused = refusal(player);
        if (refused != null) return refused;
        ServerLevel world = player.m_284548_();
        if (!anyNight && !fullMoonNight(world)) {
            return Component.m_237115_("vegeta.cysator.moon.refused.night");
        }
        if (!anyNight && apeFellOn == world.m_46468_() / 24000L) {
            return Component.m_237115_("vegeta.cysator.moon.refused.fallen");
        }
        // Refused when the Great Ape's type cannot be looked up, so the bout never starts with
        // nothing to spawn.
        if (VegetaResidents.type(MOON.foes()[0]) == null) {
            return Component.m_237115_("vegeta.cysator.moon.refused.nobody");
        }
        return begin(player, true);
    }

    /** Null when it began, or what refused {@code player}. */
    public static Component begin(ServerPlayer player) {
        Component refused = refusal(player);
        if (refused != null) {
            return refused;
        }
        return begin(player, false);
    }

    /**
     * Shared start for both bouts. Callers have already run refusal, so this never refuses and
     * always returns null.
     */
    private static Component begin(ServerPlayer player, boolean moon) {
        ServerLevel world = player.m_284548_();
        Running pending = new Running(player.m_20148_());
        pending.moon = moon;
        Vec3 floor = VegetaResidents.place(CapitalPlan.RING);
        // Gathers living, non-spectator players within 16 blocks of the starter and within 33
        // blocks of the ring floor who are not roused.
        List<ServerPlayer> called = world.m_6443_(ServerPlayer.class,
            player.m_20191_().m_82400_(16.0), other -> other.m_6084_() && !other.m_5833_()
                && other.m_20238_(floor) < 33.0 * 33.0 && !VegetaResidents.roused(other.m_20148_()));
        // The starter may fail the search filter, for example by standing more than 33 blocks from
        // the floor, so they are added by hand and always become a challenger.
        if (!called.contains(player)) called.add(player);
        int place = 0;
        STAND_INS.clear();
        for (ServerPlayer one : called) {
            pending.challengers.add(one.m_20148_());
            if (player.f_8924_.m_6846_().m_11259_(one.m_20148_()) == null) {
                // Not in the player list: keep them so they can still be found.
                STAND_INS.put(one.m_20148_(), one);
            }
            // Line the party up side by side, centred on the spot.
            double across = ((place - (called.size() - 1) / 2.0) * 2.5);
            // Every challenger is placed 12 blocks on the negative-x side of the ring centre, 0.1
            // above the floor, facing yaw -90.
            one.m_8999_(world, floor.f_82479_ - 17.0 + 5.0, floor.f_82480_ + 0.1, floor.f_82481_ + across, -90f, 0f);
            one.m_20256_(Vec3.f_82478_);
            // Motion and fall distance are cleared, so the move does not carry momentum or fall
            // damage into the ring.
            one.f_19789_ = 0.0F;
            place++;
            Component matched = Component.m_237115_(called.size() > 1
                ? "vegeta.cysator.proving.begin.matched_party" : "vegeta.cysator.proving.begin.matched");
            if (moon) {
                UltraNoticeS2CPacket.send(one, "vegeta_proving", MOON_ACCENT, 2,
                    Component.m_237115_("vegeta.cysator.moon.begin.head"),
                    Component.m_237115_("vegeta.cysator.moon.head"), 2, -1f,
                    Component.m_237115_("vegeta.cysator.moon.begin.chip"), matched);
            } else {
                UltraNoticeS2CPacket.send(one, "vegeta_proving", ACCENT, 2,
                    Component.m_237115_("vegeta.cysator.proving.begin.head"),
                    Component.m_237115_("vegeta.cysator.proving.head"), 2, -1f,
                    Component.m_237110_("vegeta.cysator.proving.begin.ranks", RANKS), matched);
            }
        }
        // A moon bout steps straight into rank six.
        pending.rank = moon ? RANKS : 0;
        // The first rank arrives after the normal gap; the tick handler calls stepIn once this
        // tick is reached.
        pending.nextAt = player.f_8924_.m_129921_() + GAP_TICKS;
        running = pending;
        CysaTor.LOGGER.info("[Vegeta] {} begins for {} ({} challengers).",
            moon ? "Great Ape night" : "The Royal Proving",
            player.m_36316_().getName(), called.size());
        return null;
    }

    public static boolean running() {
        return running != null;
    }

    public static boolean fighting(ServerPlayer player) {
        return running != null && running.challengers.contains(player.m_20148_());
    }

    public static boolean masterInRing() {
        return running != null && running.master;
    }

    public static int currentRank() {
        if (running == null) return 0;
        // While waiting out a gap, this reports the rank about to start. For example, after
        // passing rank 2 it returns 3, and before the first rank it returns 1. During a fight it
        // returns the rank in the ring, with a floor of 1.
        return Math.max(1, running.rank + (running.nextAt >= 0 ? 1 : 0));
    }

    public static int foesLeft() {
        return running == null ? 0 : running.foes.size();
    }

    /** The challengers that can be found; with {@code standing}, only those still in the bout. */
    private static List<ServerPlayer> challengers(MinecraftServer server, boolean standing) {
        List<ServerPlayer> out = new ArrayList<>();
        if (running == null) return out;
        for (UUID id : running.challengers) {
            ServerPlayer player = find(server, id);
            if (player == null || (standing && running.out.contains(id))) continue;
            out.add(player);
        }
        return out;
    }

    /**
     * How the foe at {@code index} of {@code rank} is scaled; each rank rises a little over the last.
     */
    public static FoeScale.Spec spec(int rank, int index) {
        Rank entry = rank(rank);
        // The grade index is clamped to the last entry of the rank's grades.
        FoeScale.Grade grade = entry.grades()[Math.min(index, entry.grades().length - 1)];
        if (rank == MOON_RANK) {
            // The Great Ape ignores the rank rise and uses fixed factors 0.60 and 1.0.
            return new FoeScale.Spec(grade, 0.60, 1.0);
        }
        // Rank 1 gives 1.0, rank 3 gives 1.12 and rank 5 gives 1.24. A DUELLIST grade keeps 0.75
        // for its first factor in place of the rise.
        double rise = 1.0 + 0.06 * (rank - 1);
        return new FoeScale.Spec(grade,
            grade == FoeScale.Grade.DUELLIST ? 0.75 : rise, rise);
    }

    private static void stepIn(MinecraftServer server, ServerLevel world) {
        Running running = RoyalProving.running;
        // Setting nextAt to -1 moves the bout into its fighting phase: the tick stops stepping in
        // and starts the checks on time, peaceful and foes.
        running.rank++;
        running.nextAt = -1L;
        running.rankBegan = server.m_129921_();
        running.foes.clear();
        Rank rank = rank(running.rank);
        List<ServerPlayer> standing = challengers(server, true);
        // Foes are scaled against the strongest standing challenger.
        FoeScale.Measure best = FoeScale.strongest(standing);
        Vec3 floor = VegetaResidents.place(CapitalPlan.RING);
        ServerPlayer first = standing.isEmpty() ? null : standing.get(0);
        for (int i = 0; i < rank.foes().length; i++) {
            boolean alone = rank.foes().length == 1;
            // Foes fan out in 20-degree steps (PI / 9) centred on angle 0. Four foes sit at -30,
            // -10, 10 and 30 degrees.
            double spread = alone ? 0.0 : (i - (rank.foes().length - 1) / 2.0) * (Math.PI / 9.0);
            // A lone foe stands closer in; a pack keeps further out.
            double out = alone ? 5.0 : 11.0;
            // At radius 11, the foe at 10 degrees stands about 10.8 blocks along x and 1.9 along z
            // from the floor. A lone foe stands 5 blocks along x.
            Vec3 at = new Vec3(floor.f_82479_ + Math.cos(spread) * out, floor.f_82480_,
                floor.f_82481_ + Math.sin(spread) * out);
            // The second point is 17 blocks on the negative-x side of the ring centre, the side
            // where begin lines up the party. A type that fails to spawn is skipped, so total can
            // be smaller than the rank's list.
            Mob foe = VegetaResidents.fighter(world, rank.foes()[i], at, floor.m_82520_(-17.0, 0.0, 0.0));
            if (foe == null) continue;
            // Grades at or above NAMED in declaration order count as named, which the table uses
            // for the vanguard and general leaders and the Great Ape.
            boolean named = rank.grades()[Math.min(i, rank.grades().length - 1)].ordinal()
                >= FoeScale.Grade.NAMED.ordinal();
            if (!named) {
                // Nameless foes carry the rank's title; named ones keep their own.
                foe.m_6593_(Component.m_237115_("vegeta.cysator.proving.foe." + rank.key()));
            }
            // This tag is what onDamage checks, so only this trial's foes trigger the put-out
            // rule.
            foe.getPersistentData().m_128379_(FOE, true);
            if (best != null) {
                // Scaling takes the party size into account, along with the strongest standing
                // challenger's measure and this foe's spec.
                FoeScale.fit(foe, spec(running.rank, i), best, standing.size(), 0.0);
            }
            if (first != null) {
                // Spread the foes over the standing challengers.
                foe.m_6710_(standing.get(i % standing.size()));
            }
            running.foes.add(foe.m_20148_());
        }
        running.total = running.foes.size();
        // On the final rank Nappa fights in the ring, so his resident near the ring is removed.
        running.master = running.rank == RANKS && running.total > 0;
        if (running.master) {
            for (QuestNPCEntity npc : world.m_6443_(QuestNPCEntity.class,
                new AABB(floor, floor).m_82400_(41.0),
                n -> VegetaResidents.of(n) == VegetaResidents.NAPPA)) {
                npc.m_146870_();
            }
        }
        if (running.total == 0) {
            // No foe could be placed: the bout ends.
            CysaTor.LOGGER.warn("[Vegeta] No fighter of rank {} of the Royal Proving could be put in the ring; it ends.",
                running.rank);
            // end clears running, so stepIn's callers must not assume a bout is still running
            // afterwards.
            end(server, false, "nobody");
            return;
        }
        for (ServerPlayer one : challengers(server, false)) {
            card(one, running);
        }
    }

    private static void card(ServerPlayer player, Running running) {
        int left = running.foes.size();
        // The progress fraction is foes felled over foes placed. For example total 4 with 1 left
        // shows 0.75, and a total of 0 shows 0 instead of dividing by zero.
        UltraNoticeS2CPacket.send(player, "vegeta_proving_rank",
            running.moon ? MOON_ACCENT : ACCENT, left == 0 ? 0 : 1,
            running.moon ? Component.m_237115_("vegeta.cysator.moon.head")
                : Component.m_237110_("vegeta.cysator.proving.rank.head", running.rank, RANKS),
            left == 0
                ? Component.m_237110_("vegeta.cysator.proving.rank.passed", rankName(running.rank))
                : Component.m_237110_(left == 1
                    ? "vegeta.cysator.proving.rank.left_one"
                    : "vegeta.cysator.proving.rank.left",
                    rankName(running.rank), left),
            1, running.total == 0 ? 0f : (float) (running.total - left) / running.total);
    }

    /**
     * The TP paid for passing {@code rank}; a rank already passed pays a fifth, a Great Ape after the first pays half.
     */
    public static int pay(ServerPlayer player, int rank) {
        // An unknown rank pays nothing.
        Rank entry = rank(rank);
        if (entry == null) return 0;
        // A measured power that is not above zero, including NaN, falls back to the player's true
        // value. The base is fed at least 50.
        double own = FoeScale.measure(player).power();
        if (!(own > 0.0)) own = BattlePowerApply.trueValue(player);
        // The per-unit amount is a twelfth of the base, never below 1.
        long each = Math.max(1L, RosterRewardPolicy.base(Math.max(50L, Math.round(own))) / 12L);
        // The ape count is read before passed increments it, so a player's first Great Ape pays in
        // full and each later one pays half.
        double share = rank == MOON_RANK
            ? (apes(player) > 0 ? 0.5 : 1.0)
            : (rank <= best(player) ? 0.2 : 1.0);
        // Example: each 10 on rank 3 (worth 10.0) pays round(10 * 10 * 1.5) = 150, or 30 if rank 3
        // was already passed. The result is at least 1 and capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE,
            Math.max(1L, Math.round(each * entry.worth() * 1.5 * share)));
    }

    private static Component[] chips(Component... parts) {
        // Drops nulls, so the TP chip is left out when no TP was paid.
        return Arrays.stream(parts).filter(java.util.Objects::nonNull).toArray(Component[]::new);
    }

    private static void passed(MinecraftServer server) {
        Running ended = running;
        int rank = ended.rank;
        for (ServerPlayer one : challengers(server, false)) {
            // Players put out during the bout still get the notice but no TP, no ape count, no
            // best rank and no proven mark.
            boolean stood = !ended.out.contains(one.m_20148_());
            int tp = stood ? pay(one, rank) : 0;
            if (tp > 0) {
                Journal.grantTp(one, tp);
            }
            if (ended.moon) {
                if (stood) {
                    CompoundTag p = kept(one);
                    p.m_128405_(APES, p.m_128451_(APES) + 1);
                    one.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, p);
                }
                UltraNoticeS2CPacket.send(one, "vegeta_proving", MOON_ACCENT,
                    0, Component.m_237115_("vegeta.cysator.moon.head"),
                    Component.m_237115_("vegeta.cysator.moon.won.line"), 2, -1f,
                    chips(tp > 0 ? Component.m_237110_("vegeta.cysator.proving.tp", tp) : null,
                        Component.m_237115_("vegeta.cysator.moon.won.chip")));
                continue;
            }
            // The best rank only rises, and a moon bout never touches it because that branch
            // continues first.
            if (stood && rank > best(one)) {
                setBest(one, rank);
            }
            // Ranks before the last get a rank-passed card that names the next rank; the final
            // rank falls through to the won notice.
            if (rank < RANKS) {
                UltraNoticeS2CPacket.send(one, "vegeta_proving_rank", ACCENT,
                    0,
                    Component.m_237110_("vegeta.cysator.proving.rank.head", rank, RANKS),
                    Component.m_237110_("vegeta.cysator.proving.rank.passed", rankName(rank)), 1, 1f,
                    chips(tp > 0 ? Component.m_237110_("vegeta.cysator.proving.tp", tp) : null,
                        Component.m_237110_("vegeta.cysator.proving.next", rankName(rank + 1))));
                continue;
            }
            UltraNoticeS2CPacket.send(one, "vegeta_proving", ACCENT,
                0, Component.m_237115_("vegeta.cysator.proving.head"),
                Component.m_237115_("vegeta.cysator.proving.won.line"), 2, -1f,
                chips(tp > 0 ? Component.m_237110_("vegeta.cysator.proving.tp", tp) : null,
                    Component.m_237115_("vegeta.cysator.proving.won.chip")));
            if (stood) {
                // Only those still standing at the end are counted as proven.
                VegetaDeeds.proven(one);
            }
        }
        if (ended.moon) {
            ServerLevel world = VegetaWorld.level(server);
            // The quotient of game time by 24000 is recorded, so beginMoon refuses another bout
            // with the same quotient unless anyNight is set.
            apeFellOn = world == null ? -1L : world.m_46468_() / 24000L;
        }
        // The moon bout sits at rank 6, so it always ends as won after its single rank.
        if (rank >= RANKS) {
            end(server, true, "won");
        } else {
            // The next rank is scheduled; stepIn runs once this tick is reached.
            ended.nextAt = server.m_129921_() + GAP_TICKS;
        }
    }

    /**
     * The only place a bout is ended with cleanup. A second call finds running null and does
     * nothing.
     */
    private static void end(MinecraftServer server, boolean won, String how) {
        Running ended = running;
        if (ended == null) return;
        // running is cleared first, so fighting, refusal and the event handlers treat the bout as
        // over from here on.
        running = null;
        ServerLevel world = VegetaWorld.level(server);
        java.util.Map<UUID, ServerPlayer> standIns = new java.util.HashMap<>(STAND_INS);
        STAND_INS.clear();
        if (world != null) {
            for (UUID id : ended.foes) {
                Entity foe = world.m_8791_(id);
                if (foe != null) foe.m_146870_();
            }
            // Put the residents back in place.
            VegetaResidents.ensure(world);
        }
        if (!won) {
            // The rank reached is at least 1. A loss during the gap after passing rank 2 reports
            // rank 2, because rank is only raised in stepIn.
            int reached = Math.max(1, ended.rank);
            List<ServerPlayer> told = new ArrayList<>();
            for (UUID id : ended.challengers) {
                ServerPlayer one = server.m_6846_().m_11259_(id);
                if (one == null && !standIns.containsKey(id)) continue;
                told.add(one != null ? one : standIns.get(id));
            }
            for (ServerPlayer one : told) {
                if (ended.moon) {
                    UltraNoticeS2CPacket.send(one, "vegeta_proving", 0xFF6D6D, 3,
                        Component.m_237115_("vegeta.cysator.moon.head"),
                        Component.m_237115_("vegeta.cysator.moon.lost.line"), 2, -1f,
                        Component.m_237115_("vegeta.cysator.proving.lost." + how));
                    continue;
                }
                UltraNoticeS2CPacket.send(one, "vegeta_proving", 0xFF6D6D, 3,
                    Component.m_237115_("vegeta.cysator.proving.head"),
                    Component.m_237110_("vegeta.cysator.proving.lost.line", reached),
                    2, -1f, rankName(reached),
                    Component.m_237115_("vegeta.cysator.proving.lost." + how));
            }
        }
        CysaTor.LOGGER.info("[Vegeta] The Royal Proving ends: {} at rank {}.",
            won ? "passed" : how, ended.rank);
    }

    public static boolean stop(MinecraftServer server) {
        if (running == null) return false;
        end(server, false, "stopped");
        return true;
    }

    /** Sends the next rank in without waiting the gap. */
    public static boolean stepInNow(MinecraftServer server) {
        ServerLevel world = VegetaWorld.level(server);
        // Works only while waiting out a gap (nextAt >= 0), never during a fight.
        if (running == null || world == null || running.nextAt < 0) return false;
        stepIn(server, world);
        // stepIn ends the bout when no foe could be placed, so the caller learns whether the bout
        // is still running.
        return running != null;
    }

    public static List<LivingEntity> foes(MinecraftServer server) {
        List<LivingEntity> out = new ArrayList<>();
        ServerLevel world = VegetaWorld.level(server);
        if (running == null || world == null) return out;
        for (UUID id : running.foes) {
            if (world.m_8791_(id) instanceof LivingEntity foe) out.add(foe);
        }
        return out;
    }

    /** Kills the current rank's living foes and returns how many. */
    public static int fell(MinecraftServer server) {
        ServerLevel world = VegetaWorld.level(server);
        if (running == null || world == null) return 0;
        int fallen = 0;
        // Iterates a copy because each kill can reach onDeath, which removes from running.foes
        // and, on the last foe, calls passed.
        for (UUID id : new ArrayList<>(running.foes)) {
            if (world.m_8791_(id) instanceof LivingEntity foe && foe.m_6084_()) {
                foe.m_6074_();
                fallen++;
            }
        }
        return fallen;
    }

    /** A proving foe's blow that would put a challenger down puts them out of the bout instead. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (running == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Players already out take damage normally.
        if (!running.challengers.contains(player.m_20148_()) || running.out.contains(player.m_20148_())) return;
        // Only damage whose causing entity is a living one carrying the FOE tag is considered.
        if (!(event.getSource().m_7639_() instanceof LivingEntity foe)
            || !foe.getPersistentData().m_128471_(FOE)) return;
        // Only a blow that would put them down is taken over.
        if (FoeScale.cost(player, event.getAmount()) < player.m_21223_() + player.m_6103_()) {
            return;
        }
        event.setCanceled(true);
        // Out of the bout and sent to the ring gate.
        running.out.add(player.m_20148_());
        Vec3 gate = VegetaResidents.place(CapitalPlan.RING_GATE);
        player.m_8999_(player.m_284548_(), gate.f_82479_, gate.f_82480_ + 0.1, gate.f_82481_, 90f, 0f);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Left with at least a quarter of their health.
        player.m_21153_(Math.max(player.m_21223_(), player.m_21233_() * 0.25f));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Ignores client-side deaths and any death when no bout is running.
        if (running == null || event.getEntity().m_9236_().m_5776_()) return;
        // remove returns false for entities that are not current foes, so only proving foes go on.
        if (!running.foes.remove(event.getEntity().m_20148_())) return;
        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) return;
        // The last foe's death passes the rank; any other death just refreshes the cards.
        if (running.foes.isEmpty()) {
            passed(server);
        } else {
            for (ServerPlayer one : challengers(server, false)) {
                card(one, running);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || running == null) return;
        MinecraftServer server = event.getServer();
        ServerLevel world = VegetaWorld.level(server);
        long tick = server.m_129921_();
        if (world == null) {
            // Without the vegeta level the record is dropped directly, with no cleanup or notices.
            running = null;
            return;
        }
        // Challengers who are gone, dead, out of the world or away from the ring are out.
        if (tick % 10 == 0) {
            Vec3 floor = VegetaResidents.place(CapitalPlan.RING);
            for (UUID id : running.challengers) {
                ServerPlayer challenger = find(server, id);
                if (challenger == null || !challenger.m_6084_() || !VegetaWorld.isIn(challenger)
                    || challenger.m_20238_(floor) > 33.0 * 33.0) {
                    running.out.add(id);
                }
            }
            // When every challenger is out, including anyone who left or died, the bout ends as
            // fallen.
            if (running.out.containsAll(running.challengers)) {
                end(server, false, "fallen");
                return;
            }
            // The remaining checks apply only while a rank is being fought.
            if (running.nextAt < 0) {
                if (tick - running.rankBegan > RANK_LIMIT_TICKS) {
                    end(server, false, "time");
                    return;
                }
                // A world set to peaceful ends the bout.
                if (world.m_46791_() == Difficulty.PEACEFUL) {
                    end(server, false, "stopped");
                    return;
                }
                // Foes that are gone or dead no longer count.
                int before = running.foes.size();
                // Catches foes that vanished without a death event, which onDeath never sees.
                running.foes.removeIf(id -> {
                    Entity foe = world.m_8791_(id);
                    return !(foe instanceof LivingEntity living) || !living.m_6084_();
                });
                if (running.foes.isEmpty()) {
                    passed(server);
                    return;
                }
                if (running.foes.size() != before) {
                    for (ServerPlayer one : challengers(server, false)) card(one, running);
                }

                // Foes without a live target still in the bout pick a standing challenger.
                List<ServerPlayer> standing = challengers(server, true);
                for (UUID id : running.foes) {
                    if (!(world.m_8791_(id) instanceof Mob foe) || standing.isEmpty()) continue;
                    // A foe keeps its target only while that target is alive and is not a
                    // challenger who has been put out.
                    boolean hunting = foe.m_5448_() != null && foe.m_5448_().m_6084_()
                        && !(foe.m_5448_() instanceof ServerPlayer watched
                        && running.out.contains(watched.m_20148_()));
                    // The foe's UUID hash modulo the standing count picks a target that stays the
                    // same while the standing list does; floorMod keeps negative hashes in range.
                    if (!hunting) foe.m_6710_(standing.get(
                        Math.floorMod(id.hashCode(), standing.size())));
                }
            }
        }
        // running is checked again because stepIn can end the bout; the sign of nextAt shows
        // whether the gap has run out.
        if (running != null && running.nextAt >= 0 && tick >= running.nextAt) {
            stepIn(server, world);
        }
    }

    /** Whether the running bout is the Great Ape night. */
    public static boolean moonBout() {
        return running != null && running.moon;
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clears the bout and the ape day without end's cleanup, since the server has already
        // stopped.
        running = null;
        apeFellOn = -1L;
    }
}
