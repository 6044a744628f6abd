/*
 * Runs each Universe's weekly banquet and the favour economy built on it. A menu is derived from
 * the Universe id and the week number, and serve() takes one carried portion of each menu dish.
 * Each portion is counted in the ledger's "table" section and pays favour up to a weekly cap.
 * Favour lives in the ledger's "favour" section per player, tied to one Universe at a time, and
 * buy() spends it on boons. Every write to the ledger is followed by touch(); served() and
 * pleased() also go through week() and can replace a stale week record.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.CysaTor;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The table of fine food and the favour economy.
 *
 * <h3>The table of fine food.</h3>
 * Each Universe keeps a banquet weekly: a small menu re-rolled each calendar week
 * from a fixed pool, filtered to items that really exist. Once at least
 * {@code DestroyerOptions.dishesNeeded()} portions of each dish have been served,
 * the Universe is "pleased".
 *
 * <h3>Favour.</h3>
 * Favour stands 0..100 per player and Universe. The player spends their own favour
 * on boons:
 *
 * <ul>
 *   <li>{@code 40} — intercede against a live decree of their Universe: ends it.</li>
 *   <li>{@code 25} — a lesson with the angel (+10 training points; Candidate or
 *       Apprentice).</li>
 *   <li>{@code 35} — satisfy the true demand (Demands) for their current Universe;
 *       Candidates only, refused if there is none or it is already met.</li>
 *   <li>{@code 15} — the broth of hate (fills destruction energy to the cap;
 *       Apprentice or Destroyer).</li>
 * </ul>
 */
public final class DestroyerTable {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DestroyerTable() {
    }

    /**
     * Every message key is prefixed with destroyer.cysator.table., so callers pass only the
     * suffix, such as refuse.off.
     */
    private static Component line(String key, Object... args) {
        return Component.m_237110_("destroyer.cysator.table." + key, args);
    }

    // --- Boon costs ---------------------------------------------------------------

    public static final int INTERCEDE = 0;
    public static final int LESSON = 1;
    public static final int DEMAND = 2;
    /**
     * Ids index COSTS, so BROTH costs 15; buy sends any validated id not matched earlier, which
     * can only be BROTH, to its default branch.
     */
    public static final int BROTH = 3;

    /** Favour costs, indexed by boon id. */
    public static final int[] COSTS = {40, 25, 35, 15};

    /** The 0..100 favour range. */
    public static final int FAVOUR_CAP = 100;

    // --- The weekly banquet ----------------------------------------------------------

    /** One week in milliseconds. */
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * The fixed banquet pool. Every entry is verified against the item registry
     * at draw time — an id that does not exist is never offered.
     */
    private static final String[] DISHES = {
            "minecraft:cake", "minecraft:pumpkin_pie", "minecraft:cooked_beef",
            "minecraft:cooked_porkchop", "minecraft:golden_apple", "minecraft:honey_bottle",
            "minecraft:cookie", "minecraft:bread", "minecraft:baked_potato",
            "minecraft:cooked_salmon", "minecraft:mushroom_stew", "minecraft:rabbit_stew",
            "minecraft:beetroot_soup", "minecraft:cooked_chicken", "minecraft:golden_carrot",
            "minecraft:cooked_mutton", "minecraft:melon_slice", "minecraft:sweet_berries",
    };

    /**
     * Integer division counts whole seven-day spans since the Unix epoch, so boundaries fall at
     * the same UTC instant for all players, not on a local calendar week. For example, nowMs =
     * 1,300,000,000 divided by 604,800,000 gives week 2.
     */
    public static int week(long nowMs) {
        return (int) (nowMs / WEEK_MS);
    }

    /**
     * The existing dishes on this week's menu for one Universe — a pure function of
     * (Universe, week). Seeded per-(Universe, week), filtered to registry-real items.
     */
    public static List<String> menu(int universeId, long nowMs) {
        // Mixes the Universe id and week number into one seed, so every call in the same week for
        // the same Universe draws the same menu.
        Random rnd = new Random(universeId * 1_000_003L + (long) week(nowMs) * 7919L + 13L);
        // Works on a mutable copy so picks can be removed without touching DISHES.
        List<String> pool = new ArrayList<>(List.of(DISHES));
        List<String> menu = new ArrayList<>();
        // Draws without replacement until three dishes are kept or the pool runs out. An id
        // missing from the registry is discarded but still consumes a draw, so a menu can be
        // shorter than three, or even empty.
        while (menu.size() < 3 && !pool.isEmpty()) {
            String pick = pool.remove(rnd.nextInt(pool.size()));
            ResourceLocation id = ResourceLocation.m_135820_(pick);
            if (id != null && ForgeRegistries.ITEMS.containsKey(id)) {
                menu.add(pick);
            }
        }
        return menu;
    }

    /**
     * Returns the Universe's record for the current week inside the ledger's "table" section. A
     * record whose stored "week" is not the current week, or one that is absent, is replaced by a
     * fresh record holding only the new week, which resets all served counts. touch() runs only
     * when a record is replaced.
     */
    private static CompoundTag week(DestroyerLedger ledger, int universeId, long nowMs) {
        CompoundTag table = ledger.section("table");
        String key = String.valueOf(universeId);
        CompoundTag t = table.m_128469_(key);
        if (t.m_128451_("week") != week(nowMs) || !table.m_128441_(key)) {
            t = new CompoundTag();
            t.m_128405_("week", week(nowMs));
            table.m_128365_(key, t);
            ledger.touch();
        }
        return t;
    }

    /** How many portions of a dish this Universe has been served this week. */
    public static int served(MinecraftServer server, int universeId, String dish) {
        // Uses the wall clock, so the count is always for the week in progress.
        CompoundTag t = week(DestroyerLedger.get(server), universeId, System.currentTimeMillis());
        return t.m_128469_("got").m_128451_(dish);
    }

    /** {@code true} when every dish of this week's menu has been served enough. */
    public static boolean pleased(MinecraftServer server, int universeId) {
        // With the table disabled or no server, a Universe is never pleased.
        if (!DestroyerOptions.table() || server == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // An empty menu leaves the loop unentered, so the method returns true.
        for (String dish : menu(universeId, now)) {
            if (served(server, universeId, dish) < DestroyerOptions.dishesNeeded()) {
                return false;
            }
        }
        return true;
    }

    // --- Favour ----------------------------------------------------------------------

    public static int favour(MinecraftServer server, UUID id, int universeId) {
        // Favour is read as 0 when the player has no record or the record belongs to another
        // Universe. A stored value is clamped into 0..100 on read.
        CompoundTag f = DestroyerLedger.get(server).peek("favour", id);
        return f == null || f.m_128451_("u") != universeId ? 0 : Math.max(0, Math.min(FAVOUR_CAP, f.m_128451_("v")));
    }

    /** Remaining weekly favour room from banquet food for this Universe. */
    public static int weeklyRoom(MinecraftServer server, UUID id, int universeId) {
        CompoundTag f = DestroyerLedger.get(server).peek("favour", id);
        int week = week(System.currentTimeMillis());
        // Food favour counts against the cap only if it was gained this week in this Universe.
        // With a weekly cap of 30 and 25 already gained, the room is 5.
        int gained = f == null || f.m_128451_("week") != week || f.m_128451_("u") != universeId
                ? 0 : f.m_128451_("gained");
        return Math.max(0, DestroyerOptions.favourWeeklyCap() - gained);
    }

    /** Add (or subtract) favour; returns the new value. */
    public static int addFavour(MinecraftServer server, UUID id, int universeId, int delta,
            boolean banquetFood) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        CompoundTag f = ledger.of("favour", id);
        int week = week(System.currentTimeMillis());
        // Switching Universe clears both the balance and the weekly gain, so favour never carries
        // across Universes.
        if (f.m_128451_("u") != universeId) {            // favour starts over in another Universe
            f.m_128405_("u", universeId);
            f.m_128405_("v", 0);
            f.m_128405_("gained", 0);
        }
        // A new week clears only the weekly gain; the balance "v" is kept.
        if (f.m_128451_("week") != week) {
            f.m_128405_("week", week);
            f.m_128405_("gained", 0);
        }
        // Clamps after adding, so 95 + 10 stores 100 and 10 - 40 stores 0.
        int now = Math.max(0, Math.min(FAVOUR_CAP, f.m_128451_("v") + delta));
        f.m_128405_("v", now);
        // Only positive banquet gains use up weekly room, so spending in buy, which passes false,
        // never gives room back.
        if (banquetFood && delta > 0) {
            f.m_128405_("gained", f.m_128451_("gained") + delta);
        }
        ledger.touch();
        return now;
    }

    // --- Serving the table -------------------------------------------------------------

    /** Standing "on Beerus's planet" is enough to dine with him (Universe 7 site is the planet). */
    public static boolean atTable(ServerPlayer player, int universeId) {
        // Universe 7 is checked by BeerusPlanet.isOn; every other Universe compares the player's
        // Sanctuaries site with the id.
        if (universeId == 7) {
            return BeerusPlanet.isOn(player);
        }
        return Sanctuaries.siteOf(player) == universeId;
    }

    /**
     * Sums the counts of every matching stack in that inventory list.
     */
    private static int carried(ServerPlayer player, Item item) {
        int n = 0;
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (s.m_150930_(item)) {
                n += s.m_41613_();
            }
        }
        return n;
    }

    /**
     * Reduces matching stacks in list order until count is removed. The two calls after the loop
     * run once per take, even if nothing matched.
     */
    private static void take(ServerPlayer player, Item item, int count) {
        int left = count;
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (left <= 0) {
                break;
            }
            if (s.m_150930_(item)) {
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    /** Take exactly {@code count} of the dish if (and only if) that many are carried. */
    static boolean takeAll(ServerPlayer player, String dishId, int count) {
        ResourceLocation id = ResourceLocation.m_135820_(dishId);
        // The item resolves only if the registry holds the id; otherwise it is null and nothing is
        // taken.
        Item item = id != null && ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        // Checking the full count first makes the take all-or-nothing; a partial amount is never
        // removed.
        if (item != null && carried(player, item) >= count) {
            take(player, item, count);
            return true;
        }
        return false;
    }

    /** How many of this dish a player carries. */
    public static int carried(ServerPlayer player, String dishId) {
        ResourceLocation id = ResourceLocation.m_135820_(dishId);
        Item item = id != null && ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        // An unknown or unregistered id counts as 0 carried.
        return item == null ? 0 : carried(player, item);
    }

    /**
     * Lay the held dishes on the weekly menu at the table — requires a live Destroyer
     * path in a Universe and actually standing at its table. Every held dish on the
     * menu is counted as ONE portion.
     */
    public static Component serve(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        if (!DestroyerOptions.table()) {
            return line("refuse.off");
        }
        int universeId = DestroyerDomains.universeOf(player);
        // A Universe id of 0 or a rank of NONE refuses before any inventory or ledger access.
        if (universeId == 0 || DestroyerDomains.rank(player) == DestroyerRank.NONE) {
            return line("refuse.path");
        }
        Domains.Domain domain = Domains.of(universeId);
        if (!atTable(player, universeId)) {
            return line("refuse.far", domain.god().display(), Domains.name(universeId));
        }
        long now = System.currentTimeMillis();
        List<String> menu = menu(universeId, now);
        DestroyerLedger ledger = DestroyerLedger.get(server);
        // The week record is fetched, and reset if stale, before counting, so portions never land
        // in last week's counts.
        CompoundTag t = week(ledger, universeId, now);
        CompoundTag got = t.m_128469_("got");
        int served = 0;
        int gainedFavour = 0;
        // Captured before any portion is added, so the notice below fires only when this serving
        // makes the Universe pleased.
        boolean wasPleased = pleased(server, universeId);
        for (String dish : menu) {
            // One portion of each menu dish per serving.
            if (carried(player, dish) >= 1 && takeAll(player, dish, 1)) {
                got.m_128405_(dish, got.m_128451_(dish) + 1);
                served++;
                // Banquet favour is capped weekly; a dish past the cap still counts
                // toward the menu.
                int favourWanted = weeklyRoom(server, player.m_20148_(), universeId);
                int favourGranted = Math.min(favourWanted, DestroyerOptions.favourPerDish());
                if (favourGranted > 0) {
                    addFavour(server, player.m_20148_(), universeId, favourGranted, true);
                    gainedFavour += favourGranted;
                }
            }
        }
        // Writes the "got" counts back under the week record before touch() marks the ledger
        // changed.
        t.m_128365_("got", got);
        ledger.touch();
        // Holding no menu dish returns refuse.nothing; no log line or notice is produced.
        if (served == 0) {
            return line("refuse.nothing", domain.god().display());
        }
        CysaTor.LOGGER.info("[Destroyer] {} served {} dish(es) to {} (Universe {}), favour +{}.",
                player.m_36316_().getName(), served, domain.god().name(), universeId,
                gainedFavour);
        boolean nowPleased = pleased(server, universeId);
        // Every player in DestroyerDecrees.people for this Universe gets the notice, not only the
        // server.
        if (nowPleased && !wasPleased) {
            for (ServerPlayer onlooker : DestroyerDecrees.people(server, universeId)) {
                UltraNoticeS2CPacket.send(onlooker, "destroyer_table_" + universeId, 0x4CDB8D, 0,
                        Component.m_237115_("notice.cysator.destroyer.pleased.head"),
                        Component.m_237110_("notice.cysator.destroyer.pleased.line", domain.god().display()));
            }
        }
        // The reply is served_capped only when the weekly cap withheld all favour from every
        // portion served.
        return gainedFavour > 0
                ? line("served", served, gainedFavour, domain.god().display())
                : line("served_capped", served, domain.god().display());
    }

    // --- Spending favour -------------------------------------------------------------

    /**
     * Spend favour on a boon. {@code arg} is the decree id for the intercede boon.
     * The cost is charged only once the boon has been granted.
     */
    public static Component buy(ServerPlayer player, int boon, long arg) {
        MinecraftServer server = player.f_8924_;
        // An out-of-range boon id gets the same reply as a disabled table.
        if (!DestroyerOptions.table() || boon < 0 || boon >= COSTS.length) {
            return line("refuse.off");
        }
        int universeId = DestroyerDomains.universeOf(player);
        DestroyerRank rank = DestroyerDomains.rank(player);
        if (universeId == 0 || rank == DestroyerRank.NONE) {
            return line("refuse.path");
        }
        Domains.Domain domain = Domains.of(universeId);
        int cost = COSTS[boon];
        int favour = favour(server, player.m_20148_(), universeId);
        // Checked before the switch, so a player short of favour hears the cost and balance,
        // whatever the boon's other conditions.
        if (favour < cost) {
            return line("refuse.favour", cost, favour, domain.god().display());
        }
        Component result;
        switch (boon) {
            case INTERCEDE -> {
                DestroyerLedger.Decree dec = DestroyerLedger.get(server).liveDecree(arg);
                // The decree must still be live and belong to the player's own Universe.
                if (dec == null || dec.universe() != universeId) {
                    return line("refuse.no_sentence");
                }
                // A player cannot intercede against a decree that they issued.
                if (player.m_20148_().equals(dec.byId())) {
                    return line("refuse.own_sentence");
                }
                // Only decrees in state 0 or 1 can be ended; any other state returns
                // refuse.no_sentence.
                if (dec.state() != 0 && dec.state() != 1) {
                    return line("refuse.no_sentence");
                }
                DestroyerDecrees.end(server, dec, "intercession", player.m_36316_().getName());
                result = line("done.intercede", dec.world(), domain.god().display());
            }
            case LESSON -> {
                if (rank != DestroyerRank.CANDIDATE && rank != DestroyerRank.APPRENTICE) {
                    return line("refuse.lesson_rank");
                }
                DestroyerProgressData progress = DestroyerProgressData.get(player);
                // Progress marked futureSchema is neither changed nor saved; the player gets the
                // refuse.off reply.
                if (progress.futureSchema()) {
                    return line("refuse.off");
                }
                // A lesson is refused at 100 training points or more. Below that it adds 10 and
                // passes the existing last training time to train().
                if (progress.trainingPoints() >= 100) {
                    return line("refuse.lesson_full");
                }
                DestroyerProgressData.save(player,
                        progress.train(progress.lastTrainingGameTime(), 10));
                DestroyerRoleService.sync(player, -1, false, "");
                result = line("done.lesson", domain.angel().display());
            }
            case DEMAND -> {
                Demands.Demand demand = Demands.of(universeId);
                // Demands are for Candidates only, and are refused when the Universe has no demand
                // or it is already met.
                if (rank != DestroyerRank.CANDIDATE || demand == null || Demands.met(player, universeId)) {
                    return line("refuse.demand_none");
                }
                Demands.setMet(player, universeId, true);
                result = line("done.demand", domain.god().display(), demand.name());
            }
            default -> {
                if (rank != DestroyerRank.APPRENTICE && rank != DestroyerRank.DESTROYER) {
                    return line("refuse.broth_rank");
                }
                DestroyerProgressData progress = DestroyerProgressData.get(player);
                if (progress.futureSchema()) {
                    return line("refuse.off");
                }
                // The broth sets destruction energy straight to the rank's cap and is refused when
                // energy is already there.
                int cap = DestroyerRoleService.energyCap(rank);
                if (progress.destructionEnergy() >= cap) {
                    return line("refuse.broth_full");
                }
                DestroyerProgressData.save(player, progress.energy(cap, cap, player.m_284548_().m_46467_()));
                DestroyerRoleService.sync(player, -1, false, "");
                result = line("done.broth", domain.god().display());
            }
        }
        // Every refusal returns before this line, so favour is charged only for a boon that was
        // granted. The charge passes false, so weekly food room is not touched.
        addFavour(server, player.m_20148_(), universeId, -cost, false);
        CysaTor.LOGGER.info("[Destroyer] {} spent {} favour on boon {} (Universe {}).",
                player.m_36316_().getName(), cost, boon, universeId);
        return result;
    }
}
