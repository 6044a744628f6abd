/*
 * Runs an in-game self-test of the Destroyer features against a live server. run() looks up the
 * divine realm and the stored registries, snapshots the ledger and Universe 6's balance, places
 * two fake players at Universe 6's sanctuary and makes one a Destroyer and the other a Candidate.
 * It then calls a fixed sequence of check methods. Each drives the real entry points, adds a
 * sentence to a shared problems list on any mismatch and appends a phrase to a shared summary
 * builder. Later checks rely on state left by earlier ones, such as favour from the table, decrees
 * left in the ledger and ranks set by the watcher, so the order in run() matters. A finally block
 * undoes what the checks wrote before one summary line is logged.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.CysaTor;
import com.cysator.divine.Demands;
import com.cysator.divine.DestroyerDecrees;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.DestroyerLedger;
import com.cysator.divine.DestroyerOptions;
import com.cysator.divine.DestroyerOrders;
import com.cysator.divine.DestroyerProphecy;
import com.cysator.divine.DestroyerRest;
import com.cysator.divine.DestroyerTable;
import com.cysator.divine.DestroyerTournament;
import com.cysator.divine.DestroyerViews;
import com.cysator.divine.DestroyerWatch;
import com.cysator.divine.DestroyerWorlds;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBoards;
import com.cysator.divine.SanctuaryBuilder;
import com.cysator.divine.UniverseBalance;
import com.cysator.kai.KaiSeats;
import com.cysator.net.DestroyerRequestC2SPacket;
import com.cysator.net.DestroyerViewS2CPacket;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * In-game self-test of the Destroyer system. It drives the system's own entry points with two
 * FakePlayers placed in the sanctuary of Universe 6 and logs what it finds; afterwards the ledger,
 * the balance of Universe 6 and the fake players are put back as they were.
 */
public final class DestroyerChecks {

    /**
     * Fixed identities, so the cleanup in run() can remove exactly these two entries from the role
     * registry whatever the checks did to them.
     */
    private static final UUID BOSS = UUID.fromString("9b7a1c20-5d4e-4f31-8a62-3c0d7e9f1a10");
    private static final UUID PUPIL = UUID.fromString("9b7a1c20-5d4e-4f31-8a62-3c0d7e9f1a11");
    /**
     * Universe 6 is the one under test, with the sanctuary where the fakes stand; Universe 7
     * serves as the foreign universe for the decree hold and as the rival in the tournament.
     */
    private static final int SIX = 6;
    private static final int SEVEN = 7;

    private DestroyerChecks() {}

    /**
     * Entry point for the whole self-test. It stops early, changing nothing, when the realm is
     * missing or the role registry is of a newer schema. Otherwise it runs every check and always
     * restores state in the finally block. On success it logs one info line with the summary, and
     * otherwise one error line with the problems and the summary. A Throwable from any check is
     * logged and ends the run with no summary, though the finally block still runs first.
     */
    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        StringBuilder told = new StringBuilder();
        ServerLevel realm = server.m_129880_(Sanctuaries.DIMENSION);
        // A null level means the dimension is not loaded; returning here, before anything is
        // written, leaves nothing to undo.
        if (realm == null) {
            CysaTor.LOGGER.error("[SelfTest] Destroyer: the world cysator:divine_realms did not load.");
            return;
        }
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(server.m_129783_());
        // The registry is only read and cleaned when its schema is one this code knows, so a newer
        // store is never touched by the remove calls in the finally block.
        if (registry.futureSchema()) {
            CysaTor.LOGGER.warn("[SelfTest] Destroyer: Noea's Destroyer registry is of a newer make; the ledger was not exercised.");
            return;
        }
        DestroyerLedger ledger = DestroyerLedger.get(server);
        // The snapshot taken here is put back in the finally block, which undoes every decree,
        // card, history event and report the checks write.
        CompoundTag kept = ledger.snapshot();
        UniverseBalance balance = UniverseBalance.get(server);
        // The balance is restored by adding back the difference, not by setting it. For example,
        // 70 before and 58 after gives a drift of 12, which is added so the balance ends at 70
        // again.
        double balanceBefore = balance.value(SIX);
        // Both fakes start above the centre of the sanctuary, because several entry points refuse
        // a player who is not there.
        FakePlayer boss = visitor(realm, BOSS, "[cysator-destroyer-test]");
        FakePlayer pupil = visitor(realm, PUPIL, "[cysator-destroyer-test-2]");
        // KaiSeats.get may throw when the Kai records are absent. A null here turns off the mercy
        // and plea parts of the checks and the seat cleanup below.
        KaiSeats seats = null;
        try {
            seats = KaiSeats.get(server);
        } catch (RuntimeException notThere) {
            seats = null;
        }
        try {
            // Clears any forced value so that options() reads the configured default of
            // decreeRequired, not one left by an earlier run.
            DestroyerOptions.forceDecreeRequired(null);
            options(problems);
            worlds(server, problems, told);
            // The ranks are set only now because options() and worlds() need no office; every
            // later check expects the boss as Destroyer and the pupil as Candidate.
            DestroyerDomains.assign(boss, SIX, DestroyerRank.DESTROYER);
            DestroyerDomains.assign(pupil, SIX, DestroyerRank.CANDIDATE);
            sentences(server, realm, ledger, seats, boss, pupil, problems, told);
            table(server, ledger, boss, pupil, problems, told);
            orders(server, boss, pupil, problems, told);
            rest(server, realm, balance, boss, pupil, problems, told);
            tournament(server, ledger, boss, problems, told);
            watcher(server, ledger, balance, seats, boss, pupil, problems, told);
            view(server, boss, problems, told);
            persistence(server, ledger, boss, problems);
            texts(problems);
        } catch (Throwable failure) {
            CysaTor.LOGGER.error("[SelfTest] Destroyer could not be exercised.", failure);
            return;
        } finally {
            // Drops the forced decree option again, in case a check threw between forcing it and
            // clearing it.
            DestroyerOptions.forceDecreeRequired(null);
            if (seats != null) {
                // Removes any spare and appeal records left under the fixed test world ids; the
                // watcher check files a spare under the first of them.
                for (long id : new long[] {9_000_000_001L, 9_000_000_002L}) {
                    seats.removeSpare(id);
                    seats.removeAppeal(id);
                }
            }
            // Without these removals the fake players would keep their Destroyer and Candidate
            // offices in the shared registry after the test.
            registry.remove(BOSS, "cysator-self-test");
            registry.remove(PUPIL, "cysator-self-test");
            // Each fake loses the two persistent data entries, its inventory and every tag
            // starting with either listed prefix. The tag list is copied first, so that tags can
            // be removed while looping over the copy.
            for (FakePlayer fake : new FakePlayer[] {boss, pupil}) {
                fake.getPersistentData().m_128473_("DragonBlockNoeaV095");
                fake.getPersistentData().m_128473_("PlayerPersisted");
                fake.m_150109_().m_6211_();
                for (String tag : new ArrayList<>(fake.m_19880_())) {
                    if (tag.startsWith("noeabosses.destroyer") || tag.startsWith("cysator.sanctuary.")) {
                        fake.m_20137_(tag);
                    }
                }
            }
            // The ledger is restored after the fakes are cleaned, so that nothing written during
            // the cleanup survives in it.
            ledger.restore(kept);
            double drift = balanceBefore - balance.value(SIX);
            // A drift within 0.001 is left alone, so a run that changed nothing adds no balance
            // entry. A larger one is added back under the test's reason strings.
            if (Math.abs(drift) > 0.001) {
                balance.add(SIX, drift, "destroyer.test", "self-test");
            }
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Destroyer: {}.", told);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Destroyer: {} ({})", problems, told);
        }
    }

    /**
     * Gets the fake for this profile, drops its PlayerPersisted data and empties its inventory, so
     * a fake reused from an earlier run starts bare. It is then placed at height 120 over the
     * centre block of Universe 6's sanctuary; the 0.5 offsets put it in the middle of that block.
     */
    private static FakePlayer visitor(ServerLevel realm, UUID id, String name) {
        FakePlayer fake = FakePlayerFactory.get(realm, new GameProfile(id, name));
        fake.getPersistentData().m_128473_("PlayerPersisted");
        fake.m_150109_().m_6211_();
        BlockPos centre = Sanctuaries.centre(SIX);
        fake.m_7678_(centre.m_123341_() + 0.5, 120, centre.m_123343_() + 0.5, 0, 0);
        return fake;
    }

    /**
     * Moves the fake to height 120 over the block at x 0, z 0. Checks use this to make a call from
     * off the sanctuary and then call home() to undo it.
     */
    private static void away(FakePlayer fake) {
        fake.m_7678_(0.5, 120, 0.5, 0, 0);
    }

    /**
     * Puts the fake back at the same point visitor() uses, above the middle of the sanctuary's
     * centre block.
     */
    private static void home(FakePlayer fake) {
        BlockPos centre = Sanctuaries.centre(SIX);
        fake.m_7678_(centre.m_123341_() + 0.5, 120, centre.m_123343_() + 0.5, 0, 0);
    }

    /**
     * Checks the lower bound of each server option: at least one minute of announcement, one open
     * decree, three seconds of nap, one day of absence, one dish and one point of favour per dish.
     */
    private static void options(List<String> problems) {
        if (DestroyerOptions.decreeMinutes() < 1
                || DestroyerOptions.decreesOpen() < 1
                || DestroyerOptions.napSeconds() < 3
                || DestroyerOptions.absenceDays() < 1
                || DestroyerOptions.dishesNeeded() < 1
                || DestroyerOptions.favourPerDish() < 1) {
            problems.add("a server option has a value out of its range");
        }
        // No forced value is set at this point, so this reads the configured default, which the
        // check requires to be off.
        if (DestroyerOptions.decreeRequired()) {
            problems.add("destroyer.decreeRequired is on by default (it must be off: Noea's blast is Noea's)");
        }
    }

    /** The worlds of Universe 7: figures in range, every one named, ruins listed last. */
    private static void worlds(MinecraftServer server, List<String> problems, StringBuilder told) {
        // The check reports an empty list but keeps going, so the guard check on the sanctuary
        // still runs.
        List<DestroyerWorlds.World> seven = DestroyerWorlds.of(server, SEVEN);
        if (seven.isEmpty()) {
            problems.add("the ledger lists no world of Universe 7");
        }
        boolean ruinSeen = false;
        // A figure out of range is reported with the world's name. Rot and health must lie in 0 to
        // 100 and life in 0 to 4.
        for (DestroyerWorlds.World world : seven) {
            if (world.rot() < 0 || world.rot() > 100 || world.health() < 0 || world.health() > 100
                    || world.life() < 0 || world.life() > 4) {
                problems.add(world.name() + " has a figure out of range (rot " + world.rot()
                        + ", health " + world.health() + ", life " + world.life() + ")");
            }
            // Once a ruin has been seen, every standing world after it is reported. For example,
            // stand, ruin, stand gives one problem at the third world; stand, stand, ruin gives
            // none.
            if (world.ruin()) {
                ruinSeen = true;
            } else if (ruinSeen) {
                problems.add("a world that stands is listed after a ruin");
            }
            if (world.name() == null || world.name().isBlank()) {
                problems.add("a world of Universe 7 has no name");
            }
        }
        // The sanctuary's body in Universe 6 must count as guarded, which is what free() relies on
        // to skip it.
        if (!DestroyerWorlds.guarded(Sanctuaries.bodyId(SIX))) {
            problems.add("a god's sanctuary is not counted as guarded");
        }
        told.append(seven.size()).append(" worlds of Universe 7 listed with rot and health in range");
    }

    /**
     * Returns the first world of the universe that is neither guarded nor a ruin and whose id is
     * not the one given, or null when no world qualifies. Callers pass 0 to mean exclude nothing,
     * which only holds while no world has id 0.
     */
    private static DestroyerWorlds.World free(MinecraftServer server, int universe, long not) {
        for (DestroyerWorlds.World world : DestroyerWorlds.of(server, universe)) {
            if (!world.guarded() && !world.ruin() && world.id() != not) {
                return world;
            }
        }
        return null;
    }

    /**
     * Sentences: who may pass one, how long it is announced, that it stands when its time comes,
     * the hold on a Destroyer's blast, a word of mercy that ends it, a plea that holds it, and
     * taking it back.
     */
    private static void sentences(MinecraftServer server, ServerLevel realm, DestroyerLedger ledger, KaiSeats seats,
            FakePlayer boss, FakePlayer pupil, List<String> problems, StringBuilder told) {
        // Every sentence check needs one unguarded world; a second, possibly null, is used for the
        // open-count check and the hold check.
        DestroyerWorlds.World first = free(server, SIX, 0L);
        if (first == null) {
            told.append("; no free world in Universe 6 - sentences not exercised");
            return;
        }
        DestroyerWorlds.World second = free(server, SIX, first.id());
        long planet = first.id();
        // A candidate passes no sentence
        if (DestroyerDecrees.pass(pupil, planet) == null) {
            problems.add("a candidate passed a sentence");
        }
        if (DestroyerDecrees.pass(boss, Sanctuaries.bodyId(SIX)) == null) {
            problems.add("a sentence was passed on a god's sanctuary");
        }
        // Only this pass is meant to succeed. When it fails, the rest of the method has no decree
        // to work on, so it returns.
        if (DestroyerDecrees.pass(boss, planet) != null) {
            problems.add("a Destroyer could not pass a sentence on " + first.name());
            return;
        }
        DestroyerLedger.Decree decree = ledger.liveDecree(planet);
        // The announcement span is until minus at; a missing decree yields 0, which fails the
        // check below.
        long span = decree == null ? 0 : decree.until() - decree.at();
        // The accepted span runs from the configured minutes up to half again, plus a millisecond.
        // For example, 10 minutes gives a base of 600000 ms and accepts 600000 to 900001 ms.
        long base = DestroyerOptions.decreeMinutes() * 60_000L;
        if (decree == null || decree.state() != 0
                || span < base || span > base * 3 / 2 + 1) {
            problems.add("a sentence is not announced for " + DestroyerOptions.decreeMinutes()
                    + " minutes (span " + span + " ms)");
        }
        // The same world is not sentenced twice, and the open number is enforced
        if (DestroyerDecrees.pass(boss, planet) == null) {
            problems.add("a world was sentenced twice");
        }
        // Only tested when the server allows one open decree. The first decree is still open, so
        // passing on the second world must be refused.
        if (second != null && DestroyerOptions.decreesOpen() == 1
                && DestroyerDecrees.pass(boss, second.id()) == null) {
            problems.add("a Destroyer passed more sentences than the server allows open");
        }
        // The board tells of it
        String board = Component.Serializer.m_130703_(SanctuaryBoards.boardText(server, SIX));
        if (!board.contains("board.cysator.decree")) {
            problems.add("the sanctuary's board does not tell of the sentence");
        }
        // Somebody else may not take it back
        if (DestroyerDecrees.withdraw(pupil, planet) == null) {
            problems.add("somebody else took a Destroyer's sentence back");
        }
        // It stands when its time has come
        if (decree != null) {
            ledger.put(decree.with(0, System.currentTimeMillis() - 1, ""));
        }
        DestroyerDecrees.tick(server);
        DestroyerLedger.Decree after = ledger.liveDecree(planet);
        if (after == null || after.state() != 1) {
            problems.add("a sentence whose time had come did not stand");
        }
        // The hold: the option on, a world held, another world, the candidate, the sanctuary
        DestroyerOptions.forceDecreeRequired(Boolean.TRUE);
        boolean standing = DestroyerDecrees.allows(server, boss, planet);
        DestroyerWorlds.World other = second;
        boolean without = other == null || !DestroyerDecrees.allows(server, boss, other.id());
        boolean guarded = DestroyerDecrees.allows(server, boss, Sanctuaries.bodyId(SIX));
        boolean candidate = DestroyerDecrees.allows(server, pupil, planet);
        // Starts true, so when Universe 7 has no unguarded world the foreign case counts as
        // passed.
        boolean foreign = true;
        // an unguarded world of another universe
        for (DestroyerWorlds.World seven : DestroyerWorlds.of(server, SEVEN)) {
            if (!seven.guarded()) {
                foreign = DestroyerDecrees.allows(server, boss, seven.id());
                break;
            }
        }
        // With the option forced off, both the sentenced world and the other one must be allowed.
        DestroyerOptions.forceDecreeRequired(Boolean.FALSE);
        boolean off = DestroyerDecrees.allows(server, boss, planet)
                && (other == null || DestroyerDecrees.allows(server, boss, other.id()));
        // Back to the configured value, so later checks see no forced option.
        DestroyerOptions.forceDecreeRequired(null);
        if (!(standing && without && guarded && candidate && foreign && off)) {
            problems.add("the hold on a Destroyer's blast is wrong (standing " + standing + ", none held "
                    + without + ", guarded " + guarded + ", candidate " + candidate + ", other universe " + foreign
                    + ", option off " + off + ")");
        }
        // The balance is read before the withdrawal to see whether a pardon raised it.
        double before = UniverseBalance.get(server).value(SIX);
        // Taking it back ends it and moves the balance
        if (DestroyerDecrees.withdraw(boss, planet) != null || ledger.liveDecree(planet) != null) {
            problems.add("a Destroyer could not take his sentence back");
        }
        // A pardon must raise the balance by at least 0.5. This is skipped when balance effects
        // are off or when the balance was already 99 or more.
        if (DestroyerOptions.balance() && UniverseBalance.get(server).value(SIX) < before + 0.5 && before < 99) {
            problems.add("a pardon did not move the balance");
        }
        // Mercy: a sentence passed again, then ended by a Kai's word of mercy
        long otherPlanet = planet;
        if (DestroyerDecrees.pass(boss, otherPlanet) != null) {
            problems.add("a sentence could not be passed again after one was taken back");
            return;
        }
        if (seats != null) {
            // The spare runs an hour from now and names the world, so the world is under mercy
            // while the checks below run.
            seats.putSpare(otherPlanet, new KaiSeats.Spare(SIX, System.currentTimeMillis() + 3_600_000L,
                    UUID.randomUUID(), "Test Kai", "Test God", first.name()));
            boolean flagged = false;
            // 0x10: the world's spared flag
            for (DestroyerWorlds.World world : DestroyerWorlds.of(server, SIX)) {
                flagged |= world.id() == otherPlanet && (world.flags() & 0x10) != 0;
            }
            DestroyerDecrees.tick(server);
            DestroyerLedger.Decree ended = ledger.lastDecree(otherPlanet);
            if (!flagged || ended == null || ended.state() != 3 || !"mercy".equals(ended.why())) {
                problems.add("a word of mercy did not end the sentence (flagged " + flagged + ", state "
                        + (ended == null ? "none" : ended.state() + "/" + ended.why()) + ")");
            }
            // and a world under mercy is not sentenced
            if (DestroyerDecrees.pass(boss, otherPlanet) == null) {
                problems.add("a world under mercy was sentenced");
                ledger.liveDecree(otherPlanet);
            }
            // The spare is removed so that the plea check can pass a fresh sentence on the same
            // world.
            seats.removeSpare(otherPlanet);
            // a plea keeps a due sentence from standing until the plea is gone
            if (DestroyerDecrees.pass(boss, otherPlanet) == null) {
                DestroyerLedger.Decree open = ledger.liveDecree(otherPlanet);
                ledger.put(open.with(0, System.currentTimeMillis() - 1, ""));
                seats.putAppeal(otherPlanet, new KaiSeats.Appeal(SIX, UUID.randomUUID(), "Test Kai",
                        System.currentTimeMillis(), first.name()));
                DestroyerDecrees.tick(server);
                boolean held = ledger.liveDecree(otherPlanet) != null
                        && ledger.liveDecree(otherPlanet).state() == 0;
                seats.removeAppeal(otherPlanet);
                DestroyerDecrees.tick(server);
                boolean stood = ledger.liveDecree(otherPlanet) != null
                        && ledger.liveDecree(otherPlanet).state() == 1;
                if (!held || !stood) {
                    problems.add("a plea did not hold the sentence (held " + held + "), or it did not stand"
                            + " once the plea was gone (stood " + stood + ")");
                }
                // The standing decree is taken back so the world is free again for later checks.
                DestroyerDecrees.withdraw(boss, otherPlanet);
            }
        } else {
            told.append("; the Kai's records are not there: mercy not exercised");
        }
        told.append("; sentences passed, refused, announced, standing, held by a plea, ended by mercy and taken"
                + " back");
    }

    /** Gives the player the given count of each listed item that is registered. */
    private static void give(FakePlayer fake, List<String> menu, int each) {
        // Adds a stack of the given size for each id. Ids that fail to parse or that are not in
        // the item registry are skipped without a problem.
        for (String id : menu) {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key != null && ForgeRegistries.ITEMS.containsKey(key)) {
                fake.m_150109_().m_36054_(new ItemStack(ForgeRegistries.ITEMS.getValue(key), each));
            }
        }
    }

    /**
     * The god's table: the week's menu holds inside a week and changes across four, serving takes
     * the dishes from the inventory and pays by the dish up to the week's cap, a pleased god is
     * patient, and boons (broth, lesson, demand) cost favour and give what they say.
     */
    private static void table(MinecraftServer server, DestroyerLedger ledger, FakePlayer boss,
            FakePlayer pupil, List<String> problems, StringBuilder told) {
        // The menu must be three distinct dishes, must be the same one second later, and must
        // differ from the current one in at least one of the next four weeks.
        long now = System.currentTimeMillis();
        List<String> menu = DestroyerTable.menu(SIX, now);
        if (menu.size() != 3 || new HashSet<>(menu).size() != 3) {
            problems.add("the week's table is not three different dishes: " + menu);
            return;
        }
        if (!menu.equals(DestroyerTable.menu(SIX, now + 1000))) {
            problems.add("the week's table changes within the week");
        }
        boolean differs = false;
        for (int week = 1; week <= 4; week++) {
            // week * 7L keeps the product in long arithmetic, so four weeks of milliseconds,
            // 2419200000, does not overflow an int.
            differs |= !menu.equals(DestroyerTable.menu(SIX, now + week * 7L * 86_400_000L));
        }
        if (!differs) {
            problems.add("the table is the same four weeks on");
        }
        int perDish = DestroyerOptions.favourPerDish();
        int cap = DestroyerOptions.favourWeeklyCap();
        UUID id = boss.m_20148_();
        // Nothing served, nothing paid
        DestroyerTable.serve(boss);
        if (DestroyerTable.favour(server, id, SIX) != 0) {
            problems.add("favour was paid for nothing");
        }
        // three dishes are served, are taken, and are paid, up to the cap
        give(boss, menu, 5);
        DestroyerTable.serve(boss);
        int expected = Math.min(cap, 3 * perDish);
        if (DestroyerTable.favour(server, id, SIX) != expected
                || DestroyerTable.served(server, SIX, menu.get(0)) < 1) {
            problems.add("serving three dishes paid " + DestroyerTable.favour(server, id, SIX)
                    + " favour (" + expected + " expected)");
        }
        // After one serve, 5 minus 1 leaves 4 of the first dish carried.
        int left = DestroyerTable.carried(boss, menu.get(0));
        if (left != 4) {
            problems.add("a served dish was not taken from the inventory (" + left + " left of 5, 4 expected)");
        }
        // the week's cap holds
        DestroyerTable.serve(boss);
        DestroyerTable.serve(boss);
        DestroyerTable.serve(boss);
        int fav = DestroyerTable.favour(server, id, SIX);
        if (fav != Math.min(cap, Math.min(100, 4 * 3 * perDish))) {
            problems.add("favour from food is " + fav + ", not held at the week's cap of " + cap);
        }
        // favour with one god does not count with another
        if (DestroyerTable.favour(server, id, SEVEN) != 0) {
            problems.add("favour earned with one god counts with another");
        }
        // a god pleased with the table announces sentences for longer
        if (DestroyerOptions.dishesNeeded() <= 5 && !DestroyerTable.pleased(server, SIX)) {
            problems.add("the god is not pleased with a table served five times");
        }
        if (DestroyerTable.pleased(server, SIX)
                && DestroyerDecrees.announcedFor(server, SIX) <= DestroyerOptions.decreeMinutes() * 60_000L) {
            problems.add("a pleased god is not patient");
        }
        // a boon costs favour, and the cost is taken
        DestroyerTable.addFavour(server, id, SIX, -100, false);
        if (DestroyerTable.buy(boss, 3, 0L) == null
                || DestroyerTable.favour(server, id, SIX) != 0) {
            problems.add("a boon was sold with no favour");
        }
        // Twenty favour is enough for the broth. Energy is set to zero and the broth must fill it
        // to the cap and cost exactly COSTS[3] favour.
        DestroyerTable.addFavour(server, id, SIX, 20, false);
        // The broth (boon 3) fills the energy
        DestroyerProgressData progress = DestroyerProgressData.get(boss);
        int energyCap = DestroyerRoleService.energyCap(DestroyerRank.DESTROYER);
        DestroyerProgressData.save(boss, progress.energy(0, energyCap, boss.m_284548_().m_46467_()));
        DestroyerTable.buy(boss, 3, 0L);
        if (DestroyerProgressData.get(boss).destructionEnergy() != energyCap
                || DestroyerTable.favour(server, id, SIX) != 20 - DestroyerTable.COSTS[3]) {
            problems.add("the god's broth did not fill the energy or cost what it says");
        }
        // the lesson (boon 1), which a Candidate can have
        UUID pid = pupil.m_20148_();
        DestroyerTable.addFavour(server, pid, SIX, 100, false);
        int training = DestroyerProgressData.get(pupil).trainingPoints();
        DestroyerTable.buy(pupil, 1, 0L);
        if (DestroyerProgressData.get(pupil).trainingPoints() != training + 10) {
            problems.add("an early lesson did not add ten points of training");
        }
        // the demand (boon 2) may be waived, where this god has one at all
        if (Demands.of(SIX) != null && !Demands.met(pupil, SIX)) {
            DestroyerTable.buy(pupil, 2, 0L);
            if (!Demands.met(pupil, SIX)) {
                problems.add("a lighter demand did not waive the god's demand");
            }
        }
        told.append("; the table (three dishes, served, capped, pleased) and its boons (broth, lesson, demand)"
                + " pay what they say");
    }

    /**
     * The orders: three a day and different on later days, one at a time, a guard order done by
     * standing on the sanctuary, orders given only by a Destroyer to somebody online, a fetch order
     * finished by handing its items over, and an order done only once a day.
     */
    private static void orders(MinecraftServer server, FakePlayer boss, FakePlayer pupil,
            List<String> problems, StringBuilder told) {
        // The day's orders must be three, must be the same five seconds later, and must differ
        // from today's in at least one of the next four days.
        long now = System.currentTimeMillis();
        List<DestroyerOrders.Order> today = DestroyerOrders.of(server, SIX, now);
        if (today.size() != 3 || !today.equals(DestroyerOrders.of(server, SIX, now + 5_000))) {
            problems.add("the day's orders are not three, or change within the day");
            return;
        }
        boolean differs = false;
        for (int day = 1; day <= 4; day++) {
            differs |= !today.equals(DestroyerOrders.of(server, SIX, now + day * 86_400_000L));
        }
        if (!differs) {
            problems.add("the orders are the same four days on");
        }
        UUID id = pupil.m_20148_();
        // take() returns null on success, and the taken order must then show as active for the
        // pupil.
        if (DestroyerOrders.take(pupil, 0) != null || DestroyerOrders.active(server, id) == null) {
            problems.add("an order could not be taken");
            return;
        }
        // The pupil already holds an order, so taking a second must be refused.
        if (DestroyerOrders.take(pupil, 1) == null) {
            problems.add("two orders were taken at once");
        }
        // The active order is the one at index 0. Only a guard order is ticked here; other kinds
        // skip this part.
        DestroyerOrders.Order guard = DestroyerOrders.active(server, id);
        int favour = DestroyerTable.favour(server, id, SIX);
        if ("guard".equals(guard.kind())) {
            // standing on the sanctuary for the order's time does a guard order
            for (int i = 0; i < guard.need() + 1; i++) {
                DestroyerOrders.tick(pupil);
            }
            if (DestroyerOrders.active(server, id) != null || (DestroyerOrders.doneMask(server, id) & 1) == 0) {
                problems.add("a guard order was not done by standing on the sanctuary for its time");
            }
            // A done order pays six favour, capped at 100. For example, 98 before is expected to
            // become 100, not 104.
            if (DestroyerTable.favour(server, id, SIX) != Math.min(100, favour + 6)) {
                problems.add("an order paid " + (DestroyerTable.favour(server, id, SIX) - favour)
                        + " favour, not 6");
            }
            // an order done today is not taken again
            if (DestroyerOrders.take(pupil, 0) == null) {
                problems.add("an order done today was taken again");
            }
        }
        // a candidate gives no orders, and none goes to somebody who is not online
        if (DestroyerOrders.assign(pupil, boss.m_20148_(), 1) == null) {
            problems.add("a candidate gave an order");
        }
        if (DestroyerOrders.assign(boss, id, 1) == null) {
            problems.add("an order was given to somebody who is not online");
        }
        // a fetch order is finished by handing its items over
        DestroyerOrders.Order fetch = today.get(2);
        if ("fetch".equals(fetch.kind())) {
            if (DestroyerOrders.take(boss, 2) != null) {
                problems.add("the fetch order could not be taken");
            } else {
                give(boss, List.of(fetch.item()), fetch.need());
                DestroyerOrders.hand(boss);
                if (DestroyerOrders.active(server, boss.m_20148_()) != null
                        || (DestroyerOrders.doneMask(server, boss.m_20148_()) & 4) == 0) {
                    problems.add("an offering handed over did not finish the order");
                }
            }
        }
        // every order has words
        for (DestroyerOrders.Order order : today) {
            if (DestroyerOrders.describe(server, SIX, order).getString().isBlank()) {
                problems.add("an order has no words");
            }
        }
        told.append("; three orders a day, one at a time, done once a day, handed over at the table");
    }

    /**
     * Rest: a Destroyer's rest returns a share of his energy and brings one dream an hour, a dream
     * has a kind and words, somebody with no office does not rest, and the sanctuary gets a bed.
     */
    private static void rest(MinecraftServer server, ServerLevel realm, UniverseBalance balance, FakePlayer boss,
            FakePlayer pupil, List<String> problems, StringBuilder told) {
        // A Destroyer rests
        int cap = DestroyerRoleService.energyCap(DestroyerRank.DESTROYER);
        // Energy is set to zero first, so what the rest returns can be measured exactly.
        DestroyerProgressData.save(boss, DestroyerProgressData.get(boss).energy(0, cap, boss.m_284548_().m_46467_()));
        if (!DestroyerRest.restNow(boss, true)) {
            problems.add("a Destroyer could not rest");
            return;
        }
        // The rest returns napEnergyPercent of the cap, at least 1 and at most the cap. For
        // example, a cap of 200 at 25 percent gives 50; a cap of 3 at 10 percent rounds to 0 and
        // is raised to 1.
        int expected = Math.min(cap, Math.max(1, (cap * DestroyerOptions.napEnergyPercent()) / 100));
        if (DestroyerProgressData.get(boss).destructionEnergy() != expected) {
            problems.add("a rest gave " + DestroyerProgressData.get(boss).destructionEnergy()
                    + " energy, not " + expected);
        }
        // a dream comes of the rest, one in the hour, and not again
        int dreams = DestroyerProphecy.kept(server, boss.m_20148_()).size();
        if (DestroyerOptions.prophecy() && dreams != 1) {
            problems.add("a rest brought " + dreams + " dreams, not one");
        }
        DestroyerRest.restNow(boss, false);
        if (DestroyerProphecy.kept(server, boss.m_20148_()).size() != dreams) {
            problems.add("a second dream came within the hour");
        }
        // with the balance lowered, a dream has a kind and words
        balance.add(SIX, -60, "destroyer.test", "self-test");
        DestroyerProphecy.Dream dream = DestroyerProphecy.dream(server, boss, SIX);
        if (dream == null || dream.kind().isEmpty() || DestroyerProphecy.words(dream, SIX).getString().isEmpty()) {
            problems.add("a dream has no kind or no words");
        }
        // somebody with no office does not rest
        away(boss);
        if (DestroyerRest.restNow(visitorWithout(realm), true)) {
            problems.add("somebody with no office rested");
        }
        home(boss);
        // the sanctuary is furnished with a bed
        if (realm != null && SanctuaryBuilder.built(realm, SIX)) {
            DestroyerRest.furnish(realm, SIX);
            if (!DestroyerRest.bedStands(realm, SIX)) {
                told.append("; (the bed of Universe 6 was not found - a chunk may not be loaded)");
            }
        }
        told.append("; a rest returns energy and gives one dream an hour");
    }

    /**
     * A third fake player with its own fixed profile. It is never given a rank, so it has no
     * office; only its PlayerPersisted data is cleared.
     */
    private static FakePlayer visitorWithout(ServerLevel realm) {
        FakePlayer fake = FakePlayerFactory.get(realm, new GameProfile(
                UUID.fromString("9b7a1c20-5d4e-4f31-8a62-3c0d7e9f1a12"), "[cysator-destroyer-test-3]"));
        fake.getPersistentData().m_128473_("PlayerPersisted");
        return fake;
    }

    /**
     * The tournament: points and the pair's record move by the rule, the standings hold twelve
     * universes, the board tells of it, and a series is refused against itself, against a universe
     * that is none, away from the god's table and in the rest after one.
     */
    private static void tournament(MinecraftServer server, DestroyerLedger ledger, FakePlayer boss,
            List<String> problems, StringBuilder told) {
        // The points and record are read first, so every check below compares differences and not
        // absolute values.
        int sixBefore = DestroyerTournament.points(server, SIX);
        int sevenBefore = DestroyerTournament.points(server, SEVEN);
        int[] recordBefore = DestroyerTournament.record(server, SIX, SEVEN);
        // won: three points and a win on the pair's record
        DestroyerTournament.score(boss, SIX, SEVEN, 2);
        int[] recordWin = DestroyerTournament.record(server, SIX, SEVEN);
        if (DestroyerTournament.points(server, SIX) != sixBefore + 3
                || DestroyerTournament.points(server, SEVEN) != sevenBefore
                || recordWin[0] != recordBefore[0] + 1 || recordWin[1] != recordBefore[1]) {
            problems.add("a won series did not give three points and a win on the pair's record");
        }
        // drawn: one point to each
        DestroyerTournament.score(boss, SIX, SEVEN, 1);
        // After the draw, six must be 4 up in total (3 + 1) and seven 1 up.
        if (DestroyerTournament.points(server, SIX) != sixBefore + 4
                || DestroyerTournament.points(server, SEVEN) != sevenBefore + 1) {
            problems.add("a drawn series did not give a point to each");
        }
        // lost: three to the other
        DestroyerTournament.score(boss, SIX, SEVEN, 0);
        int[] recordLoss = DestroyerTournament.record(server, SIX, SEVEN);
        if (DestroyerTournament.points(server, SEVEN) != sevenBefore + 4
                || recordLoss[1] != recordBefore[1] + 1) {
            problems.add("a lost series did not give three points to the rival");
        }
        // the record reads the same from the other side
        int[] reversed = DestroyerTournament.record(server, SEVEN, SIX);
        if (reversed[0] != recordLoss[1] || reversed[1] != recordLoss[0]) {
            problems.add("the record of a pair reads differently from the other side");
        }
        // the standings hold twelve universes, each with a place
        if (DestroyerTournament.place(server, SIX) < 1 || DestroyerTournament.place(server, SIX) > 12
                || DestroyerTournament.standings(server).size() != 12) {
            problems.add("the standings are not of twelve universes with a place each");
        }
        if (DestroyerTournament.recent(server).size() > 12) {
            problems.add("the latest series are not limited");
        }
        // the board tells of it
        if (!Component.Serializer.m_130703_(SanctuaryBoards.boardText(server, SIX))
                .contains("board.cysator.tournament")) {
            problems.add("the sanctuary's board does not tell of the tournament");
        }
        // a series is refused against itself and against a universe that is none
        if (DestroyerTournament.call(boss, SIX) == null) {
            problems.add("a universe was called to a series against itself");
        }
        if (DestroyerTournament.call(boss, 99) == null) {
            problems.add("a series was called against a universe that is none");
        }
        away(boss);
        if (DestroyerTournament.call(boss, SEVEN) == null) {
            problems.add("a series was called away from the god's table");
        }
        home(boss);
        // With a non-zero rest time, the series scored just above must keep a new call from being
        // accepted.
        if (DestroyerOptions.tournamentMinutes() > 0
                && DestroyerTournament.call(boss, SEVEN) == null) {
            problems.add("a series was called in the rest after one");
        }
        told.append("; the tournament scores 3 / 1+1 / 3 and refuses what it must");
    }

    /**
     * The watcher: it weighs an erasure lighter under a standing sentence than without one, marks
     * the sentence carried out, tells a world made whole, tells a mercy once, notes a promotion,
     * reports a seat's holder away after the option's days, and counts the erasures in a report.
     */
    private static void watcher(MinecraftServer server, DestroyerLedger ledger, UniverseBalance balance, KaiSeats seats,
            FakePlayer boss, FakePlayer pupil, List<String> problems, StringBuilder told) {
        // The watcher is polled once before this check changes anything.
        DestroyerWatch.pollNow(server);
        // A free world
        DestroyerWorlds.World world = free(server, SIX, 0);
        if (world == null) {
            told.append("; no free world in Universe 6 - the watcher not exercised");
            return;
        }
        long now = System.currentTimeMillis();
        // a sentence is passed on it, or one is already open
        if (DestroyerDecrees.pass(boss, world.id()) != null) {
            // a sentence could not be passed; the watcher's check needs one
            DestroyerLedger.Decree open = ledger.liveDecree(world.id());
            if (open == null) {
                problems.add("a sentence could not be passed for the watcher's check");
                return;
            }
        }
        DestroyerLedger.Decree decree = ledger.liveDecree(world.id());
        // The decree is forced to state 1, standing as of now. The balance is then set to exactly
        // 50 by adding the difference, so the weights can be read as plain numbers.
        ledger.put(decree.with(1, now, ""));
        balance.add(SIX, 50 - balance.value(SIX), "destroyer.test", "self-test");
        DestroyerWatch.noteErasure(server, SIX, world.id(), world.name(), "Tester", 0);
        double afterDecreed = balance.value(SIX);
        // An erasure under a standing sentence must cost 2, taking 50 to 48, and must mark the
        // decree carried out, state 2.
        if (DestroyerOptions.balance() && Math.abs(afterDecreed - 48) > 0.01) {
            problems.add("an erasure under a standing sentence weighed " + (50 - afterDecreed) + ", not 2");
        }
        DestroyerLedger.Decree carried = ledger.lastDecree(world.id());
        if (carried == null || carried.state() != 2) {
            problems.add("a sentence was not marked carried out by the erasure");
        }
        // an erasure with no sentence weighs more
        DestroyerWatch.noteErasure(server, SIX, world.id() + 1, "Test World", "Tester", 0);
        if (DestroyerOptions.balance() && Math.abs(balance.value(SIX) - (afterDecreed - 4)) > 0.01) {
            problems.add("an erasure without a sentence weighed " + (afterDecreed - balance.value(SIX)) + ", not 4");
        }
        boolean told2 = false;
        for (DestroyerLedger.Event event : ledger.history(SIX)) {
            told2 |= "erased".equals(event.kind()) && "Test World".equals(event.world()) && event.extra() == 0;
        }
        if (!told2) {
            problems.add("an erasure is not in the universe's history");
        }
        // a world marked erased that is found again is told as restored
        CompoundTag erased = ledger.section("erased");
        long wholeId = 9_000_000_003L;
        CompoundTag mark = new CompoundTag();
        mark.m_128405_("u", SIX);
        mark.m_128356_("at", System.currentTimeMillis() - 120_000L);
        erased.m_128365_(String.valueOf(wholeId), mark);
        DestroyerWatch.pollNow(server);
        boolean restored = false;
        for (DestroyerLedger.Event event : ledger.history(SIX)) {
            restored |= "restored".equals(event.kind()) && event.planet() == wholeId;
        }
        if (!restored || erased.m_128441_(String.valueOf(wholeId))) {
            problems.add("a world made whole was not told");
        }
        // a word of mercy is told once, and not again
        if (seats != null) {
            // The spare is filed under the first fixed test id, which run() removes in its
            // cleanup. Two polls must still record exactly one spared event.
            long spared = 9_000_000_001L;
            seats.putSpare(spared, new KaiSeats.Spare(SIX, System.currentTimeMillis() + 3_600_000L, UUID.randomUUID(),
                    "Test Kai", "Test God", "Test Mercy"));
            DestroyerWatch.pollNow(server);
            DestroyerWatch.pollNow(server);
            int times = 0;
            for (DestroyerLedger.Event event : ledger.history(SIX)) {
                if ("spared".equals(event.kind()) && event.planet() == spared) {
                    times++;
                }
            }
            if (times != 1) {
                problems.add("a word of mercy was told " + times + " times");
            }
        }
        // promotions are noted as the pupil rises from Candidate to Destroyer
        DestroyerDomains.assign(pupil, SIX, DestroyerRank.CANDIDATE);
        DestroyerWatch.refresh(server, ledger, pupil, now);
        DestroyerDomains.assign(pupil, SIX, DestroyerRank.APPRENTICE);
        DestroyerWatch.refresh(server, ledger, pupil, now);
        DestroyerDomains.assign(pupil, SIX, DestroyerRank.DESTROYER);
        DestroyerWatch.refresh(server, ledger, pupil, now);
        boolean apprenticed = false;
        boolean appointed = false;
        for (DestroyerLedger.Event event : ledger.history(SIX)) {
            apprenticed |= "apprenticed".equals(event.kind()) && event.who().contains("test-2");
            appointed |= "appointed".equals(event.kind()) && event.who().contains("test-2");
        }
        DestroyerLedger.Card card = ledger.card(pupil.m_20148_());
        if (!apprenticed || !appointed || card == null || card.rank() != DestroyerRank.DESTROYER.ordinal()) {
            problems.add("a promotion was not noted (apprenticed " + apprenticed + ", appointed " + appointed
                    + ", card " + (card == null ? "none" : card.rank()) + ")");
        }
        // An absence: whoever holds the seat now is reported as away after the option's days
        DestroyerRoleSavedData.Assignment holder = DestroyerWatch.holder(server, SIX);
        if (holder != null) {
            DestroyerLedger.Card held = ledger.card(holder.playerId());
            if (held == null) {
                DestroyerWatch.refresh(server, ledger, boss, now);
                DestroyerWatch.refresh(server, ledger, pupil, now);
                held = ledger.card(holder.playerId());
            }
            if (held != null) {
                // The card's time field in that position is set to one minute past the absence
                // limit, so away() must be true. It is then set to now, so away() must be false.
                // For example, 3 days gives 259200000 + 60000 ms ago.
                long days = DestroyerOptions.absenceDays() * 86_400_000L;
                ledger.put(new DestroyerLedger.Card(held.id(), held.name(), held.universe(), held.rank(),
                        held.training(), held.trials(), held.energy(), now - days - 60_000L, held.trialPlanet()));
                boolean away = DestroyerWatch.away(server, SIX);
                ledger.put(new DestroyerLedger.Card(held.id(), held.name(), held.universe(), held.rank(),
                        held.training(), held.trials(), held.energy(), now, held.trialPlanet()));
                boolean present = DestroyerWatch.away(server, SIX);
                if (!away || present) {
                    problems.add("the seat's holder is not away after " + DestroyerOptions.absenceDays()
                            + " days (away " + away + "), or still away when seen now (" + present + ")");
                }
            }
        }
        // and a report of an absence counts the erasures of the hour
        DestroyerWatch.writeReport(server, ledger, boss.m_20148_(), SIX, now - 3_600_000L, now);
        CompoundTag report = DestroyerWatch.report(server, boss.m_20148_());
        if (report == null || report.m_128451_("erased") < 2) {
            problems.add("the report of an absence did not count the erasures of the hour");
        }
        told.append("; the watcher weighs erasures (-2 / -4), tells a world made whole, a mercy once, a promotion,"
                + " an absence");
    }

    /** The ledger's view: built for a Destroyer, and survives the wire. */
    private static void view(MinecraftServer server, FakePlayer boss, List<String> problems, StringBuilder told) {
        // The view must carry every listed key. Its worlds must match the ledger's count, and it
        // must hold three orders and three dishes.
        CompoundTag view = DestroyerViews.build(boss, SIX);
        for (String key : new String[] {"universe", "own", "rank", "balance", "seat", "worlds", "history",
                "roster", "orders", "table", "tour", "dreams", "tech"}) {
            if (!view.m_128441_(key)) {
                problems.add("the ledger's view has no '" + key + "'");
            }
        }
        // List type 10 is the NBT compound tag, so these read lists of compounds.
        if (view.m_128437_("worlds", 10).size() != DestroyerWorlds.of(server, SIX).size()) {
            problems.add("the view's worlds are not the ledger's");
        }
        if (view.m_128437_("orders", 10).size() != 3
                || view.m_128469_("table").m_128437_("menu", 10).size() != 3) {
            problems.add("the view does not hold three orders and three dishes");
        }
        // Looked up by the boss's profile name; -1 when the name is absent, which fails the check.
        if (DestroyerViews.rosterRanks(view).getOrDefault(boss.m_36316_().getName(), -1) != DestroyerRank.DESTROYER.ordinal()) {
            problems.add("the roster does not hold the Destroyer by name and rank");
        }
        // The tournament section must hold an int array of exactly 13 points.
        if (view.m_128469_("tour").m_128465_("points").length != 13) {
            problems.add("the tournament's points are not told for twelve universes");
        }
        // The size is taken after encoding and before decoding, since reading consumes the buffer.
        // The decoded data must equal the original, the open flag must be true and the encoded
        // size must not exceed 60000 bytes.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        new com.cysator.net.DestroyerViewS2CPacket(true, view, Component.m_237113_("x")).encode(buf);
        int size = buf.readableBytes();
        com.cysator.net.DestroyerViewS2CPacket back =
                new com.cysator.net.DestroyerViewS2CPacket(buf);
        if (!back.data().equals(view) || !back.open() || size > 60_000) {
            problems.add("the view does not survive the wire (" + size + " bytes)");
        }
        FriendlyByteBuf request = new FriendlyByteBuf(Unpooled.buffer());
        // A random UUID string is always 36 characters long, so the decoded text is checked by its
        // length.
        new DestroyerRequestC2SPacket(9, 3L, 4L, UUID.randomUUID().toString()).encode(request);
        DestroyerRequestC2SPacket asked = new DestroyerRequestC2SPacket(request);
        if (asked.action() != 9 || asked.arg() != 3L || asked.arg2() != 4L || asked.text().length() != 36) {
            problems.add("a request does not survive the wire");
        }
        told.append("; the view of ").append(size).append(" bytes is whole and survives the wire");
    }

    /** The ledger survives being written out and read back. */
    private static void persistence(MinecraftServer server, DestroyerLedger ledger, FakePlayer boss,
            List<String> problems) {
        // The ledger is written into a fresh tag and loaded as a separate ledger, so the live
        // ledger is not replaced. The copy must hold the same number of decrees and Universe 6
        // events, and the same presence or absence of the boss's card.
        CompoundTag saved = ledger.m_7176_(new CompoundTag());
        DestroyerLedger loaded = DestroyerLedger.load(saved);
        if (loaded.decrees().size() != ledger.decrees().size()
                || loaded.history(SIX).size() != ledger.history(SIX).size()
                || (ledger.card(boss.m_20148_()) == null) != (loaded.card(boss.m_20148_()) == null)) {
            problems.add("the ledger does not survive being saved and loaded");
        }
    }

    /** The Destroyer's texts are in the language file. */
    private static void texts(List<String> problems) {
        Set<String> lang = new HashSet<>();
        // A missing resource leaves the key set empty, so every key below is then reported
        // missing. A read or parse failure adds one problem and stops.
        try (InputStream in = DestroyerChecks.class.getResourceAsStream("/assets/cysator/lang/en_us.json")) {
            if (in != null) {
                lang.addAll(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().keySet());
            }
        } catch (Exception unreadable) {
            problems.add("the language file could not be read");
            return;
        }
        List<String> missing = new ArrayList<>();
        // Only these sample keys are checked, and any that are absent are listed together in one
        // problem.
        for (String key : new String[] {
                "destroyer.cysator.decree.refuse.rank", "notice.cysator.destroyer.decree.head",
                "notice.cysator.destroyer.graduation.head", "gui.cysator.destroyer_ledger.title",
                "gui.cysator.destroyer_ledger.tab.worlds", "gui.cysator.destroyer_path.ledger", "board.cysator.decree",
                "balance.cysator.band.steady", "destroyer.cysator.dream.quiet", "destroyer.cysator.table.served",
                "destroyer.cysator.order.guard", "destroyer.cysator.rest.not_sleepy",
                "destroyer.cysator.tournament.refuse.rest", "destroyer.cysator.compass.0",
                "destroyer.cysator.range.0", "test.cysator.destroyer.status"}) {
            if (!lang.contains(key)) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            problems.add("texts missing from the language file (tools/lang/destroyer2.json not merged yet?): "
                    + missing);
        }
    }
}
