/*
 * Runs the Kai path on the server: swearing in, climbing ranks 1 to 5 by meeting objectives,
 * holding or passing on a universe's seat, and the paid duties a Kai performs. Client requests
 * enter through handle (gated by a rising sequence number) or perform, and dispatch routes them to
 * a method. That method checks rank, busy state and energy through duty, acts on the world or the
 * records, and ends with sendState, which pushes a fresh view. Per-player facts live in KaiProfile
 * and shared world records in KaiSeats. Short-lived ceremonies (calm, trial, guiding offers and
 * rituals) sit in concurrent maps that onServerTick advances and that are cleared on logout and
 * server stop. Energy is never ticked; it is worked out from a stored balance, the time it was
 * stored and the current regrowth rate.
 */
package com.cysator.kai;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.butterjaffa.noeabosses.MajinAbsorptionService;
import com.butterjaffa.noeabosses.MasterFusionService;
import com.butterjaffa.noeabosses.SparringMatchService;
import com.butterjaffa.noeabosses.TournamentOfPowerMatchService;
import com.cysator.CysaTor;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.civilization.PlanetCivilization;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamber;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.multiverse.CelestialRewards;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.KaiStateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.cysator.sparring.SparringMatch;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Kai path: ranks and their objectives, the duties a Kai performs, guiding, rebuilding worlds
 * and appeals for mercy. Nothing here runs unless the add-on is active.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class KaiService {

    /** A real hour in milliseconds. */
    public static final long HOUR_MS = 3_600_000L;

    /**
     * A wall-clock day of 86,400,000 ms. With HOUR_MS it measures spans checked against
     * System.currentTimeMillis, such as the once-a-day guiding, mercy lengths, the seat hours and
     * the rest after leaving, rather than game ticks.
     */
    public static final long DAY_MS = 24 * HOUR_MS;

    // The calm and the guiding rite.
    public static final int CALM_TICKS = 900;          // forty-five seconds, standing still
    /**
     * How far the player may drift from where the calm began. tickCalms compares a squared
     * distance with CALM_STRAY squared (9.0), so moving more than three blocks fails the calm.
     */
    public static final double CALM_STRAY = 3.0D;
    public static final int RITUAL_TICKS = 2_400;      // two minutes of staying by
    /**
     * The Kai and the target must stay within this many blocks, compared squared (64), on every
     * once-a-second ritual check, or the ritual breaks. OFFER_RANGE is the wider reach used when
     * an offer is made, when it is accepted, and when the fighter list marks who can be guided.
     */
    public static final double RITUAL_RANGE = 8.0D;
    public static final double OFFER_RANGE = 16.0D;
    /**
     * An offer lives sixty seconds of wall-clock time. Its deadline is stored in Offer.until,
     * checked by accept and offerOf, and purged by tickExpiries.
     */
    public static final long OFFER_MS = 60_000L;
    /**
     * The stats effect that finishGuiding grants. Its 36,000 ticks are divided by 1,200 in the
     * notices, which show thirty minutes. POTENTIAL_CAP bounds both potential(rank) and the power
     * kept when an earlier grant is merged with a new one.
     */
    public static final String EFFECT = "cysator_kai_potential";
    public static final int EFFECT_TICKS = 20 * 60 * 30;
    public static final double POTENTIAL_CAP = 1.25D;

    // The garden, mercy and watching.
    public static final long BEAN_EVERY_MS = 8 * HOUR_MS;
    /**
     * MOST_BEANS is the garden's hold before the RICH_GARDEN perk adds one. GARDEN_REACH is how
     * far from the sown spot a gather still works. SPARE_MS is a mercy's span and APPEAL_MS how
     * long an unanswered appeal waits. WATCH_REST_MS is the gap between counted watches.
     */
    public static final int MOST_BEANS = 3;
    public static final double GARDEN_REACH = 48.0D;
    public static final long SPARE_MS = 3 * DAY_MS;
    public static final long APPEAL_MS = 2 * DAY_MS;
    public static final long WATCH_REST_MS = 5L * 60_000;

    // Energy and duty costs.
    public static final int TICKS_PER_ENERGY = 300;    // ticks per point of energy at the base rate

    /**
     * Base costs only. Every duty passes them through price, which applies the options and the
     * CHEAP_CREATION perk. The rebuild base grows with the planet's tier in rebuildCost.
     */
    public static final int COST_SOW = 15;
    public static final int COST_RESTOCK = 20;
    public static final int COST_REGROW = 25;
    public static final int COST_GUIDE = 30;
    public static final int COST_APPEAL = 20;
    public static final int COST_REBUILD_BASE = 40;

    // The size of each hand, so the duties are large but never the whole world.
    public static final int SOW_RADIUS = 3;
    /**
     * REGROW_RADIUS gives a 13 by 13 search square, and REGROW_LIMIT stops that search at forty
     * blocks. MOST_CREATURES is the number of animals near the player at which restock refuses,
     * raised by four when the universe's balance is overflowing.
     */
    public static final int REGROW_RADIUS = 6;
    public static final int REGROW_LIMIT = 40;
    public static final int MOST_CREATURES = 10;

    /** Deeds to do while seated before the seat may be passed on. */
    public static final int SEAT_DEEDS = 10;
    /** Hours to hold the seat before it may be passed on. */
    public static final long SEAT_HOURS = 24;

    /**
     * The keepsake's name colour.
     */
    public static final int ACCENT = 0xF0B39B;

    /**
     * The highest request sequence accepted from each player, so a replayed or reordered request
     * is dropped. Like the four maps below it, it is a concurrent map keyed by player id and lives
     * only for the server run.
     */
    private static final Map<UUID, Long> LAST_SEQUENCE = new ConcurrentHashMap<>();
    private static final Map<UUID, Calm> CALMS = new ConcurrentHashMap<>();
    private static final Map<UUID, Trial> TRIALS = new ConcurrentHashMap<>();
    /**
     * Keyed by the player being offered guidance, not by the Kai, so each target holds at most one
     * pending offer. Finding a Kai's own offer needs a scan over the values (offerOf,
     * cancelGuiding).
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /**
     * Keyed by the guiding Kai. The target's id is inside the Ritual, which is why onLogout also
     * scans the values for rituals aimed at the player who left.
     */
    private static final Map<UUID, Ritual> RITUALS = new ConcurrentHashMap<>();

    /**
     * Registry ids tried in turn by flower(). An id that resolves to nothing usable is skipped, so
     * the list works even when some of these blocks are not registered.
     */
    private static final List<String> FLOWERS = List.of(
            "dragonminez:amaryllis_flower", "dragonminez:lotus_flower",
            "dragonminez:marigold_flower", "dragonminez:chrysanthemum_flower",
            "minecraft:azure_bluet", "minecraft:cornflower", "minecraft:dandelion");

    /** The animals a restock may spawn. */
    private static final List<EntityType<? extends Animal>> CREATURES = List.of(
            EntityType.f_20557_, EntityType.f_20520_, EntityType.f_20510_, EntityType.f_20555_, EntityType.f_20517_);

    /**
     * Static-only holder; it is never instantiated.
     */
    private KaiService() {
    }

    // ── Small facts ──────────────────────────────────────────────────────────

    public static int rank(Player player) {
        // A rank of zero or less means the player is not on the path, and a universe of 0 means
        // none. Both sentinels are tested throughout this class.
        return KaiProfile.rank(player);
    }

    public static int universe(Player player) {
        return KaiProfile.universe(player);
    }

    private static long gameTime(MinecraftServer server) {
        // Energy and rebuild times use this level tick count, so they advance only while the
        // server runs. Garden, mercy, guiding and seat times use the wall clock instead.
        return server.m_129783_().m_46467_();
    }

    static String nameOf(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    static MutableComponent line(String key, Object... args) {
        // Every message is a translation key under "kai.cysator."; for example,
        // line("refuse.busy") asks for kai.cysator.refuse.busy with the given arguments.
        return Component.m_237110_("kai.cysator." + key, args);
    }

    /** The price of an action, scaled by the options and the cheap-creation perk; never below one. */
    static int price(Player player, int cost) {
        // Suppose KaiOptions.cost(15) gives 15.0: CHEAP_CREATION makes it 13.5, and Math.round
        // yields 14. A positive cost never drops below 1, while a cost of zero or less returns 0
        // whatever the scaling, which keeps the watch duty and the gather view free.
        double scaled = KaiOptions.cost(cost);
        if (KaiMentors.has(player, KaiMentors.Perk.CHEAP_CREATION)) scaled *= 0.9D;
        if (cost <= 0) return 0;
        return Math.max(1, (int) Math.round(scaled));
    }

    static int guideCost(Player player) {
        // CHEAP_GUIDE takes five off the already scaled price, with a floor of one, so a scaled 30
        // becomes 25. The full price of COST_GUIDE is what duty checks when the offer is made;
        // this reduced one is spent from the Kai when the target accepts.
        int cost = price(player, COST_GUIDE);
        return KaiMentors.has(player, KaiMentors.Perk.CHEAP_GUIDE) ? Math.max(1, cost - 5) : cost;
    }

    static void addEnergy(ServerPlayer player, int amount) {
        // Has no effect off the path. It adds to the current computed energy, regrowth included,
        // clamps at capOf, and restamps the time so regrowth starts again from now instead of
        // being counted twice.
        if (KaiProfile.rank(player) <= 0) return;
        KaiProfile.setEnergy(player, Math.min(capOf(player), energy(player) + amount), gameTime(player.f_8924_));
    }

    /** Only a positive sequence strictly greater than this player's last one is accepted. */
    static boolean acceptSequence(UUID player, long sequence) {
        // Package-level door to accept, with the same atomic compare-and-store on the player's
        // last sequence.
        return accept(player, sequence);
    }

    /**
     * The stored name of the universe's destroyer, else the domain god's name; empty when the
     * record is not ready.
     */
    static String destroyerNameOf(MinecraftServer server, int universe) {
        // Any RuntimeException from the saved data yields an empty name. An empty stored name
        // falls back to the domain god's name, and an unknown domain gives empty.
        try {
            String named = destroyerName(server, universe);
            return named.isEmpty() ? (Domains.of(universe) == null ? "" : Domains.of(universe).god().name()) : named;
        } catch (RuntimeException notReady) {
            return "";
        }
    }

    // ── Gates ─────────────────────────────────────────────────────────────────

    private static boolean live() {
        // Every public entry checks this first. While it is false, requests, ticks, logins and
        // state packets do nothing.
        return KaiCompat.active();
    }

    /** Whether the player is caught in a fusion, absorption, match, spar or protected story moment. */
    static boolean busy(ServerPlayer player) {
        // Any one of six independent checks makes the player busy. It is used both for the acting
        // Kai and for a guiding target. The tag test reads the tag set from m_19880_.
        return MasterFusionService.isActive(player)
                || MajinAbsorptionService.isActive(player)
                || TournamentOfPowerMatchService.isActive(player)
                || SparringMatchService.isPlayerBusyForFeature(player.m_20148_())
                || player.m_19880_().contains("noeabosses.story_protected")
                || SparringService.isSparring(player.m_20148_());
    }

    /** The busy refusal, or null when the player is free. */
    private static Component busyLine(ServerPlayer player) {
        return busy(player) ? line("refuse.busy") : null;
    }

    // ── Energy ────────────────────────────────────────────────────────────────

    /** The energy cap of a rank. */
    public static int cap(int rank) {
        // For example, rank 3 with an energyCapBonus of 0 gives 40 + 60 = 100, and rank 5 gives
        // 140. capOf adds ten more with WIDE_CAP. A rank of zero or less has no cap, and energy()
        // then reads 0.
        if (rank <= 0) return 0;
        return 40 + 20 * rank + KaiOptions.get("energyCapBonus");
    }

    public static int capOf(Player player) {
        int rank = KaiProfile.rank(player);
        if (rank <= 0) return 0;
        return cap(rank) + (KaiMentors.has(player, KaiMentors.Perk.WIDE_CAP) ? 10 : 0);
    }

    /** Energy regained per tick: faster while an active link or a bond stands. */
    static double ratePerTick(ServerPlayer player) {
        double rate;
        // The doubled rate needs a link, a rank and an active link all together; otherwise any
        // bond (1 or 2) gives 1.5. At regenPercent 100 the base rate is 1/300 per tick, one point
        // every fifteen seconds at twenty ticks a second. An active link with FAST_ENERGY gives
        // 2.2/300.
        if (KaiLinks.linkOf(player) != null && KaiProfile.rank(player) > 0 && KaiLinks.active(player)) {
            rate = 2.0D;
        } else {
            rate = bond(player) > 0 ? 1.5D : 1.0D;
        }
        rate *= KaiOptions.get("regenPercent") / 100.0D;
        if (KaiMentors.has(player, KaiMentors.Perk.FAST_ENERGY)) rate *= 1.1D;
        return rate / TICKS_PER_ENERGY;
    }

    /**
     * The bond with the universe's god: {@code 1} when another player holding its destroyer title is
     * online, {@code 2} when the domain's god stands near, otherwise {@code 0}.
     */
    public static int bond(ServerPlayer player) {
        // Returns 0 off the path or without a universe. The destroyer bond needs the title holder
        // to be someone else and online, so a Kai holding the title themselves gets no bond from
        // it. A saved-data failure skips to the domain check. bond feeds ratePerTick, so these
        // lookups run on each energy read.
        int universe = KaiProfile.universe(player);
        if (universe == 0 || KaiProfile.rank(player) <= 0) {
            return 0;
        }
        try {
            UUID carrier = destroyerOf(player.f_8924_, universe);
            if (carrier != null && !carrier.equals(player.m_20148_()) && player.f_8924_.m_6846_().m_11259_(carrier) != null) {
                return 1;
            }
        } catch (RuntimeException unavailable) {
            // no record yet — fall through to the domain
        }
        return godStandsNear(player, universe) ? 2 : 0;
    }

    /**
     * Whether the domain's god stands near: a Beerus within sixteen blocks for other universes, or
     * the sanctuary keeper of this very universe for ours.
     */
    private static boolean godStandsNear(ServerPlayer player, int universe) {
        // For universes that Domains.ours rejects, the entity list is searched in the player's box
        // grown by sixteen, and an entity counts only when its registry namespace is dragonminez
        // and its path is master_beerus. For our own universes the nearby guardian from
        // SanctuaryKeepers must map, through its npc id, to this very universe.
        if (!Domains.ours(universe)) {
            return !player.m_9236_().m_6249_(null, player.m_20191_().m_82400_(16.0),
                    entity -> {
                        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                        return key != null && "master_beerus".equals(key.m_135815_())
                                && "dragonminez".equals(key.m_135827_());
                    }).isEmpty();
        }
        QuestNPCEntity guardian = SanctuaryKeepers.godNear(player);
        return guardian != null && Domains.byNpc(guardian.getNpcId()) != null
                && Domains.byNpc(guardian.getNpcId()).universe() == universe;
    }

    /** The player holding a universe's destroyer title, or null. */
    public static UUID destroyerOf(MinecraftServer server, int universe) {
        // Walks the pool's appointed list and returns the first DESTROYER-rank assignment, or null
        // when no one holds that rank. Lower ranks in the pool are skipped.
        List<DestroyerRoleSavedData.Assignment> seated = DestroyerRoleSavedData.get(server.m_129783_())
                .appointed(DestroyerDomains.pool(universe));
        for (DestroyerRoleSavedData.Assignment assignment : seated) {
            if (assignment.rank() == DestroyerRank.DESTROYER) {
                return assignment.playerId();
            }
        }
        return null;
    }

    /** The last known name of a universe's destroyer, or empty. */
    private static String destroyerName(MinecraftServer server, int universe) {
        // The same walk as destroyerOf, but returns the stored last-known name. The empty string
        // for "no destroyer" is what lets destroyerNameOf fall back to the god's name.
        for (DestroyerRoleSavedData.Assignment assignment : DestroyerRoleSavedData.get(server.m_129783_())
                .appointed(DestroyerDomains.pool(universe))) {
            if (assignment.rank() == DestroyerRank.DESTROYER) {
                return assignment.lastKnownName();
            }
        }
        return "";
    }

    /** The current energy: the stored balance plus what regrew since, up to the cap; full if never stored. */
    public static float energy(ServerPlayer player) {
        // Stored balance plus elapsed level ticks times the current rate, clamped to the cap. For
        // example, 10 stored, 3,000 ticks elapsed and a rate of 1/300 give 20. Elapsed is clamped
        // at zero so a stamp ahead of the clock cannot subtract, and a balance never stored reads
        // as full.
        int rank = KaiProfile.rank(player);
        float cap = capOf(player);
        if (rank <= 0) return 0.0F;
        if (!KaiProfile.energyKnown(player)) return cap;
        long elapsed = Math.max(0L, gameTime(player.f_8924_) - KaiProfile.energyAt(player));
        return (float) Math.min(cap, KaiProfile.energyRaw(player) + elapsed * ratePerTick(player));
    }

    /** Spend, if there is enough; set the stored balance to now so the recharge keeps counting. */
    static boolean spend(ServerPlayer player, int cost) {
        // The 0.001 margin absorbs float error, so 14.9995 still pays a cost of 15. Storing now −
        // cost with a fresh stamp folds the regrowth already earned into the balance before the
        // charge. For example, 20.0 minus 15 stores 5.0 at the current tick.
        float now = energy(player);
        if (now + 0.001F < cost) return false;
        KaiProfile.setEnergy(player, now - cost, gameTime(player.f_8924_));
        return true;
    }

    private static void fill(ServerPlayer player) {
        // Used on swearing, every advance, assign and refill. Stepping down and passing on leave
        // the balance as it is.
        KaiProfile.setEnergy(player, capOf(player), gameTime(player.f_8924_));
    }

    // ── Objectives ───────────────────────────────────────────────────────────

    private static int skillTarget(String skill, int wanted) {
        // Caps the wanted level at the number of cost entries the skills config lists, so a server
        // with fewer levels can still meet the goal. For example, wanted 5 with 3 costs gives 3. A
        // missing entry gives 0, which skill() reports as unused and already met. If reading the
        // config throws, the wanted level stands.
        try {
            SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts(skill);
            int max = costs == null || costs.getCosts() == null ? 0 : costs.getCosts().size();
            return Math.min(wanted, max);
        } catch (RuntimeException notLoaded) {
            return wanted;
        }
    }

    private static Objective skill(StatsData data, String skill, int wanted) {
        // The skill level is 0 when the stats capability is absent. Progress is capped for
        // display, so level 5 against a target of 3 shows "3/3".
        int target = skillTarget(skill, wanted);
        int level = data == null ? 0 : data.getSkills().getSkillLevel(skill);
        Component name = Component.m_237115_("kai.cysator.skill." + skill);
        if (target <= 0) {
            return new Objective(line("obj.skill_unused", name), true, "");
        }
        return new Objective(line("obj.skill", name, target), level >= target,
                Math.min(level, target) + "/" + target);
    }

    private static Objective count(Component text, int have, int wanted) {
        // Met when have reaches wanted; shown capped, so 7 of 5 reads "5/5".
        return new Objective(text, have >= wanted, Math.min(have, wanted) + "/" + wanted);
    }

    /** The objectives of a rank, as this player currently stands. */
    public static List<Objective> objectives(ServerPlayer player, int rank) {
        // The rank here is the one being aimed for: advance passes current + 1, passOn passes 6,
        // and view asks for each of 1 to 6. Every check reads the live record, so the list changes
        // as the player acts.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        List<Objective> out = new ArrayList<>();
        int universe = KaiProfile.universe(player);
        switch (rank) {
            case 1 -> {
                boolean story = DeepSpaceTravel.hasCompletedStory(player);
                out.add(new Objective(line("obj.buu"), story, ""));
                out.add(new Objective(line("obj.unbound"), !busy(player), ""));
                // The oath objective is met only once sworn, so the rank 1 list reads complete
                // only for a player already on the path.
                out.add(new Objective(line("obj.oath"), KaiProfile.rank(player) >= 1, ""));
            }
            case 2 -> {
                out.add(skill(data, "meditation", 3));
                out.add(new Objective(line("obj.calm", 45), KaiProfile.calmDone(player), ""));
                out.add(count(line("obj.sow"), KaiProfile.count(player, "sow"), 1));
            }
            case 3 -> {
                out.add(skill(data, "kisense", 3));
                out.add(count(line("obj.creation", 5), KaiProfile.creation(player), 5));
                out.add(count(line("obj.watch"), KaiProfile.count(player, "watch"), 1));
            }
            case 4 -> {
                out.add(skill(data, "meditation", 5));
                out.add(skill(data, "kicontrol", 1));
                out.add(new Objective(line("obj.lesson", Component.m_237115_("kai.cysator.lesson.2.name")),
                        KaiLessons.passed(player, 2), ""));
                out.add(count(line("obj.regrow", 3), KaiProfile.count(player, "regrow"), 3));
                out.add(count(line("obj.creation", 12), KaiProfile.creation(player), 12));
            }
            case 5 -> {
                // A seat counts as free when no one holds it or this player already does; there is
                // no seat without a universe.
                boolean seatFree = universe != 0 && seatFree(player.f_8924_, universe, player.m_20148_());
                out.add(new Objective(line("obj.god_ki"), GodChamber.hasGodKi(player), ""));
                out.add(new Objective(line("obj.lesson", Component.m_237115_("kai.cysator.lesson.3.name")),
                        KaiLessons.passed(player, 3), ""));
                out.add(count(line("obj.deeds", 20), KaiProfile.deeds(player), 20));
                out.add(new Objective(line("obj.seat", universe == 0 ? Component.m_237119_() : Domains.name(universe)),
                        seatFree, ""));
                out.add(new Objective(line("obj.trial", universe == 0 ? Component.m_237119_() : godName(universe)),
                        KaiProfile.trialWon(player), ""));
            }
            case 6 -> {
                // Whole hours since seating, by wall clock, and 0 when no seat time is stored.
                // Seated 30 hours ago, the display caps at 24, giving "24/24". Deeds count only
                // those made since seating, measured from the total recorded when the seat was
                // taken.
                long held = KaiProfile.seatSince(player) == 0 ? 0
                        : (System.currentTimeMillis() - KaiProfile.seatSince(player)) / HOUR_MS;
                int since = Math.max(0, KaiProfile.deeds(player) - KaiProfile.seatDeeds(player));
                out.add(count(line("obj.seat_hours", SEAT_HOURS), (int) Math.min(held, SEAT_HOURS), (int) SEAT_HOURS));
                out.add(count(line("obj.seat_deeds", SEAT_DEEDS), since, SEAT_DEEDS));
            }
            default -> {
            }
        }
        return out;
    }

    private static boolean allMet(List<Objective> objectives) {
        // An empty list is unmet, so a rank with no objectives (any rank outside 1 to 6) can never
        // be reached through advance or passOn.
        return !objectives.isEmpty() && objectives.stream().allMatch(Objective::met);
    }

    private static boolean seatFree(MinecraftServer server, int universe, UUID player) {
        // A missing seat record counts as free, as does one this player already holds.
        KaiSeats.Seat seat = KaiSeats.get(server).seat(universe);
        return seat == null || seat.holder().equals(player);
    }

    private static Component godName(int universe) {
        Domains.Domain domain = Domains.of(universe);
        // Unknown domains give an empty component instead of null, so it can go straight into a
        // translation argument.
        return domain == null ? Component.m_237119_() : domain.god().display();
    }

    /** The plain reading of what reaching a rank opens, in order. */
    public static List<Component> unlocks(int rank) {
        // Display text only. The real gates are the minimum ranks passed to duty, so editing this
        // list changes what the screen says, not what is allowed.
        List<Component> out = new ArrayList<>();
        switch (rank) {
            case 1 -> out.add(line("unlock.sow"));
            case 2 -> {
                out.add(line("unlock.restock"));
                out.add(line("unlock.watch"));
            }
            case 3 -> {
                out.add(line("unlock.regrow"));
                out.add(line("unlock.coat"));
            }
            case 4 -> {
                out.add(line("unlock.guide"));
                out.add(line("unlock.rebuild"));
                out.add(line("unlock.appeal"));
            }
            case 5 -> {
                out.add(line("unlock.seat"));
                out.add(line("unlock.bond"));
            }
            case 6 -> {
                out.add(line("unlock.elder"));
                out.add(line("unlock.guide_elder"));
            }
            default -> {
            }
        }
        return out;
    }

    // ── Opening and the requests ─────────────────────────────────────────────

    /** Opens the Kai screen, or the mentors when that option is on. */
    public static void openAt(ServerPlayer player, int universe) {
        // With the mentors option on, the mentor screen opens and the state is sent with open
        // false so the Kai screen does not open over it. A player not yet sworn gets the welcome
        // line for this universe.
        if (!live()) return;
        if (KaiOptions.flag("mentors")) {
            KaiMentors.open(player, universe);
            sendState(player, false, null);
        } else if (KaiProfile.rank(player) <= 0) {
            sendState(player, true, line("msg.welcome", Domains.name(universe)));
        } else {
            sendState(player, true, null);
        }
    }

    /**
     * The one client entry: a request runs only once per strictly increasing sequence, and a failure
     * is logged and answered with an error line.
     */
    public static void handle(ServerPlayer player, Action action, long sequence, long argument) {
        // The sequence is used up before dispatch, so a request that fails still spends its number
        // and a resend with the same number is ignored. Only RuntimeException is caught; the
        // player then gets the error line with a fresh state.
        if (!live()) return;
        if (action == null || !accept(player.m_20148_(), sequence)) return;
        try {
            dispatch(player, action, argument);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[Kai] A request of {} ({}) failed.", nameOf(player), action, failure);
            sendState(player, false, line("refuse.error"));
        }
    }

    /** The same decisions, for commands and owned packets that already account for their sequence. */
    public static void perform(ServerPlayer player, Action action, long argument) {
        // No sequence check and no catch, so a failure reaches the caller.
        if (!live() || action == null) return;
        dispatch(player, action, argument);
    }

    /** Routes a request; anything but opening or swearing needs a rank on the path. */
    private static void dispatch(ServerPlayer player, Action action, long argument) {
        // OPEN and SWEAR are the only actions open to a player off the path; anything else is
        // answered with not_on_path before the switch. The arrow switch statement need not cover
        // every constant, so a new Action without a case would silently do nothing.
        int rank = KaiProfile.rank(player);
        if (action != Action.OPEN && action != Action.SWEAR && rank <= 0) {
            sendState(player, true, line("refuse.not_on_path"));
            return;
        }
        switch (action) {
            case OPEN -> sendState(player, true, null);
            case STATUS -> sendState(player, false, null);
            case SWEAR -> swear(player);
            case ADVANCE -> advance(player);
            case CALM -> beginCalm(player);
            case TRIAL -> beginTrial(player);
            case SOW -> sow(player);
            case RESTOCK -> restock(player);
            case REGROW -> regrow(player);
            case GATHER -> gather(player);
            case WATCH -> watch(player);
            case GUIDE -> offerGuiding(player, (int) argument);
            case CANCEL_GUIDE -> cancelGuiding(player, true);
            case REBUILD -> beginRebuild(player, argument);
            case APPEAL -> appeal(player, argument);
            case STEP_DOWN -> stepDown(player);
            case PASS_ON -> passOn(player);
            case TOGGLE_COAT -> {
                KaiAttire.toggle(player);
                sendState(player, false, null);
            }
            case HUE_PREVIOUS -> {
                KaiAttire.shiftHue(player, -1);
                sendState(player, false, null);
            }
            case HUE_NEXT -> {
                KaiAttire.shiftHue(player, 1);
                sendState(player, false, null);
            }
        }
    }

    /** Accept only a positive sequence greater than this player's last, under one update path. */
    private static boolean accept(UUID player, long sequence) {
        // For example, with 7 stored, 8 is accepted and stored; a second 8, or a 5, is rejected
        // and 8 stays. compute runs the check and the store atomically for the key, so two calls
        // with the same number cannot both pass. The one-element array carries the decision out of
        // the lambda, which cannot assign a local.
        if (sequence <= 0L) return false;
        boolean[] accepted = {false};
        LAST_SEQUENCE.compute(player, (ignored, previous) -> {
            if (previous != null && sequence <= previous) return previous;
            accepted[0] = true;
            return sequence;
        });
        return accepted[0];
    }

    // ── Swearing, advancing, and leaving ─────────────────────────────────────

    /** The oath: sworn at a Kai seat, only after the story and the rest after leaving. */
    private static void swear(ServerPlayer player) {
        // Checks run in a set order: already sworn, story done, not busy, rest after leaving over,
        // then standing at a seat. The first failure is the reply. The universe comes from the
        // seat the player stands at.
        if (KaiProfile.rank(player) > 0) {
            sendState(player, true, line("msg.already"));
            return;
        }
        if (!DeepSpaceTravel.hasCompletedStory(player)) {
            sendState(player, true, line("refuse.buu"));
            return;
        }
        if (busy(player)) {
            sendState(player, true, line("refuse.busy"));
            return;
        }
        int resting = leaveRestHours(player);
        if (resting > 0) {
            sendState(player, true, line("refuse.left_recently", resting));
            return;
        }
        int universe = KaiKeepers.seatUniverse(player);
        if (universe == 0) {
            sendState(player, true, line("refuse.far"));
            return;
        }
        // The universe must be set before rankReached, which reads it for the notice and the rank
        // event.
        KaiProfile.setRank(player, 1);
        KaiProfile.setUniverse(player, universe);
        KaiProfile.setBegan(player, System.currentTimeMillis());
        fill(player);
        rankReached(player, 1);
        CysaTor.LOGGER.info("[Kai] {} swore before the Kai of Universe {} (rank 1).", nameOf(player), universe);
        sendState(player, true, line("msg.sworn", Domains.name(universe), KaiRank.of(1).title()));
    }

    /** Stepping up — the objectives are read from the real record before anything is granted. */
    private static void advance(ServerPlayer player) {
        // advance climbs at most to 5; rank 6 is reached only through passOn. The player must be
        // at a seat, and objectives are checked before the busy check, so an unmet player is told
        // that first.
        int current = KaiProfile.rank(player);
        if (current >= 5) {
            sendState(player, true, line("msg.complete"));
            return;
        }
        if (KaiKeepers.seatUniverse(player) == 0) {
            sendState(player, true, line("refuse.far"));
            return;
        }
        int next = current + 1;
        if (!allMet(objectives(player, next))) {
            sendState(player, true, line("refuse.objectives"));
            return;
        }
        if (busy(player)) {
            sendState(player, true, line("refuse.busy"));
            return;
        }
        // The seat record is claimed before the rank changes. A seat already held in another
        // universe refuses, so no one holds two, and take fails when someone else holds this one.
        // Only after a successful claim are the seat time and the deed total stored, and that
        // total is the baseline the rank 6 deed objective counts from.
        if (next == 5) {
            int universe = KaiProfile.universe(player);
            KaiSeats seats = KaiSeats.get(player.f_8924_);
            int other = seats.heldBy(player.m_20148_());
            if (other != 0 && other != universe) {
                sendState(player, true, line("refuse.seat_other", Domains.name(other)));
                return;
            }
            if (!seats.take(universe, player.m_20148_(), nameOf(player), System.currentTimeMillis())) {
                sendState(player, true, line("refuse.seat_taken", Domains.name(universe)));
                return;
            }
            KaiProfile.setSeat(player, System.currentTimeMillis(), KaiProfile.deeds(player));
            MinecraftForge.EVENT_BUS.post(new KaiSeatChangedEvent(universe, null, player.m_20148_()));
        }
        // The rank is set and energy refilled before rankReached posts the rank event and notice.
        // tellGod leaves this player out in case they also hold the destroyer title.
        KaiProfile.setRank(player, next);
        fill(player);
        rankReached(player, next);
        CysaTor.LOGGER.info("[Kai] {} reached rank {} ({}).", nameOf(player), next,
                KaiRank.of(next).name());
        if (next == 5) {
            tellGod(player.f_8924_, KaiProfile.universe(player),
                    line("god.new_kai", nameOf(player), Domains.name(KaiProfile.universe(player))), player.m_20148_());
        }
        sendState(player, true, line("msg.advanced", KaiRank.of(next).title(), next));
    }

    /** Stepping down: the seat goes back and the Kai returns to rank 4. */
    private static void stepDown(ServerPlayer player) {
        // Only a seated (rank 5) Kai may step down. The seat is given up as kind 0 and the rank
        // drops to 4 without a refill. The rank event is posted here directly because rankReached,
        // with its rewards and effects, is for rising only.
        if (KaiProfile.rank(player) != 5) {
            sendState(player, true, line("refuse.no_seat"));
            return;
        }
        int universe = KaiProfile.universe(player);
        giveUpSeat(player, universe, 0);
        KaiProfile.setRank(player, 4);
        KaiAttire.sync(player);
        MinecraftForge.EVENT_BUS.post(new KaiRankChangedEvent(player, 5, 4, universe));
        CysaTor.LOGGER.info("[Kai] {} stepped down from the seat of Universe {}.", nameOf(player), universe);
        sendState(player, true, line("msg.stepped_down", Domains.name(universe)));
    }

    /** Passing on: the seat is given up and the Kai becomes an Elder, with a keepsake. */
    private static void passOn(ServerPlayer player) {
        // Needs the rank 6 objectives, 24 seated hours and ten deeds since seating, and presence
        // at a seat. The seat is given up as kind 1, and rankReached(6) pays its reward once. The
        // god is told before the keepsake and the announcement.
        if (KaiProfile.rank(player) != 5) {
            sendState(player, true, line("refuse.no_seat"));
            return;
        }
        if (!allMet(objectives(player, 6))) {
            sendState(player, true, line("refuse.objectives"));
            return;
        }
        if (KaiKeepers.seatUniverse(player) == 0) {
            sendState(player, true, line("refuse.far"));
            return;
        }
        int universe = KaiProfile.universe(player);
        giveUpSeat(player, universe, 1);
        KaiProfile.setRank(player, 6);
        rankReached(player, 6);
        CysaTor.LOGGER.info("[Kai] {} passed the seat of Universe {} on and became an Elder Kai.",
                nameOf(player), universe);
        tellGod(player.f_8924_, universe, line("god.elder", nameOf(player), Domains.name(universe)), player.m_20148_());
        retirement(player, universe);
        sendState(player, true, line("msg.passed_on", Domains.name(universe)));
    }

    /** Giving up a seat in either kind: vacates the record and writes the memory a holder keeps. */
    static void giveUpSeat(ServerPlayer player, int universe, int how) {
        // A Former entry is written only when vacate confirms the seat was this player's. Its deed
        // count is the same "since seating" difference the rank 6 objective uses, floored at 0.
        // The profile's seat fields are cleared either way. stepDown and leave pass kind 0 and
        // passOn passes 1.
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        if (seats.vacate(universe, player.m_20148_())) {
            seats.addFormer(new KaiSeats.Former(universe, nameOf(player), KaiProfile.seatSince(player),
                    System.currentTimeMillis(), Math.max(0, KaiProfile.deeds(player) - KaiProfile.seatDeeds(player)),
                    how));
            MinecraftForge.EVENT_BUS.post(new KaiSeatChangedEvent(universe, player.m_20148_(), null));
        }
        KaiProfile.clearSeat(player);
    }

    private static void retirement(ServerPlayer player, int universe) {
        // The keepsake gets a name in the ACCENT colour. Two lore lines are serialised to JSON
        // strings under display.Lore, the form item lore is stored in. A custom tag holds the
        // universe's name as plain text. The item goes to the inventory, and every other online
        // player sees the announcement.
        ItemStack keepsake = new ItemStack(Items.f_151049_);
        keepsake.m_41714_(line("keepsake.name", nameOf(player))
                .m_130938_(style -> style.m_131155_(false).m_178520_(ACCENT)));
        CompoundTag display = keepsake.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                line("keepsake.lore.1", Domains.name(universe)).m_130938_(style -> style.m_131155_(false)))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                line("keepsake.lore.2").m_130938_(style -> style.m_131155_(false)))));
        display.m_128365_("Lore", lore);
        keepsake.m_41784_().m_128359_("cysator_kai_keepsake", Domains.name(universe).getString());
        player.m_150109_().m_150079_(keepsake);

        ServerLevel level = player.m_284548_();
        level.m_8767_(UltraParticles.STAR_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.5,
                player.m_20189_(), 60, 0.8, 1.4, 0.8, 0.08);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.6F, 0.7F);
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other != player) {
                other.m_5661_(line("retire.announce", player.m_5446_(), Domains.name(universe))
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        }
    }

    /** The whole hours left before a player who left the path may swear again. */
    public static int leaveRestHours(Player player) {
        // Rounds the remaining time up to whole hours. With leaveHours at 24 and the player having
        // left 90 minutes ago, 22.5 hours remain, and (22.5h + 1h − 1ms) / 1h gives 23. It is 0
        // once the rest is over, and swear refuses while it is above 0.
        long until = KaiProfile.getLong(player, "leftAt") + KaiOptions.get("leaveHours") * HOUR_MS;
        return (int) Math.max(0L, (until - System.currentTimeMillis() + HOUR_MS - 1) / HOUR_MS);
    }

    /** Leaving the path on the spot; a seated Kai gives up the seat first. */
    static void leave(ServerPlayer player) {
        // The seat is given up first, while rank and universe still describe it. Then guiding, the
        // calm, the trial, the potential ritual and any link are dropped. Only then is the profile
        // reset, and the leftAt stamp starts the rest that leaveRestHours measures. The rank event
        // reports the old rank going to 0.
        int rank = KaiProfile.rank(player);
        if (rank <= 0) {
            sendState(player, true, line("refuse.not_on_path"));
            return;
        }
        int universe = KaiProfile.universe(player);
        if (rank == 5) giveUpSeat(player, universe, 0);
        cancelGuiding(player, false);
        CALMS.remove(player.m_20148_());
        TRIALS.remove(player.m_20148_());
        KaiLinks.breakRitual(player, "potential.apart");
        if (KaiLinks.linkOf(player) != null) KaiLinks.breakLink(player);
        KaiProfile.setRank(player, 0);
        KaiProfile.setUniverse(player, 0);
        KaiProfile.clearSeat(player);
        KaiProfile.putLong(player, "leftAt", System.currentTimeMillis());
        KaiAttire.sync(player);
        CysaTor.LOGGER.info("[Kai] {} left the path (rank {}, Universe {}).", nameOf(player), rank, universe);
        MinecraftForge.EVENT_BUS.post(new KaiRankChangedEvent(player, rank, 0, universe));
        UltraNoticeS2CPacket.send(player, "kai_rank", 0x95A1B8, 6,
                line("notice.leave.head"), line("notice.leave.line"));
        sendState(player, true, line("msg.left"));
    }

    private static void rankReached(ServerPlayer player, int rank) {
        // The TP reward is paid once per rank through the paid flag, so reaching a rank again
        // after stepping down or reassignment pays nothing. Rank 4, for example, pays twelve times
        // the base. The event's previous rank is rank − 1, or 0 for rank 1, so reaching 6 reports
        // 5. Ranks 5 and above get the stronger notice.
        ServerLevel level = player.m_284548_();
        level.m_8767_(UltraParticles.STAR_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 26, 0.5, 0.9, 0.5, 0.05);
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 20, 0.4, 0.8, 0.4, 0.03);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.4F, 1.15F);
        if (!KaiProfile.paid(player, rank)) {
            KaiProfile.setPaid(player, rank);
            Journal.grantTp(player, Journal.baseTp(player) * (rank * 3L));
        }
        Journal.progress(player, Missions.Trigger.KAI_DEEDS, 1L);
        MinecraftForge.EVENT_BUS.post(new KaiRankChangedEvent(player, rank == 1 ? 0 : rank - 1, rank, KaiProfile.universe(player)));
        UltraNoticeS2CPacket.send(player, "kai_rank", ACCENT, 0,
                line("notice.rank.head"), line("notice.rank.line", KaiRank.of(rank).title(), Domains.name(KaiProfile.universe(player))),
                rank >= 5 ? 2 : 1, -1F);
        KaiAttire.sync(player);
    }

    // ── The calm ──────────────────────────────────────────────────────────────

    /** Starting the ordeal: stand still and unhurt for forty-five seconds at the seat. */
    private static void beginCalm(ServerPlayer player) {
        // Refuses when the calm is already done, away from a seat, while busy, or with a calm
        // running. The record keeps the start tick from m_129921_, the position and the dimension
        // name, which tickCalms checks against.
        if (KaiProfile.calmDone(player)) {
            sendState(player, true, line("msg.calm_done"));
            return;
        }
        if (KaiKeepers.seatUniverse(player) == 0) {
            sendState(player, true, line("refuse.far"));
            return;
        }
        if (busy(player)) {
            sendState(player, true, line("refuse.busy"));
            return;
        }
        if (CALMS.containsKey(player.m_20148_())) {
            sendState(player, true, line("msg.calm_running"));
            return;
        }
        CALMS.put(player.m_20148_(), new Calm(player.f_8924_.m_129921_(), player.m_20185_(),
                player.m_20186_(), player.m_20189_(), new DimensionKey(player.m_9236_().m_46472_()
                .m_135782_().toString())));
        player.m_5661_(line("calm.begin", 45).m_130940_(ChatFormatting.GOLD), false);
        sendState(player, true, line("calm.begin", 45));
    }

    private static void failCalm(ServerPlayer player, String key) {
        // Removed before any message is sent, so later ticks cannot fail the same calm again.
        CALMS.remove(player.m_20148_());
        player.m_5661_(line(key).m_130940_(ChatFormatting.GRAY), false);
        sendState(player, false, line(key));
    }

    private static void tickCalms(MinecraftServer server) {
        // Loops over a copy because entries are removed mid-loop. Every tick, a positive f_20916_
        // fails the calm with calm.hurt; the fuller checks run only on every twentieth tick
        // counted from the start. Started at tick 1000, the calm shows (880 + 19) / 20 = 44
        // seconds at tick 1020 and completes at tick 1900. A calm whose player fails the m_6084_ /
        // m_5833_ check is dropped without a message.
        long tick = server.m_129921_();
        for (Map.Entry<UUID, Calm> entry : new ArrayList<>(CALMS.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Calm calm = entry.getValue();
            if (player == null) {
                CALMS.remove(entry.getKey());
                continue;
            }
            if ((tick - calm.since()) % 20L != 0L) {
                if (player.f_20916_ > 0) failCalm(player, "calm.hurt");
                continue;
            }
            if (!player.m_6084_() || player.m_5833_()) {
                CALMS.remove(entry.getKey());
                continue;
            }
            double stray = player.m_20275_(calm.x(), calm.y(), calm.z());
            if (!player.m_9236_().m_46472_().m_135782_().toString().equals(calm.level().name()) || stray > CALM_STRAY * CALM_STRAY) {
                failCalm(player, "calm.moved");
                continue;
            }
            if (player.f_20916_ > 0) {
                failCalm(player, "calm.hurt");
                continue;
            }
            long left = CALM_TICKS - (tick - calm.since());
            if (left <= 0) {
                CALMS.remove(entry.getKey());
                KaiProfile.setCalmDone(player, true);
                player.m_284548_().m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(),
                        player.m_20186_() + 1.0, player.m_20189_(), 16, 0.4, 0.7, 0.4, 0.02);
                UltraNoticeS2CPacket.send(player, "kai_calm", ACCENT, 1,
                        line("notice.calm.head"), line("notice.calm.line"));
                sendState(player, false, line("calm.done"));
                KaiLessons.calmPassed(player);
            } else {
                player.m_5661_(line("calm.left", (left + 19) / 20).m_130940_(ChatFormatting.AQUA), true);
            }
        }
    }

    public static int calmLeft(ServerPlayer player) {
        // Returns −1 when no calm runs, otherwise the seconds left rounded up and floored at 0.
        Calm calm = CALMS.get(player.m_20148_());
        return calm == null ? -1 : (int) Math.max(0L, (CALM_TICKS - (player.f_8924_.m_129921_() - calm.since()) + 19) / 20);
    }

    // ── The trial ─────────────────────────────────────────────────────────────

    /**
     * The trial of the seat: an even spar against the god of the domain. A win is taken from the
     * victory hook ({@link #onSparVictory}) or from the won-spar count once the spar ends.
     */
    private static void beginTrial(ServerPlayer player) {
        // Only rank 4 may try, because the trial is a rank 5 objective. The won-spar total is read
        // before the spar starts, so only a win after this point can lift it.
        // SparringService.start returns a refusal or null, and the Trial is recorded only on null.
        int rank = KaiProfile.rank(player);
        if (rank != 4) {
            sendState(player, true, line("refuse.trial_rank"));
            return;
        }
        if (KaiProfile.trialWon(player)) {
            sendState(player, true, line("msg.trial_won"));
            return;
        }
        if (KaiKeepers.seatUniverse(player) == 0) {
            sendState(player, true, line("refuse.far"));
            return;
        }
        if (TRIALS.containsKey(player.m_20148_())) {
            sendState(player, true, line("msg.trial_running"));
            return;
        }
        if (busy(player)) {
            sendState(player, true, line("refuse.busy"));
            return;
        }
        int universe = KaiProfile.universe(player);
        Domains.Domain domain = Domains.of(universe);
        if (domain == null) {
            sendState(player, true, line("refuse.error"));
            return;
        }
        long before = wonSpars(player);
        Component refusal = SparringService.start(player, "tournament_announcer",
                domain.god().fighter(), TournamentPower.EVEN);
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        TRIALS.put(player.m_20148_(), new Trial(universe, before, player.f_8924_.m_129921_(), false));
        player.m_5661_(line("trial.begin", godName(universe)).m_130940_(ChatFormatting.GOLD), false);
        sendState(player, false, line("trial.begin", godName(universe)));
    }

    /** The count of wins already on record, so earlier wins cannot count for this trial. */
    private static long wonSpars(ServerPlayer player) {
        // Returns 0 when the journal is not ready.
        try {
            return Journal.of(player).total(Missions.Trigger.SPARS_WON);
        } catch (RuntimeException notReady) {
            return 0L;
        }
    }

    /** A won spar counts as the trial only when it was against the god of the trial's domain. */
    public static void onSparVictory(ServerPlayer player, SparringMatch match) {
        // Counts only a win against the fighter of the trial's own domain god. Any other spar
        // leaves the trial pending.
        if (!live() || player == null || match == null) return;
        Trial trial = TRIALS.get(player.m_20148_());
        Domains.Domain domain = trial == null ? null : Domains.of(trial.universe());
        if (trial == null || domain == null || !domain.god().fighter().equals(match.fighter())) return;
        trialWon(player, trial);
    }

    private static void trialWon(ServerPlayer player, Trial trial) {
        // Awarding is guarded by the removal, so the victory hook and tickTrials cannot both award
        // one trial. The win is worth two deed steps in the journal.
        if (TRIALS.remove(player.m_20148_()) == null) return;
        KaiProfile.setTrialWon(player, true);
        Journal.progress(player, Missions.Trigger.KAI_DEEDS, 2L);
        UltraNoticeS2CPacket.send(player, "kai_trial", ACCENT, 0,
                line("notice.trial.head"), line("notice.trial.line", godName(trial.universe())), 1, -1F);
        CysaTor.LOGGER.info("[Kai] {} won the trial of the seat of Universe {}.", nameOf(player), trial.universe());
        sendState(player, false, line("trial.won", godName(trial.universe())));
    }

    private static void tickTrials(MinecraftServer server) {
        // Three states. A spar seen running marks the trial as sparred by replacing the immutable
        // record. A spar that has ended decides the trial by comparing the won total with the
        // snapshot. A spar never seen within 400 ticks (20 seconds) drops the trial without a
        // message. For example, a trial begun at tick 5000 with no spar by tick 5401 is dropped.
        for (Map.Entry<UUID, Trial> entry : new ArrayList<>(TRIALS.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Trial trial = entry.getValue();
            if (player == null) {
                TRIALS.remove(entry.getKey());
                continue;
            }
            boolean sparring = SparringService.isSparring(player.m_20148_());
            long waited = server.m_129921_() - trial.since();
            if (sparring && !trial.sparred()) {
                TRIALS.put(entry.getKey(), new Trial(trial.universe(), trial.wonBefore(), trial.since(), true));
            } else if (!sparring && trial.sparred()) {
                if (wonSpars(player) > trial.wonBefore()) {
                    trialWon(player, trial);
                } else {
                    TRIALS.remove(entry.getKey());
                    sendState(player, false, line("trial.lost", godName(trial.universe())));
                }
            } else if (!sparring && waited > 20L * 20) {
                // The spar never began: drop the trial.
                TRIALS.remove(entry.getKey());
            }
        }
    }

    // ── Duties ────────────────────────────────────────────────────────────────

    /** Whether the ground here allows new life. */
    private static boolean lifeMayGrow(ServerPlayer player) {
        // The duties that make new life (sow, restock, regrow) refuse wherever KaiGround gives a
        // reason.
        return KaiGround.refusal(player) == null;
    }

    private static Block flower(ServerLevel level, int index) {
        // Starts at index and wraps, trying each id once. With seven ids, index 9 starts at
        // position 2. The first id that resolves to a usable block wins, and Blocks.f_50111_ is
        // the answer when none does.
        for (int i = 0; i < FLOWERS.size(); i++) {
            String id = FLOWERS.get(Math.floorMod(index + i, FLOWERS.size()));
            Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(id));
            if (block != null && block != Blocks.f_50016_) return block;
        }
        return Blocks.f_50111_;
    }

    private static boolean placeFlower(ServerLevel level, ServerPlayer player, BlockPos at, int index) {
        // The position must pass m_46859_, the block beneath must be Blocks.f_50440_, and the
        // player must be allowed to edit there (m_7966_). The flower's default state must also
        // pass m_60710_ before m_7731_ places it with flag 3.
        if (!level.m_46859_(at) || !level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50440_) || !level.m_7966_(player, at)) {
            return false;
        }
        BlockState state = flower(level, index).m_49966_();
        if (!state.m_60710_(level, at)) return false;
        return level.m_7731_(at, state, 3);
    }

    private static boolean soil(ServerLevel level, BlockPos pos) {
        // Soil is any block in the BlockTags.f_144274_ tag.
        return level.m_8055_(pos).m_204336_(BlockTags.f_144274_);
    }

    /** Why a duty is refused: no rank, too low a rank, busy, or too little energy; null when allowed. */
    private static Component duty(ServerPlayer player, int minimumRank, int cost) {
        // The first failing reason is returned: not on the path, rank too low, busy, then too
        // little energy. Energy is compared with the scaled price, not the raw cost, and a cost of
        // 0 skips it. The same check feeds the screen's duty list through dutyView.
        int rank = KaiProfile.rank(player);
        if (rank <= 0) return line("refuse.not_on_path");
        if (rank < minimumRank) return line("refuse.rank", KaiRank.of(minimumRank).title());
        if (busy(player)) return line("refuse.busy");
        if (cost > 0 && energy(player) + 0.001F < price(player, cost)) {
            return line("refuse.energy", price(player, cost));
        }
        return null;
    }

    /** Counts a deed, feeds the journal, and tends the universe's balance for the life-giving ones. */
    static void deed(ServerPlayer player, String deed, int journal) {
        // Raises the named counter and journal progress. The universe's balance gains 1 only for
        // sow, restock and regrow, and only with the balance option on. Lessons and
        // KaiDuties.settle then see the new count.
        KaiProfile.add(player, deed);
        Journal.progress(player, Missions.Trigger.KAI_DEEDS, journal);
        int universe = KaiProfile.universe(player);
        if (universe != 0 && KaiOptions.flag("balance")
                && ("sow".equals(deed) || "restock".equals(deed) || "regrow".equals(deed))) {
            UniverseBalance.get(player.f_8924_).add(universe, 1.0, "kai." + deed, nameOf(player));
        }
        KaiLessons.onMade(player, deed);
        KaiDuties.settle(player);
    }

    private static void sow(ServerPlayer player) {
        // Each check runs only while no refusal is set, so the first reason wins. Soil may be
        // under the feet or at the feet.
        Component refusal = duty(player, 1, COST_SOW);
        if (refusal == null && !lifeMayGrow(player)) refusal = line("refuse.no_life_here");
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        if (refusal == null && !soil(level, feet.m_7495_()) && !soil(level, feet)) {
            refusal = line("refuse.no_soil");
        }
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        // Charged before any flower is tried, so the price is paid even when placed stays 0.
        spend(player, price(player, COST_SOW));
        int placed = 0;
        // A checkerboard: columns where dx + dz is odd are skipped, and so is the centre. In the 7
        // by 7 square, 25 of the 49 columns are even, minus the centre, which leaves at most 24
        // flowers. Each column is tried from one block up to two down, stopping at the first
        // placement.
        for (int dx = -SOW_RADIUS; dx <= SOW_RADIUS; dx++) {
            for (int dz = -SOW_RADIUS; dz <= SOW_RADIUS; dz++) {
                if ((dx + dz) % 2 != 0 || (dx == 0 && dz == 0)) continue;
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos at = feet.m_7918_(dx, dy, dz);
                    if (placeFlower(level, player, at, placed + Math.abs(dx) + dz)) {
                        placed++;
                        break;
                    }
                }
            }
        }
        // Records this spot, its dimension and the current wall-clock time as the garden, which
        // gardenRefusal and beansWaiting then read.
        KaiProfile.setGarden(player, level.m_46472_().m_135782_().toString(),
                feet.m_123341_(), feet.m_123342_(), feet.m_123343_(), System.currentTimeMillis());
        deed(player, "sow", 1);
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(), player.m_20186_() + 0.5,
                player.m_20189_(), 22, SOW_RADIUS * 0.5, 0.4, SOW_RADIUS * 0.5, 0.01);
        level.m_5594_(null, feet, UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 0.8F, 1.6F);
        sendState(player, true, line("sow.done", placed));
    }

    private static void restock(ServerPlayer player) {
        // Refuses too where the dimension type's f_223549_ flag is false. Animals are counted in
        // the player's box grown by 40. The limit is 10, or 14 when the balance option is on and
        // the universe's band is OVERFLOWING.
        Component refusal = duty(player, 2, COST_RESTOCK);
        ServerLevel level = player.m_284548_();
        if (refusal == null && (!lifeMayGrow(player) || !level.m_6042_().f_223549_())) {
            refusal = line("refuse.no_life_here");
        }
        int most = KaiOptions.flag("balance")
                && UniverseBalance.get(player.f_8924_).band(KaiProfile.universe(player)) == UniverseBalance.Band.OVERFLOWING
                ? MOST_CREATURES + 4 : MOST_CREATURES;
        if (refusal == null && level.m_45976_(Animal.class, player.m_20191_().m_82400_(40.0)).size() >= most) {
            refusal = line("refuse.teeming");
        }
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        int made = 0;
        // Up to 24 random tries, stopping after three creatures. Each picks a direction and a
        // distance of 4 to 10 blocks, then scans from three above down to four below. The scan
        // stops if m_46805_ fails and skips spots without tagged soil beneath, two clear blocks,
        // and empty fluid state. One spawn is tried per chosen column, counted only when it
        // returns an entity.
        for (int attempt = 0; attempt < 24 && made < 3; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double reach = 4.0 + level.f_46441_.m_188500_() * 6.0;
            BlockPos column = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * reach,
                    player.m_20186_(), player.m_20189_() + Math.sin(angle) * reach);
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos feet = column.m_7918_(0, dy, 0);
                if (!level.m_46805_(feet)) break;
                if (!level.m_8055_(feet.m_7495_()).m_204336_(BlockTags.f_144274_)
                        || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                        || !level.m_6425_(feet).m_76178_()) {
                    continue;
                }
                EntityType<? extends Animal> type = CREATURES.get(level.f_46441_.m_188503_(CREATURES.size()));
                if (type.m_20592_(level, (ItemStack) null, player, feet, MobSpawnType.MOB_SUMMONED, false, false) != null) {
                    made++;
                }
                break;
            }
        }
        // The charge comes only after at least one creature appeared, so a fruitless search costs
        // nothing, unlike sow.
        if (made == 0) {
            sendState(player, true, line("refuse.no_room"));
            return;
        }
        spend(player, price(player, COST_RESTOCK));
        deed(player, "restock", 1);
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(), player.m_20186_() + 0.8,
                player.m_20189_(), 18, 2.0, 0.5, 2.0, 0.01);
        sendState(player, true, line("restock.done", made));
    }

    /** Bare dirt around you with air above it that you may edit, up to the limit. */
    private static List<BlockPos> bareGround(ServerLevel level, ServerPlayer player) {
        // Each column is scanned from three above down to three below, and its first matching
        // block with m_46859_ above and edit rights is taken. The loops stop at REGROW_LIMIT, so
        // when more qualify, the ones kept are those reached first, starting from the negative dx
        // side.
        List<BlockPos> found = new ArrayList<>();
        BlockPos centre = player.m_20183_();
        for (int dx = -REGROW_RADIUS; dx <= REGROW_RADIUS && found.size() < REGROW_LIMIT; dx++) {
            for (int dz = -REGROW_RADIUS; dz <= REGROW_RADIUS && found.size() < REGROW_LIMIT; dz++) {
                for (int dy = 3; dy >= -3; dy--) {
                    BlockPos at = centre.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(at);
                    if ((state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_))
                            && level.m_46859_(at.m_7494_()) && level.m_7966_(player, at)) {
                        found.add(at);
                        break;
                    }
                }
            }
        }
        return found;
    }

    private static void regrow(ServerPlayer player) {
        // Needs at least three bare blocks; fewer is refused as nothing to tend.
        Component refusal = duty(player, 3, COST_REGROW);
        ServerLevel level = player.m_284548_();
        if (refusal == null && !lifeMayGrow(player)) refusal = line("refuse.no_life_here");
        List<BlockPos> bare = refusal == null ? bareGround(level, player) : List.of();
        if (refusal == null && bare.size() < 3) refusal = line("refuse.nothing_to_tend");
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        spend(player, price(player, COST_REGROW));
        int flowers = 0;
        // Each block becomes Blocks.f_50440_ first, and only then is a flower tried above it,
        // since placeFlower needs that block beneath. Flowers go at positions 2, 7, 12 and so on,
        // so twelve blocks allow at most two. The reply reports converted blocks and flowers.
        for (int i = 0; i < bare.size(); i++) {
            BlockPos at = bare.get(i);
            level.m_7731_(at, Blocks.f_50440_.m_49966_(), 3);
            if (i % 5 == 2 && placeFlower(level, player, at.m_7494_(), i)) flowers++;
        }
        deed(player, "regrow", 1);
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(), player.m_20186_() + 0.5,
                player.m_20189_(), 30, REGROW_RADIUS * 0.5, 0.4, REGROW_RADIUS * 0.5, 0.01);
        sendState(player, true, line("regrow.done", bare.size(), flowers));
    }

    // ── The garden ────────────────────────────────────────────────────────────

    /** The interval between beans, moved by the balance of this Kai's universe and the garden perk. */
    public static long beanEvery(ServerPlayer player) {
        // From an 8-hour base, STARVED gives 10, WANING 9, THRIVING 7 and OVERFLOWING 6 hours.
        // RICH_GARDEN removes another hour, and the result never drops below one hour. The balance
        // only applies with that option on and a universe set.
        long every = BEAN_EVERY_MS;
        int universe = KaiProfile.universe(player);
        if (universe != 0 && KaiOptions.flag("balance")) {
            every = switch (UniverseBalance.get(player.f_8924_).band(universe)) {
                case STARVED -> every * 5 / 4;
                case WANING -> every * 9 / 8;
                case STEADY -> every;
                case THRIVING -> every * 7 / 8;
                case OVERFLOWING -> every * 3 / 4;
            };
        }
        if (KaiMentors.has(player, KaiMentors.Perk.RICH_GARDEN)) every -= HOUR_MS;
        return Math.max(HOUR_MS, every);
    }

    public static int mostBeans(ServerPlayer player) {
        // The garden's hold: three beans, or four with RICH_GARDEN.
        return MOST_BEANS + (KaiMentors.has(player, KaiMentors.Perk.RICH_GARDEN) ? 1 : 0);
    }

    /** The beans that have grown up to now, capped at what will be held. */
    public static int beansWaiting(ServerPlayer player) {
        // Whole intervals since gardenSince, capped at the hold. With an 8-hour interval, 20 hours
        // give 2 beans, and 40 hours give 5, capped to 3. It is 0 without a garden or when the
        // clock reads before gardenSince.
        if (!KaiProfile.gardenSet(player)) return 0;
        long grown = (System.currentTimeMillis() - KaiProfile.gardenSince(player)) / beanEvery(player);
        return (int) Math.max(0L, Math.min(mostBeans(player), grown));
    }

    private static Component gardenRefusal(ServerPlayer player) {
        // The player must be in the sown dimension and within 48 blocks of the sown block's centre
        // (x and z offset by 0.5).
        if (!KaiProfile.gardenSet(player)) return line("refuse.no_garden");
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(KaiProfile.gardenDimension(player))) {
            return line("refuse.garden_far");
        }
        int[] at = KaiProfile.gardenAt(player);
        if (player.m_20275_(at[0] + 0.5, at[1], at[2] + 0.5) > GARDEN_REACH * GARDEN_REACH) {
            return line("refuse.garden_far");
        }
        return null;
    }

    private static void gather(ServerPlayer player) {
        Component refusal = gardenRefusal(player);
        int beans = beansWaiting(player);
        if (refusal == null && beans <= 0) refusal = line("refuse.no_beans");
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        // The garden clock moves forward by exactly the beans taken, so partial growth carries
        // over. The second bound keeps at most hold − 1 beans banked afterwards. For example, with
        // an 8-hour interval, a hold of 3 and 60 hours elapsed, 3 are taken and the clock moves to
        // now − 24h + 1ms, so 2 remain waiting.
        KaiProfile.setGardenSince(player, Math.max(KaiProfile.gardenSince(player) + beans * beanEvery(player),
                System.currentTimeMillis() - mostBeans(player) * beanEvery(player) + 1));
        // Counted with KaiProfile.add rather than deed, so gathering feeds neither the journal,
        // the balance nor the lessons.
        KaiProfile.add(player, "gather");
        KaiDuties.settle(player);
        player.m_150109_().m_150079_(new ItemStack(MainItems.SENZU_BEAN.get(), beans));
        player.m_284548_().m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 10, 0.4, 0.5, 0.4, 0.02);
        sendState(player, true, line("gather.done", beans));
    }

    // ── Watching ──────────────────────────────────────────────────────────────

    private static void watch(ServerPlayer player) {
        // Free of cost, but needs rank 2, a free player and presence at a seat.
        Component refusal = duty(player, 2, 0);
        if (refusal == null && KaiKeepers.seatUniverse(player) == 0) refusal = line("refuse.not_at_seat");
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        long now = System.currentTimeMillis();
        // Counts at most once every five minutes. watchedAt moves only when a watch counts, so a
        // repeat inside the gap gets the rested line and no deed.
        boolean counted = now - KaiProfile.watchedAt(player) >= WATCH_REST_MS;
        if (counted) {
            KaiProfile.setWatchedAt(player, now);
            deed(player, "watch", 1);
        }
        sendState(player, true, line(counted ? "watch.done" : "watch.rested", Domains.name(KaiProfile.universe(player))));
    }

    // ── Guiding ───────────────────────────────────────────────────────────────

    /** Whether a player can still be guided today — potential is given once a day, not twice. */
    private static boolean mayBeGuided(ServerPlayer target) {
        // At most once per wall-clock day, measured from the target's last guidedAt. The target
        // must also pass m_6084_ and fail m_5833_.
        return target.m_6084_() && !target.m_5833_()
                && System.currentTimeMillis() - KaiProfile.guidedAt(target) >= DAY_MS;
    }

    private static void offerGuiding(ServerPlayer player, int entityId) {
        // The entity id comes from the client and is looked up in the Kai's own level; anything
        // but another player is refused. Then come the same-level check within sixteen blocks,
        // liveness, the daily limit, the target's busy state, and one guiding at a time for the
        // Kai. Energy is only checked here; it is spent on acceptance.
        Component refusal = duty(player, 4, COST_GUIDE);
        Entity found = player.m_9236_().m_6815_(entityId);
        ServerPlayer target = found instanceof ServerPlayer other ? other : null;
        if (refusal == null && (target == null || target == player)) refusal = line("refuse.no_target");
        if (refusal == null && (target.m_9236_() != player.m_9236_()
                || target.m_20280_(player) > OFFER_RANGE * OFFER_RANGE)) {
            refusal = line("refuse.target_far", target.m_5446_());
        }
        if (refusal == null && !target.m_6084_()) refusal = line("refuse.no_target");
        if (refusal == null && !mayBeGuided(target)) refusal = line("refuse.guided_today", target.m_5446_());
        if (refusal == null && busy(target)) refusal = line("refuse.target_busy", target.m_5446_());
        if (refusal == null && (RITUALS.containsKey(player.m_20148_()) || offerOf(player) != null)) {
            refusal = line("refuse.guiding_running");
        }
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        // Keyed by the target, so a later Kai's offer to the same player replaces this one. The
        // clickable part runs the accept command.
        OFFERS.put(target.m_20148_(), new Offer(player.m_20148_(), nameOf(player), System.currentTimeMillis() + OFFER_MS));
        MutableComponent ask = line("guide.offer", player.m_5446_(),
                KaiRank.of(KaiProfile.rank(player)).title()).m_130940_(ChatFormatting.AQUA);
        MutableComponent accept = line("guide.accept").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cysator kai accept")));
        target.m_5661_(ask.m_7220_(Component.m_237113_(" ")).m_7220_(accept), false);
        UltraNoticeS2CPacket.send(target, "kai_offer", ACCENT, 4,
                line("notice.offer.head"), line("notice.offer.line", player.m_5446_(), KaiRank.of(KaiProfile.rank(player)).title()));
        sendState(player, true, line("guide.asked", target.m_5446_()));
    }

    /** A live offer this Kai has made, or null. */
    private static Offer offerOf(ServerPlayer kai) {
        // Skips expired offers that are still in the map, since tickExpiries purges them only
        // every 400 ticks.
        for (Offer offer : OFFERS.values()) {
            if (offer.kai().equals(kai.m_20148_()) && offer.until() > System.currentTimeMillis()) return offer;
        }
        return null;
    }

    /**
     * Accepts a pending link ask if there is one, else a guiding offer; null when the guiding ritual
     * began, otherwise the refusal.
     */
    public static Component accept(ServerPlayer target) {
        // A pending link ask takes precedence. An expired offer, a Kai gone offline or a Kai below
        // rank 4 removes the offer. Distance, the daily limit, busy states and the Kai's energy
        // refuse but keep the offer, so it can be accepted again before it expires. The ritual
        // stores the Kai's rank at this moment.
        if (!live()) return line("refuse.addon");
        if (KaiLinks.hasAsk(target)) return KaiLinks.accept(target);
        Offer offer = OFFERS.get(target.m_20148_());
        if (offer == null || offer.until() < System.currentTimeMillis()) {
            OFFERS.remove(target.m_20148_());
            return line("refuse.no_offer");
        }
        ServerPlayer kai = target.f_8924_.m_6846_().m_11259_(offer.kai());
        if (kai == null || KaiProfile.rank(kai) < 4) {
            OFFERS.remove(target.m_20148_());
            return line("refuse.no_offer");
        }
        if (kai.m_9236_() != target.m_9236_() || kai.m_20280_(target) > OFFER_RANGE * OFFER_RANGE) {
            return line("refuse.target_far", kai.m_5446_());
        }
        if (!mayBeGuided(target)) return line("refuse.guided_today", target.m_5446_());
        if (busy(target) || busy(kai)) return line("refuse.busy");
        if (!spend(kai, guideCost(kai))) return line("refuse.guide_energy", kai.m_5446_());
        OFFERS.remove(target.m_20148_());
        RITUALS.put(kai.m_20148_(), new Ritual(kai.m_20148_(), target.m_20148_(), target.f_8924_.m_129921_(), KaiProfile.rank(kai)));
        kai.m_5661_(line("guide.begin", target.m_5446_(), RITUAL_TICKS / 20).m_130940_(ChatFormatting.GOLD), false);
        target.m_5661_(line("guide.begin_target", kai.m_5446_(), RITUAL_TICKS / 20).m_130940_(ChatFormatting.GOLD), false);
        sendState(kai, false, line("guide.begin", target.m_5446_(), RITUAL_TICKS / 20));
        return null;
    }

    /** Declining a guiding offer; returns whether there was one to decline. */
    static boolean declineGuide(ServerPlayer target) {
        // Removes the offer addressed to this target and tells the offering Kai, if online.
        Offer offer = OFFERS.remove(target.m_20148_());
        if (offer == null) return false;
        ServerPlayer kai = target.f_8924_.m_6846_().m_11259_(offer.kai());
        if (kai != null) sendState(kai, false, line("ask.declined", target.m_5446_()));
        return true;
    }

    private static void cancelGuiding(ServerPlayer player, boolean said) {
        // Removes the Kai's ritual and, by scanning values, every offer the Kai made. A said value
        // of false, used from leave, sends no state. When there was nothing to cancel, the state
        // goes without a message.
        Ritual ritual = RITUALS.remove(player.m_20148_());
        boolean offered = OFFERS.values().removeIf(offer -> offer.kai().equals(player.m_20148_()));
        if (ritual != null) {
            ServerPlayer target = player.f_8924_.m_6846_().m_11259_(ritual.target());
            if (target != null) {
                target.m_5661_(line("guide.cancelled", player.m_5446_()).m_130940_(ChatFormatting.GRAY), false);
            }
        }
        if (said) sendState(player, true, (ritual == null && !offered) ? null : line("guide.cancelled_you"));
    }

    public static double potential(int rank) {
        // Rank 4 gives 1.1, rank 5 gives 1.15, rank 6 and up give 1.2, and lower ranks 1.0, all
        // capped at POTENTIAL_CAP.
        double power = rank >= 6 ? 1.2D : rank >= 5 ? 1.15D : rank >= 4 ? 1.1D : 1.0D;
        return Math.min(POTENTIAL_CAP, power);
    }

    private static void tickRituals(MinecraftServer server) {
        // Each ritual is checked once a second, aligned to its own start tick. A player offline,
        // failing m_6084_, in another level or beyond RITUAL_RANGE breaks it, and both players are
        // told. After RITUAL_TICKS it completes. Until then both see progress: 1,200 ticks in
        // shows 50%.
        long tick = server.m_129921_();
        for (Map.Entry<UUID, Ritual> entry : new ArrayList<>(RITUALS.entrySet())) {
            Ritual ritual = entry.getValue();
            if ((tick - ritual.since()) % 20L != 0L) continue;
            ServerPlayer kai = server.m_6846_().m_11259_(ritual.kai());
            ServerPlayer target = server.m_6846_().m_11259_(ritual.target());
            if (kai == null || target == null || !kai.m_6084_() || !target.m_6084_()
                    || kai.m_9236_() != target.m_9236_() || kai.m_20280_(target) > RITUAL_RANGE * RITUAL_RANGE) {
                RITUALS.remove(entry.getKey());
                for (ServerPlayer one : new ServerPlayer[]{kai, target}) {
                    if (one != null) {
                        one.m_5661_(line("guide.broken").m_130940_(ChatFormatting.GRAY), false);
                        sendState(one, false, line("guide.broken"));
                    }
                }
                continue;
            }
            long done = tick - ritual.since();
            if (done >= RITUAL_TICKS) {
                RITUALS.remove(entry.getKey());
                finishGuiding(kai, target, ritual.rank());
                continue;
            }
            int percent = (int) (done * 100L / RITUAL_TICKS);
            Component shown = line("guide.progress", percent).m_130940_(ChatFormatting.AQUA);
            kai.m_5661_(shown, true);
            target.m_5661_(shown, true);
            target.m_284548_().m_8767_(UltraParticles.LIGHT_MOTE.get(), target.m_20185_(),
                    target.m_20186_() + 1.0, target.m_20189_(), 4, 0.5, 0.8, 0.5, 0.01);
        }
    }

    private static void finishGuiding(ServerPlayer kai, ServerPlayer target, int rank) {
        // The stronger claim is kept and capped. A target already at 1.15 guided by a rank 4 Kai
        // (1.1) stays at 1.15, and the effect is set again for EFFECT_TICKS. The shown percent is
        // (power − 1) × 100 rounded, so 1.15 reads 15 despite float error. guidedAt is stamped on
        // the target, and the Kai earns a guide deed worth two journal steps.
        double power = potential(rank);
        StatsProvider.get(StatsCapability.INSTANCE, target).ifPresent(stats -> {
            // The stronger claim wins; the easier one never tramples the better one.
            double current = stats.getEffects().hasEffect(EFFECT)
                    ? stats.getEffects().getEffectPower(EFFECT) : 1.0D;
            stats.getEffects().addEffect(EFFECT, Math.min(POTENTIAL_CAP, Math.max(current, power)), EFFECT_TICKS);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);
        });
        KaiProfile.setGuidedAt(target, System.currentTimeMillis());
        deed(kai, "guide", 2);
        int percent = (int) Math.round((power - 1.0D) * 100);
        ServerLevel level = target.m_284548_();
        level.m_8767_(UltraParticles.STAR_MOTE.get(), target.m_20185_(), target.m_20186_() + 1.2,
                target.m_20189_(), 30, 0.6, 0.9, 0.6, 0.06);
        level.m_5594_(null, target.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.2F, 0.9F);
        UltraNoticeS2CPacket.send(target, "kai_guided", ACCENT, 0,
                line("notice.guided.head"), line("notice.guided.line", kai.m_5446_(), percent, EFFECT_TICKS / 1_200), 1, -1F);
        UltraNoticeS2CPacket.send(kai, "kai_guide_done", ACCENT, 0,
                line("notice.guide_done.head"), line("notice.guide_done.line", target.m_5446_()));
        CysaTor.LOGGER.info("[Kai] {} unlocked the potential of {} (x{}, {} minutes).",
                nameOf(kai), nameOf(target), power, EFFECT_TICKS / 1_200);
        sendState(kai, false, line("guide.done", target.m_5446_()));
    }

    // ── Rebuilding ────────────────────────────────────────────────────────────

    /** A known planet of the universe by id, or null. */
    private static Multiverse.Planet worldOf(MinecraftServer server, int universe, long id) {
        // Only planets Multiverse knows for the Kai's own universe, so an id from another universe
        // is not found and is refused.
        for (Multiverse.Planet planet : Multiverse.get(server).known(universe)) {
            if (planet.id() == id) return planet;
        }
        return null;
    }

    private static String worldName(MinecraftServer server, Multiverse.Planet planet) {
        // A custom name saved for the planet wins unless it is null or blank.
        String given = DeepSpaceSavedData.get(server.m_129783_()).getPlanetName(planet.id());
        return given == null || given.isBlank() ? planet.name() : given;
    }

    /** The base energy cost of a rebuild — higher tiers cost more, up to a hundred. */
    public static int rebuildCost(Multiverse.Planet planet) {
        // The tier is clamped to 0 to 12. Tier 0 gives 40, tier 3 gives 70, and tier 6 or higher
        // reaches the hundred cap.
        return Math.min(100, COST_REBUILD_BASE + Math.max(0, Math.min(12, planet.tier())) * 10);
    }

    /** The ticks a rebuild takes: ten minutes plus six per tier. */
    public static long rebuildTicks(Multiverse.Planet planet) {
        // 1,200 ticks a minute at twenty a second. Tier 3 takes (10 + 18) minutes, which is 33,600
        // ticks; tier 12 takes 82 minutes.
        return (10L + 6L * Math.max(0, Math.min(12, planet.tier()))) * 1200L;
    }

    private static void beginRebuild(ServerPlayer player, long planetId) {
        // The REBUILD action always asks for a plain rebuild.
        beginRebuild(player, planetId, 0, 0, 0);
    }

    /** Starts rebuilding a destroyed world of the Kai's universe, with the chosen design if allowed. */
    static void beginRebuild(ServerPlayer player, long planetId, int design, int natives, int attitude) {
        // Clamp the choices; without designed worlds every rebuild is plain.
        design = Math.max(0, Math.min(5, design));
        natives = Math.max(0, Math.min(2, natives));
        attitude = Math.max(0, Math.min(2, attitude));
        // With designed worlds off, every choice is forced to 0, which also makes KaiWorks.plain
        // true, so no design record is written.
        if (!KaiOptions.flag("designedWorlds")) {
            design = 0;
            natives = 0;
            attitude = 0;
        }
        // Each check runs only while no refusal is set: rank 4 and free, a planet of one's own
        // universe, actually destroyed, not already being rebuilt, and no other rebuild by this
        // Kai.
        Component refusal = duty(player, 4, 0);
        MinecraftServer server = player.f_8924_;
        int universe = KaiProfile.universe(player);
        Multiverse.Planet planet = refusal == null ? worldOf(server, universe, planetId) : null;
        KaiSeats seats = KaiSeats.get(server);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        if (refusal == null && planet == null) refusal = line("refuse.not_your_world");
        if (refusal == null && !saved.isPlanetDestroyed(planetId)) {
            refusal = line("refuse.whole");
        }
        if (refusal == null && seats.rebuild(planetId) != null) refusal = line("refuse.rebuilding");
        if (refusal == null) {
            for (KaiSeats.Rebuild other : seats.rebuilds().values()) {
                if (other.kai().equals(player.m_20148_())) refusal = line("refuse.one_at_a_time");
            }
        }
        // The price is applied to the sum of the tier cost and the design's extra cost. It is
        // computed even when the request is refused, so the energy refusal can quote it.
        int total = planet == null ? 0 : price(player, rebuildCost(planet)
                + KaiWorks.extraCost(design, natives));
        if (refusal == null && energy(player) + 0.001F < total) {
            refusal = line("refuse.energy", total);
        }
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        spend(player, total);
        long now = gameTime(server);
        String name = worldName(server, planet);
        // KaiWorks.ticks adjusts the base time for the natives choice. QUICK_REBUILD then takes
        // four fifths, so 33,600 ticks become 26,880. Start and end are stored in level ticks,
        // which tickRebuilds compares against.
        long ticks = KaiWorks.ticks(rebuildTicks(planet), natives);
        if (KaiMentors.has(player, KaiMentors.Perk.QUICK_REBUILD)) ticks = ticks * 4 / 5;
        seats.putRebuild(planetId, new KaiSeats.Rebuild(universe, player.m_20148_(), nameOf(player),
                now, now + ticks, name));
        // A design record is kept only for a rebuild that isn't plain.
        if (KaiWorks.plain(design, natives, attitude)) {
            // Clears any design record left for this planet, so a plain rebuild finishes with
            // design and attitude 0.
            seats.removeWork(planetId);
        } else {
            seats.putWork(new KaiSeats.Work(planetId, universe, player.m_20148_(), nameOf(player),
                    design, natives, attitude, System.currentTimeMillis(), 0, 0, name));
        }
        player.m_284548_().m_8767_(UltraParticles.STAR_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 20, 0.5, 0.9, 0.5, 0.05);
        CysaTor.LOGGER.info("[Kai] {} began to rebuild {} ({} minutes, design {}).",
                nameOf(player), name, ticks / 1_200, design);
        tellGod(server, universe,
                KaiWorks.plain(design, natives, attitude) ? line("god.rebuild", nameOf(player), name)
                        : line("god.rebuild_design", nameOf(player), name,
                                Component.m_237115_("gui.cysator.kai.design." + design)),
                player.m_20148_());
        sendState(player, true, line("rebuild.begun", name, ticks / 1_200));
    }

    /** Finishes the rebuilds whose time has come. */
    private static void tickRebuilds(MinecraftServer server) {
        // Runs every 40 ticks. An entry is removed before its outcome, so each finishes once. A
        // planet already whole is only reported, and a restore that DeepSpaceSavedData refuses is
        // logged and not retried. A Kai who is offline misses the deed and the TP, but the god is
        // still told.
        KaiSeats seats = KaiSeats.get(server);
        if (seats.rebuilds().isEmpty()) return;
        long now = gameTime(server);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        for (Map.Entry<Long, KaiSeats.Rebuild> entry : seats.rebuilds().entrySet()) {
            KaiSeats.Rebuild rebuild = entry.getValue();
            if (now < rebuild.done()) continue;
            long id = entry.getKey();
            seats.removeRebuild(id);
            ServerPlayer kai = server.m_6846_().m_11259_(rebuild.kai());
            if (!saved.isPlanetDestroyed(id)) {
                if (kai != null) UltraNoticeS2CPacket.send(kai, "kai_rebuilt_" + id, ACCENT, 6,
                        line("notice.whole.head"), Component.m_237113_(rebuild.world()));
                continue;
            }
            if (!saved.restorePlanet(id)) {
                CysaTor.LOGGER.warn("[Kai] {} could not be rebuilt: Noea's record refused.", rebuild.world());
                continue;
            }
            CelestialRewards.markPaid(server, id);
            PlanetCivilization.onRestored(server, id);
            ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
            // The home system is ensured again only for canonical ids, and only when the space
            // level exists.
            if (space != null && CanonicalSolarSystem.isCanonical(id)) {
                DeepSpaceEvents.ensureHomeSystem(space);
            }
            DeepSpaceNetwork.broadcastMoonState(server, saved.isPlanetDestroyed(5570758461820454209L));
            CysaTor.LOGGER.info("[Kai] {} was rebuilt by {}.", rebuild.world(), rebuild.kaiName());
            KaiSeats.Work work = seats.work(id);
            KaiWorks.restored(server, rebuild.universe(), id, rebuild.kaiName(),
                    work == null ? 0 : work.design(), work == null ? 0 : work.attitude());
            if (kai != null) {
                deed(kai, "rebuild", 3);
                // A finished rebuild pays twice the base TP on top of a rebuild deed worth three
                // journal steps.
                Journal.grantTp(kai, Journal.baseTp(kai) * 2L);
                UltraNoticeS2CPacket.send(kai, "kai_rebuilt_" + id, ACCENT, 0,
                        line("notice.rebuilt.head"), Component.m_237113_(rebuild.world()), 1, -1F);
                sendState(kai, false, line("rebuild.done", rebuild.world()));
            }
            tellGod(server, rebuild.universe(), line("god.rebuilt", rebuild.kaiName(), rebuild.world()), rebuild.kai());
        }
    }

    // ── Mercy ─────────────────────────────────────────────────────────────────

    /**
     * The live mercy on a planet, or null. An expired mercy is dropped; the universe's destroyer
     * throwing at the planet overrules it.
     */
    public static KaiSeats.Spare sparing(MinecraftServer server, long planetId, ServerPlayer thrower) {
        // Expired mercies are dropped lazily here as well as in tickExpiries. When the universe's
        // current destroyer is the thrower, the mercy is removed at once, the Kai is told, and
        // null tells the caller that nothing shields the planet.
        if (!live() || server == null) return null;
        KaiSeats seats = KaiSeats.get(server);
        KaiSeats.Spare spare = seats.spare(planetId);
        if (spare == null) return null;
        if (spare.until() < System.currentTimeMillis()) {
            seats.removeSpare(planetId);
            return null;
        }
        if (thrower != null) {
            UUID god = destroyerOf(server, spare.universe());
            if (god != null && god.equals(thrower.m_20148_())) {
                seats.removeSpare(planetId);
                ServerPlayer kai = server.m_6846_().m_11259_(spare.kai());
                if (kai != null) {
                    UltraNoticeS2CPacket.send(kai, "kai_overruled_" + planetId, 0xFF6D6D, 5,
                            line("notice.overruled.head"), line("notice.overruled.line", spare.world(), nameOf(thrower)));
                }
                return null;
            }
        }
        return spare;
    }

    /**
     * Asks the universe's destroyer to spare a world; {@link #answer} records the reply. Without a
     * destroyer, a seated Kai grants the mercy outright.
     */
    private static void appeal(ServerPlayer player, long planetId) {
        // Checks in order: rank 4, free and enough energy; a world of one's own universe; not a
        // sanctuary body or a protected world; not already in ruin; no live mercy or pending
        // appeal on it; no other live mercy in this universe; and no other pending appeal by this
        // Kai.
        Component refusal = duty(player, 4, COST_APPEAL);
        MinecraftServer server = player.f_8924_;
        int universe = KaiProfile.universe(player);
        Multiverse.Planet planet = refusal == null ? worldOf(server, universe, planetId) : null;
        KaiSeats seats = KaiSeats.get(server);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        if (refusal == null && planet == null) {
            refusal = line("refuse.not_your_world");
        }
        if (refusal == null && (Sanctuaries.isSanctuaryBody(planetId)
                || CanonicalSolarSystem.isProtectedWorld(planetId))) {
            refusal = line("refuse.guarded");
        }
        if (refusal == null && saved.isPlanetDestroyed(planetId)) refusal = line("refuse.in_ruin");
        if (refusal == null && seats.spare(planetId) != null
                && seats.spare(planetId).until() > System.currentTimeMillis()) {
            refusal = line("refuse.spared_already");
        }
        if (refusal == null && seats.appeal(planetId) != null) refusal = line("refuse.appealed_already");
        if (refusal == null) {
            long now = System.currentTimeMillis();
            for (KaiSeats.Spare other : seats.spared().values()) {
                if (other.universe() == universe && other.until() > now) {
                    refusal = line("refuse.one_mercy", other.world());
                    break;
                }
            }
            for (KaiSeats.Appeal other : seats.appeals().values()) {
                if (refusal == null && other.kai().equals(player.m_20148_())) {
                    refusal = line("refuse.one_plea", other.world());
                }
            }
        }
        if (refusal != null) {
            sendState(player, true, refusal);
            return;
        }
        // Energy is spent and the deed counted before the destroyer branch, so even an appeal no
        // one hears costs its price.
        spend(player, price(player, COST_APPEAL));
        deed(player, "appeal", 1);
        String name = worldName(server, planet);
        UUID god = destroyerOf(server, universe);
        // The plea record's last argument is an outcome code. This branch writes 4 when a seated
        // Kai grants and 5 when the appeal goes unheard. The other branch writes 0, answer settles
        // with 1 or 2, and tickExpiries with 3, so these values must stay consistent across the
        // class.
        if (god == null) {
            // No one holds the destroyer title of this universe.
            if (KaiProfile.rank(player) >= 5) {
                // A seated Kai grants the mercy on the god's behalf.
                grant(server, universe, planetId, name, player.m_20148_(), nameOf(player), godName(universe).getString());
                seats.addPlea(new KaiSeats.Plea(universe, nameOf(player), name, System.currentTimeMillis(), 4));
                // Days shown: (3 days + 1 day with LONG_MERCY) / DAY_MS, so 3 or 4, matching the
                // span grant sets.
                sendState(player, true, line("appeal.granted", name, godName(universe),
                        (SPARE_MS + (KaiMentors.perk(universe) == KaiMentors.Perk.LONG_MERCY ? DAY_MS : 0)) / DAY_MS));
            } else {
                seats.addPlea(new KaiSeats.Plea(universe, nameOf(player), name, System.currentTimeMillis(), 5));
                sendState(player, true, line("appeal.not_heard", godName(universe)));
            }
            return;
        }
        // With a destroyer named, the appeal waits in the record and a plea with code 0 is
        // written. An online destroyer is asked now; an offline one is asked on login.
        seats.putAppeal(planetId, new KaiSeats.Appeal(universe, player.m_20148_(), nameOf(player),
                System.currentTimeMillis(), name));
        seats.addPlea(new KaiSeats.Plea(universe, nameOf(player), name, System.currentTimeMillis(), 0));
        ServerPlayer destroyer = server.m_6846_().m_11259_(god);
        if (destroyer != null) askDestroyer(destroyer, planetId, name, nameOf(player), universe);
        sendState(player, true, line("appeal.asked", name, destroyerName(server, universe)));
    }

    private static void askDestroyer(ServerPlayer destroyer, long planetId, String world, String kai, int universe) {
        // The grant and overrule parts run the answer command with the planet id, which
        // answer(ServerPlayer, long, boolean) then handles.
        MutableComponent ask = line("appeal.ask", kai, world, Domains.name(universe)).m_130940_(ChatFormatting.AQUA);
        MutableComponent grant = line("appeal.grant").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cysator kai answer grant " + planetId)));
        MutableComponent overrule = line("appeal.overrule").m_130938_(style -> style
                .m_131140_(ChatFormatting.RED).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cysator kai answer overrule " + planetId)));
        destroyer.m_5661_(ask.m_7220_(Component.m_237113_(" ")).m_7220_(grant).m_7220_(Component.m_237113_(" "))
                .m_7220_(overrule), false);
        UltraNoticeS2CPacket.send(destroyer, "kai_appeal_" + planetId, ACCENT, 4,
                line("notice.appeal.head"), line("notice.appeal.line", kai, world));
    }

    private static void grant(MinecraftServer server, int universe, long planetId, String world,
            UUID kai, String kaiName, String by) {
        // Any pending appeal for the planet is removed. The span comes from the universe's mentor
        // perk, not the player's, and adds a day with LONG_MERCY. The mercy ends at now plus that
        // span.
        KaiSeats seats = KaiSeats.get(server);
        seats.removeAppeal(planetId);
        long span = SPARE_MS + (KaiMentors.perk(universe) == KaiMentors.Perk.LONG_MERCY ? DAY_MS : 0);
        seats.putSpare(planetId, new KaiSeats.Spare(universe, System.currentTimeMillis() + span, kai, kaiName, by, world));
        CysaTor.LOGGER.info("[Kai] {} is spared for {} days: {} asked, {} heard.",
                world, span / DAY_MS, kaiName, by);
    }

    /** The destroyer's answer to an appeal or a standing mercy; only the universe's destroyer decides. */
    public static Component answer(ServerPlayer destroyer, long planetId, boolean grant) {
        // The universe comes from the appeal, or from a standing mercy when no appeal exists; with
        // neither, there is nothing to answer. Only the universe's current destroyer may reply.
        // Granting needs a pending appeal.
        if (!live()) return line("refuse.addon");
        MinecraftServer server = destroyer.f_8924_;
        KaiSeats seats = KaiSeats.get(server);
        KaiSeats.Appeal appeal = seats.appeal(planetId);
        KaiSeats.Spare spare = seats.spare(planetId);
        int universe = appeal != null ? appeal.universe() : (spare != null ? spare.universe() : 0);
        if (universe == 0) return line("refuse.no_plea");
        UUID god = destroyerOf(server, universe);
        if (god == null || !god.equals(destroyer.m_20148_())) {
            return line("refuse.not_the_god", Domains.name(universe));
        }
        if (grant && appeal != null) {
            grant(server, universe, planetId, appeal.world(), appeal.kai(), appeal.kaiName(), nameOf(destroyer));
            seats.settlePlea(universe, appeal.world(), 1);
            ServerPlayer kai = server.m_6846_().m_11259_(appeal.kai());
            if (kai != null) {
                UltraNoticeS2CPacket.send(kai, "kai_appeal_" + planetId, ACCENT, 0,
                        line("notice.granted.head"), line("notice.granted.line", appeal.world(), nameOf(destroyer)), 1, -1F);
            }
            return line("answer.granted", appeal.world());
        }
        if (grant) return line("refuse.no_plea");
        // Overruling clears both the appeal and any mercy and settles the plea with code 2. A
        // mercy with no appeal behind it also gets its own plea record with code 2.
        String world = appeal != null ? appeal.world() : spare.world();
        UUID kaiId = appeal != null ? appeal.kai() : spare.kai();
        seats.removeAppeal(planetId);
        seats.removeSpare(planetId);
        seats.settlePlea(universe, world, 2);
        if (spare != null && appeal == null) {
            seats.addPlea(new KaiSeats.Plea(universe, spare.kaiName(), world, System.currentTimeMillis(), 2));
        }
        ServerPlayer kai = server.m_6846_().m_11259_(kaiId);
        if (kai != null) {
            UltraNoticeS2CPacket.send(kai, "kai_appeal_" + planetId, 0xFF6D6D, 5,
                    line("notice.overruled.head"), line("notice.overruled.line", world, nameOf(destroyer)));
        }
        return line("answer.overruled", world);
    }

    /** The appeals waiting on this destroyer. */
    public static List<KaiSeats.Appeal> pendingFor(ServerPlayer destroyer) {
        // Each appeal's universe is resolved to its current destroyer, so appeals follow the title
        // if it changes hands.
        List<KaiSeats.Appeal> out = new ArrayList<>();
        KaiSeats seats = KaiSeats.get(destroyer.f_8924_);
        for (KaiSeats.Appeal appeal : seats.appeals().values()) {
            UUID god = destroyerOf(destroyer.f_8924_, appeal.universe());
            if (god != null && god.equals(destroyer.m_20148_())) out.add(appeal);
        }
        return out;
    }

    private static void tickExpiries(MinecraftServer server) {
        // Runs every 400 ticks. Appeals older than two days settle with code 3, and their Kai is
        // told. Expired mercies and offers are removed, and sentences go ten minutes (600,000 ms)
        // after they end. Link expiry follows last.
        KaiSeats seats = KaiSeats.get(server);
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, KaiSeats.Appeal> entry : seats.appeals().entrySet()) {
            if (now - entry.getValue().at() > APPEAL_MS) {
                seats.removeAppeal(entry.getKey());
                seats.settlePlea(entry.getValue().universe(), entry.getValue().world(), 3);
                ServerPlayer kai = server.m_6846_().m_11259_(entry.getValue().kai());
                if (kai != null) UltraNoticeS2CPacket.send(kai, "kai_appeal_" + entry.getKey(), 0x95A1B8, 6,
                        line("notice.unheard.head"), line("notice.unheard.line", entry.getValue().world()));
            }
        }
        for (Map.Entry<Long, KaiSeats.Spare> entry : seats.spared().entrySet()) {
            if (entry.getValue().until() < now) seats.removeSpare(entry.getKey());
        }
        OFFERS.values().removeIf(offer -> offer.until() < now);
        for (Map.Entry<Long, KaiSeats.Sentence> entry : seats.sentences().entrySet()) {
            if (entry.getValue().endsAt() < now - 600_000L) seats.removeSentence(entry.getKey());
        }
        KaiLinks.expire();
    }

    private static void tellGod(MinecraftServer server, int universe, Component word, UUID except) {
        // Tells the destroyer and the seat holder, skipping the player in except. It does not send
        // twice when one player is both. If the records are not ready, nothing is sent.
        try {
            UUID god = destroyerOf(server, universe);
            ServerPlayer player = god == null || god.equals(except) ? null : server.m_6846_().m_11259_(god);
            if (player != null) UltraNoticeS2CPacket.send(player, "kai_bond", ACCENT, 6, line("notice.bond.head"), word);
            KaiSeats.Seat seat = KaiSeats.get(server).seat(universe);
            ServerPlayer kai = seat == null || seat.holder().equals(except) ? null : server.m_6846_().m_11259_(seat.holder());
            if (kai != null && (god == null || !god.equals(seat.holder()))) {
                UltraNoticeS2CPacket.send(kai, "kai_bond", ACCENT, 6, line("notice.bond.head"), word);
            }
        } catch (RuntimeException ignored) {
            // The records are not ready; the notice is skipped.
        }
    }

    // ── Ticking ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only on the END phase. Ceremonies tick every tick when any exist. The heavier record
        // work runs every 200, 40 and 400 ticks at offsets 53, 7 and 11, so they fall on different
        // ticks.
        if (event.phase != TickEvent.Phase.END || !live()) return;
        MinecraftServer server = event.getServer();
        if (!CALMS.isEmpty()) tickCalms(server);
        if (!TRIALS.isEmpty()) tickTrials(server);
        if (!RITUALS.isEmpty()) tickRituals(server);
        if (KaiLinks.anyRitual()) KaiLinks.tick(server);
        if (server.m_129921_() % 200 == 53) KaiWorks.tick(server);
        if (server.m_129921_() % 40 == 7) tickRebuilds(server);
        if (server.m_129921_() % 400 == 11) tickExpiries(server);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The seat is reconciled before the first state, so a sworn player sees the rank that
        // survived it. Appeals waiting on this player as destroyer are asked again.
        if (!live() || !(event.getEntity() instanceof ServerPlayer player)) return;
        reconcileSeat(player);
        if (KaiProfile.rank(player) > 0) sendState(player, false, null);
        // Pending appeals are asked again when their destroyer arrives.
        try {
            if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != null) {
                for (KaiSeats.Appeal appeal : pendingFor(player)) {
                    askDestroyer(player, planetOfAppeal(player.f_8924_, appeal), appeal.world(), appeal.kaiName(), appeal.universe());
                }
            }
        } catch (RuntimeException notReady) {
            // The pending ask remains in the record.
        }
    }

    /**
     * Keeps a rank-5 profile and the seat record in agreement: a free seat is taken back, otherwise
     * (or when the seat was freed meanwhile) the player falls back to rank 4.
     */
    private static void reconcileSeat(ServerPlayer player) {
        // Only rank 5 is checked. If the record names this player and no freeing is reported,
        // nothing changes. If the seat was freed, is held by someone else, or there is no
        // universe, the player drops to rank 4. With a free seat, take reclaims it and keeps the
        // stored seat time (now if none). If take fails, the player also drops.
        if (KaiProfile.rank(player) != 5) return;
        int universe = KaiProfile.universe(player);
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        KaiSeats.Seat held = universe == 0 ? null : seats.seat(universe);
        boolean freed = seats.takeFreed(player.m_20148_());
        if (held != null && held.holder().equals(player.m_20148_()) && !freed) return;
        if (freed || held != null || universe == 0 || !seats.take(universe, player.m_20148_(),
                nameOf(player), KaiProfile.seatSince(player) == 0 ? System.currentTimeMillis() : KaiProfile.seatSince(player))) {
            KaiProfile.setRank(player, 4);
            KaiProfile.clearSeat(player);
            KaiAttire.sync(player);
            UltraNoticeS2CPacket.send(player, "kai_rank", 0x95A1B8, 6,
                    line("notice.seat_freed.head"), line("notice.seat_freed.line", Domains.name(universe)));
        }
    }

    /** The planet id an appeal is filed under, or 0. */
    private static long planetOfAppeal(MinecraftServer server, KaiSeats.Appeal appeal) {
        // Looks the planet id up by scanning for an equal appeal, and returns 0 when the appeal is
        // no longer filed.
        for (Map.Entry<Long, KaiSeats.Appeal> entry : KaiSeats.get(server).appeals().entrySet()) {
            if (entry.getValue().equals(appeal)) return entry.getKey();
        }
        return 0L;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Beyond what clearTransient drops, this also ends rituals in which the leaving player was
        // the target. OFFERS.remove drops only offers addressed to this player; offers they made
        // expire on their own.
        UUID id = event.getEntity().m_20148_();
        LAST_SEQUENCE.remove(id);
        CALMS.remove(id);
        TRIALS.remove(id);
        OFFERS.remove(id);
        RITUALS.remove(id);
        RITUALS.values().removeIf(ritual -> ritual.target().equals(id));
        KaiLinks.forgetPlayer(id);
    }

    /** Clears every transient of the last server run. */
    public static void forgetRun() {
        // Every transient map is emptied so nothing carries over from one server run to the next.
        LAST_SEQUENCE.clear();
        CALMS.clear();
        TRIALS.clear();
        OFFERS.clear();
        RITUALS.clear();
        KaiLinks.forgetRun();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetRun();
    }

    // ── Outbound state ────────────────────────────────────────────────────────

    private static KaiStateS2CPacket.DutyView dutyView(ServerPlayer player, String id, int cost, int minimumRank,
            Component extra) {
        // The duty's own reason comes first and the extra reason second. The scaled price is shown
        // even when the duty is refused.
        Component why = duty(player, minimumRank, cost);
        if (why == null) why = extra;
        return new KaiStateS2CPacket.DutyView(id, price(player, cost), why == null, why);
    }

    public static KaiStateS2CPacket view(ServerPlayer player, boolean open, Component message) {
        MinecraftServer server = player.f_8924_;
        // The six rank views carry their objectives and unlocks for every rank, not just the next
        // one.
        int rank = KaiProfile.rank(player);
        int universe = KaiProfile.universe(player);

        List<KaiStateS2CPacket.RankView> ranks = new ArrayList<>();
        for (int r = 1; r <= 6; r++) {
            List<KaiStateS2CPacket.Obj> objectives = new ArrayList<>();
            for (Objective objective : objectives(player, r)) {
                objectives.add(new KaiStateS2CPacket.Obj(objective.text(), objective.met(), objective.progress()));
            }
            // With rank 3, ranks 1 to 3 read 2 (reached), rank 4 reads 1 (next) and ranks 5 and 6
            // read 0.
            int status = r <= rank ? 2 : (r == rank + 1 ? 1 : 0);
            ranks.add(new KaiStateS2CPacket.RankView(r, status, objectives, unlocks(r)));
        }

        // The rebuild entry shows the base price only; each world's real price comes with its
        // WorldView. Gathering shows no cost and needs the path, a garden in reach and at least
        // one bean.
        boolean atSeat = KaiKeepers.seatUniverse(player) != 0;
        Component notNear = atSeat ? null : line("refuse.not_at_seat");
        List<KaiStateS2CPacket.DutyView> duties = new ArrayList<>();
        Component noLife = lifeMayGrow(player) ? null : line("refuse.no_life_here");
        duties.add(dutyView(player, "sow", COST_SOW, 1, noLife));
        duties.add(dutyView(player, "restock", COST_RESTOCK, 2, noLife));
        duties.add(dutyView(player, "regrow", COST_REGROW, 3, noLife));
        Component gather = rank <= 0 ? line("refuse.not_on_path") : gardenRefusal(player);
        if (gather == null && beansWaiting(player) <= 0) gather = line("refuse.no_beans");
        duties.add(new KaiStateS2CPacket.DutyView("gather", 0, gather == null, gather));
        duties.add(dutyView(player, "watch", 0, 2, notNear));
        duties.add(dutyView(player, "guide", COST_GUIDE, 4, null));
        duties.add(dutyView(player, "rebuild", COST_REBUILD_BASE, 4, null));
        duties.add(dutyView(player, "appeal", COST_APPEAL, 4, null));

        // The array carries no labels, so a count's position in it is what identifies it in the
        // packet.
        int[] deeds = {
                KaiProfile.count(player, "sow"), KaiProfile.count(player, "restock"),
                KaiProfile.count(player, "regrow"), KaiProfile.count(player, "watch"),
                KaiProfile.count(player, "guide"), KaiProfile.count(player, "rebuild"),
                KaiProfile.count(player, "appeal") };

        KaiSeats seats = KaiSeats.get(server);
        KaiSeats.Seat seat = universe == 0 ? null : seats.seat(universe);
        List<KaiStateS2CPacket.WorldView> worlds = new ArrayList<>();
        List<KaiStateS2CPacket.FighterView> fighters = new ArrayList<>();
        // The world and fighter lists are built only for a sworn player with a universe, and for
        // rank 1 only when the screen opens, which keeps frequent status refreshes light.
        if (universe != 0 && rank > 0 && (open || rank >= 2)) {
            worlds = worldsOf(player, universe, seats);
            fighters = fightersOf(player, universe, seat);
        }

        Offer offer = offerOf(player);
        Ritual ritual = RITUALS.get(player.m_20148_());
        // The guiding state reads 2 for a running ritual, 1 for a live offer and 0 for neither.
        // Remaining time is in seconds rounded up, from ticks for a ritual and from milliseconds
        // for an offer.
        int guideState = ritual != null ? 2 : (offer != null ? 1 : 0);
        String guideName = "";
        int guideLeft = 0;
        if (ritual != null) {
            ServerPlayer target = server.m_6846_().m_11259_(ritual.target());
            guideName = target == null ? "" : nameOf(target);
            guideLeft = (int) Math.max(0L, (RITUAL_TICKS - (server.m_129921_() - ritual.since()) + 19) / 20);
        } else if (offer != null) {
            // Offers are keyed by target, so the target of this Kai's offer is found by an
            // identity scan over the entries.
            for (Map.Entry<UUID, Offer> entry : OFFERS.entrySet()) {
                if (entry.getValue() == offer) {
                    ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
                    guideName = target == null ? "" : nameOf(target);
                    guideLeft = (int) Math.max(0L, (offer.until() - System.currentTimeMillis() + 999) / 1000);
                }
            }
        }

        Trial trial = TRIALS.get(player.m_20148_());
        return new KaiStateS2CPacket(rank, universe, Math.round(energy(player)), capOf(player),
                bond(player), atSeat, ranks, duties, deeds, beansWaiting(player), KaiProfile.gardenSet(player),
                seat == null ? "" : seat.name(), seat != null && seat.holder().equals(player.m_20148_()),
                KaiProfile.calmDone(player), calmLeft(player), KaiProfile.trialWon(player), trial != null,
                KaiAttire.unlocked(player), KaiAttire.worn(player), KaiAttire.colour(player),
                worlds, fighters, guideState, guideName, guideLeft, open, message);
    }

    /**
     * At most forty worlds are sent, and sanctuary bodies are left out. World status codes: 0
     * plain, 1 destroyed, 2 being rebuilt, 3 spared, 4 appealed, 5 protected.
     */
    private static List<KaiStateS2CPacket.WorldView> worldsOf(ServerPlayer player, int universe, KaiSeats seats) {
        MinecraftServer server = player.f_8924_;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        long now = System.currentTimeMillis();
        long game = gameTime(server);
        List<KaiStateS2CPacket.WorldView> out = new ArrayList<>();
        // At most forty worlds, sanctuaries left out, to keep the packet bounded.
        for (Multiverse.Planet planet : Multiverse.get(server).known(universe)) {
            if (out.size() >= 40 || Sanctuaries.isSanctuaryBody(planet.id())) continue;
            int status = 0;
            int percent = 0;
            int hours = 0;
            KaiSeats.Rebuild rebuild = seats.rebuild(planet.id());
            KaiSeats.Spare spare = seats.spare(planet.id());
            if (saved.isPlanetDestroyed(planet.id())) {
                status = rebuild == null ? 1 : 2;
                if (rebuild != null) {
                    long span = Math.max(1, rebuild.done() - rebuild.began());
                    // Say a rebuild began at tick 1,000 and ends at 34,600; at tick 17,800 it
                    // shows 16,800 × 100 / 33,600 = 50. The display stops at 99 until tickRebuilds
                    // finishes it, and the span is at least 1 so it can never divide by zero.
                    percent = (int) Math.max(0, Math.min(99, (game - rebuild.began()) * 100 / span));
                }
            } else if (spare != null && spare.until() > now) {
                status = 3;
                // Mercy hours are rounded up and shown as at least 1, so a mercy in its last
                // minutes still reads one hour.
                hours = (int) Math.max(1, (spare.until() - now + HOUR_MS - 1) / HOUR_MS);
            } else if (seats.appeal(planet.id()) != null) {
                status = 4;
            } else if (CanonicalSolarSystem.isProtectedWorld(planet.id())) {
                status = 5;
            }
            String shown = worldName(server, planet);
            int base = rebuildCost(planet);
            long minutes = rebuildTicks(planet) / 1_200L;
            if (KaiMentors.has(player, KaiMentors.Perk.QUICK_REBUILD)) minutes = minutes * 4 / 5;
            // Names longer than sixty characters are cut, and the world line also carries the tier
            // cost, the scaled price and the minutes after QUICK_REBUILD.
            out.add(new KaiStateS2CPacket.WorldView(planet.id(), shown.length() > 60 ? shown.substring(0, 60) : shown,
                    status, percent, hours, price(player, base), base, (int) minutes,
                    seats.sentence(planet.id()) != null));
        }
        return out;
    }

    private static List<KaiStateS2CPacket.FighterView> fightersOf(ServerPlayer viewer, int universe,
            KaiSeats.Seat seat) {
        // Counts players in this universe other than the viewer, skipping those for which m_5833_
        // is true. Battle power is read once each, because the comparator would otherwise
        // recompute it on every comparison. Only the twelve strongest are sent.
        MinecraftServer server = viewer.f_8924_;
        UUID god = null;
        try {
            god = destroyerOf(server, universe);
        } catch (RuntimeException notReady) {
            // No record yet; there is no one to carry the title.
        }
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (other != viewer && !other.m_5833_() && MultiverseService.here(other) == universe) here.add(other);
        }
        // Battle power is read once per player, then used for sorting and display.
        Map<UUID, Long> power = new HashMap<>();
        for (ServerPlayer other : here) power.put(other.m_20148_(), BattlePowerApply.trueValue(other));
        here.sort(Comparator.comparingLong((ServerPlayer p) -> power.getOrDefault(p.m_20148_(), 0L)).reversed());
        List<KaiStateS2CPacket.FighterView> out = new ArrayList<>();
        for (ServerPlayer other : here) {
            if (out.size() >= 12) break; // the strongest twelve
            // The role reads 1 for the universe's destroyer and 2 for the seat holder. The last
            // field is m_21223_ over m_21233_, capped at 1, and 1 when the divisor is not
            // positive.
            int role = other.m_20148_().equals(god) ? 1 : (seat != null && other.m_20148_().equals(seat.holder()) ? 2 : 0);
            boolean guidable = other.m_9236_() == viewer.m_9236_()
                    && other.m_20280_(viewer) <= OFFER_RANGE * OFFER_RANGE && mayBeGuided(other);
            boolean near = other.m_9236_() == viewer.m_9236_() && other.m_20280_(viewer) <= OFFER_RANGE * OFFER_RANGE;
            out.add(new KaiStateS2CPacket.FighterView(other.m_19879_(), nameOf(other), role, guidable,
                    power.getOrDefault(other.m_20148_(), 0L), near,
                    other.m_21233_() <= 0 ? 1F : Math.min(1F, other.m_21223_() / other.m_21233_())));
        }
        return out;
    }

    /** Sends the surface a view of the present moment — call it after every change. */
    public static void sendState(ServerPlayer player, boolean open, Component message) {
        // Does nothing while f_8906_ is null. KaiDuties.settle runs first so the view reflects
        // settled duties. Two packets follow: the view, then KaiDeep's records.
        if (!live() || player.f_8906_ == null) return;
        KaiDuties.settle(player);
        UltraNetwork.toPlayer(player, view(player, open, message));
        // The deeper records follow in their own packet.
        UltraNetwork.toPlayer(player, KaiDeep.build(player));
    }

    /** Sends a refusal with the current state; nothing when there is none. */
    static void answer(ServerPlayer player, Component refusal) {
        // The overload with a single component only sends when there is a refusal, and keeps the
        // screen closed.
        if (refusal != null) sendState(player, false, refusal);
    }

    /** One line about where you stand, for the command and anything else that wants the truth. */
    public static Component status(ServerPlayer player) {
        // Used by commands; it reads energy the same way the screen does, rounded to a whole
        // number.
        if (!live()) return line("refuse.addon");
        int rank = KaiProfile.rank(player);
        if (rank <= 0) return line("status.none");
        int universe = KaiProfile.universe(player);
        return line("status.rank", KaiRank.of(rank).title(), Domains.name(universe),
                Math.round(energy(player)), capOf(player));
    }

    // ── Appointment (the operator's hand) ────────────────────────────────────

    /** Sets a player's rank and universe directly; rank 5 needs the seat to be free. */
    public static boolean assign(ServerPlayer player, int universe, int rank) {
        // Fails on an invalid universe or a rank outside 0 to 6. Rank 5 must take the seat first,
        // and on failure nothing changes. Any other rank vacates a seat held anywhere. Rank 0
        // erases the profile. Otherwise the calm, trial and lesson marks for the ranks passed are
        // set, as if earned, and energy is filled.
        if (!Multiverse.valid(universe) || rank < 0 || rank > 6) return false;
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        int before = KaiProfile.rank(player);
        if (rank == 5) {
            if (!seats.take(universe, player.m_20148_(), nameOf(player), System.currentTimeMillis())) return false;
            KaiProfile.setSeat(player, System.currentTimeMillis(), KaiProfile.deeds(player));
        } else {
            int held = seats.heldBy(player.m_20148_());
            if (held != 0) seats.vacate(held, player.m_20148_());
            KaiProfile.clearSeat(player);
        }
        if (rank == 0) {
            KaiProfile.erase(player);
        } else {
            KaiProfile.setRank(player, rank);
            KaiProfile.setUniverse(player, universe);
            if (KaiProfile.began(player) == 0L) KaiProfile.setBegan(player, System.currentTimeMillis());
            // Appointed rank behaves like earned rank: the trials on the way are marked done.
            if (rank >= 2) KaiProfile.setCalmDone(player, true);
            if (rank >= 5) KaiProfile.setTrialWon(player, true);
            if (rank >= 4) KaiProfile.putInt(player, "l2", 2);
            if (rank >= 5) KaiProfile.putInt(player, "l3", 2);
            fill(player);
        }
        KaiAttire.sync(player);
        sendState(player, false, null);
        if (before != rank) {
            MinecraftForge.EVENT_BUS.post(new KaiRankChangedEvent(player, before, rank, universe));
        }
        return true;
    }

    /** Refills a Kai's energy to the cap. */
    public static void refill(ServerPlayer player) {
        // Only for players on the path, followed by a fresh state.
        if (KaiProfile.rank(player) <= 0) return;
        fill(player);
        sendState(player, false, null);
    }

    /** Forget the session-only transients for a player (logout, or the service's own cleanup). */
    public static void clearTransient(UUID player) {
        // Unlike onLogout, it leaves rituals in which this player is the target untouched.
        LAST_SEQUENCE.remove(player);
        CALMS.remove(player);
        TRIALS.remove(player);
        OFFERS.remove(player);
        RITUALS.remove(player);
        KaiLinks.forgetPlayer(player);
    }

    // ── Shapes ─────────────────────────────────────────────────────────────────

    /** The requests a surface may make — every one re-validated server-side before anything acts. */
    public enum Action {
        /**
         * Action.of maps a number to a constant by its position, so the declaration order is what
         * the numbers mean; reordering or inserting changes which action a number selects.
         */
        OPEN,
        SWEAR,
        ADVANCE,
        CALM,
        TRIAL,
        SOW,
        RESTOCK,
        REGROW,
        GATHER,
        WATCH,
        GUIDE,
        CANCEL_GUIDE,
        REBUILD,
        APPEAL,
        STEP_DOWN,
        PASS_ON,
        TOGGLE_COAT,
        HUE_PREVIOUS,
        HUE_NEXT,
        STATUS;

        public static Action of(int ordinal) {
            Action[] all = values();
            // of(0) is OPEN and of(19) is STATUS; anything outside that range gives null, which
            // handle ignores.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }
    }

    /** One objective in words, met or not (progress shown only where it is a count). */
    public record Objective(Component text, boolean met, String progress) {
    }

    /**
     * since is the server tick from m_129921_ when the calm began. The position and dimension are
     * what tickCalms measures drift against.
     */
    private record Calm(long since, double x, double y, double z, DimensionKey level) {
    }

    /**
     * wonBefore is the journal's won-spar total when the trial began. sparred turns true once a
     * running spar has been seen, which lets tickTrials tell "ended" from "never began".
     */
    private record Trial(int universe, long wonBefore, long since, boolean sparred) {
    }

    /**
     * until is a wall-clock deadline in milliseconds. kai identifies the offering player, since
     * the map key is the target.
     */
    private record Offer(UUID kai, String kaiName, long until) {
    }

    /**
     * since is the server tick the ritual began on, which aligns its once-a-second checks. rank is
     * the Kai's rank at acceptance and sets the potential given.
     */
    private record Ritual(UUID kai, UUID target, long since, int rank) {
    }

    /**
     * Compared by its string against the player's current dimension location string.
     */
    private record DimensionKey(String name) {
    }
}
