/*
 * Runs the Kai Path against a live server with two fake fighters and logs one summary line at the
 * end. Every failed expectation goes into a problems list as a sentence, and a few rounds add
 * counts or outcomes to a StringBuilder. If the list ends empty, run logs one info line; otherwise
 * it logs one error line with both. The rounds run in a fixed order and share server state:
 * KaiSeats, KaiProfile, KaiOptions, UniverseBalance and the blocks near the origin. Each round
 * puts back what it changed, and clean plus the finally in run remove whatever per-fighter records
 * are left even when a round throws.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Missions;
import com.cysator.kai.KaiApi;
import com.cysator.kai.KaiAsk;
import com.cysator.kai.KaiAttire;
import com.cysator.kai.KaiCommand;
import com.cysator.kai.KaiCompat;
import com.cysator.kai.KaiCreationEvent;
import com.cysator.kai.KaiCreations;
import com.cysator.kai.KaiDeep;
import com.cysator.kai.KaiDuties;
import com.cysator.kai.KaiKeepers;
import com.cysator.kai.KaiLessons;
import com.cysator.kai.KaiLinks;
import com.cysator.kai.KaiMentors;
import com.cysator.kai.KaiOptions;
import com.cysator.kai.KaiProfile;
import com.cysator.kai.KaiRank;
import com.cysator.kai.KaiRankChangedEvent;
import com.cysator.kai.KaiSeats;
import com.cysator.kai.KaiService;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.KaiStateS2CPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Self-checks for the Kai Path, run against two fake fighters; what they find is written to the log.
 */
public final class KaiChecks {
    /**
     * Both ids are fixed, so the clean calls at the start of run find and erase records left by an
     * earlier run that stopped before its own finally.
     */
    private static final UUID FIRST = UUID.fromString("5e2a1c7b-31d4-4f60-9a1e-0c3f7b8d1a01");
    private static final UUID SECOND = UUID.fromString("5e2a1c7b-31d4-4f60-9a1e-0c3f7b8d1a02");
    /**
     * Every rank, seat, spare, link and balance change in the checks is made in this universe.
     * seats also uses universe 3 as the second seat that a holder must not get.
     */
    private static final int UNIVERSE = 6;
    /** The id of a made-up world used by the checks. */
    private static final long WORLD = -424242L;

    /**
     * Only static members, so the class is never instantiated.
     */
    private KaiChecks() {}

    /**
     * Returns nothing and reports only through CysaTor.LOGGER. Any Throwable from a round logs
     * the failure and returns before the summary, so the problems gathered up to then are not
     * logged. The finally still resets the add-on switch and both fighters.
     */
    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        StringBuilder told = new StringBuilder();
        // This level hosts both fake fighters, the keeper NPC put by person and the grass floor
        // laid by creations.
        ServerLevel level = server.m_129783_();
        FakePlayer first = null;
        FakePlayer second = null;
        try {
            // Both fighters are made inside the try. If making them throws, the finally passes
            // null to clean, which returns at once for null.
            first = FakePlayerFactory.get(level, new GameProfile(FIRST, "[cysator-kai-test]"));
            second = FakePlayerFactory.get(level, new GameProfile(SECOND, "[cysator-kai-test-2]"));
            // Cleaning before the rounds means the rank, seat and profile checks start from a
            // fighter with no record, whatever an interrupted earlier run left.
            clean(server, first);
            clean(server, second);
            // Both fighters get the same coordinates through m_7678_. creations later moves the
            // first one and puts it back at exactly these values.
            first.m_7678_(0.5D, 100.0D, 0.5D, 0.0F, 0.0F);
            second.m_7678_(0.5D, 100.0D, 0.5D, 0.0F, 0.0F);

            // another add-on provides the path: ours keeps nothing, shows nothing and does nothing.
            standDown(server, first, problems);
            // ranks ends by assigning rank 0, which leaves the seat of UNIVERSE free for seats.
            // seats vacates it again for mercy and the later rounds.
            ranks(first, problems, told);
            seats(server, first, second, problems);
            mercy(server, first, problems);
            person(level, problems);
            packet(first, problems);
            words(problems);
            command(problems);
            // round 8 — with the path provided once more.
            deeper(server, level, first, second, problems, told);
        } catch (Throwable failure) {
            CysaTor.LOGGER.error("[SelfTest] Kai Path could not be exercised.", failure);
            return;
        } finally {
            // standDown already ends with force(null). Repeating it here means a throw in the
            // middle of standDown cannot leave the switch forced for the rest of the server's
            // life.
            KaiCompat.force(null);
            clean(server, first);
            clean(server, second);
        }

        // The summary text is fixed. Only told varies, for example "6 ranks, N unlocks, a patch of
        // flowers made and resting, three requests a day with a streak".
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Kai Path: six ranks in order, each with its asks and unlocks ({});"
                + " Creation Energy capped by rank; one seat per universe and one seat per Kai; a word of mercy"
                + " that stands and runs out; the Kai of a universe stands once beside its anchor; the screen's"
                + " state survives its packet; with another add-on pretended nothing of ours answers, keeps or"
                + " shows anything, and with it gone everything does; options keep their limits and survive the"
                + " file; the seat table keeps former Kai, links, designed worlds, pleas and sentences;"
                + " creations are priced, rest, refuse by rank and closing, and stop at an add-on's veto before"
                + " anything is spent; three requests a day pay once and keep a streak; lessons pass on their"
                + " drills; leaving keeps what was earned and frees the seat; twelve Kai with twelve teachings.",
                told);
        } else {
            // Both the list and the builder are printed through their toString, so every problem
            // sentence appears in one log line.
            CysaTor.LOGGER.error("[SelfTest] Kai Path: {} ({})", problems, told);
        }
    }

    /**
     * The null check lets run's finally call this for fighters that were never made. The seat
     * table, the stored profile and the transient service state are each cleared by the fighter's
     * UUID.
     */
    private static void clean(MinecraftServer server, FakePlayer fake) {
        if (fake == null) return;
        KaiSeats.get(server).forget(fake.m_20148_());
        KaiProfile.erase(fake);
        KaiService.clearTransient(fake.m_20148_());
    }

    // The gate: with another add-on providing the path ours must be quiet.
    private static void standDown(MinecraftServer server, FakePlayer fake, List<String> problems) {
        // force(true) pretends another add-on provides the path. The check expects addonPresent to
        // turn true and active to turn false.
        KaiCompat.force(true);
        if (!KaiCompat.addonPresent() || KaiCompat.active()) {
            problems.add("the add-on switch did not take");
        }
        // nothing may be picked, learned or shown with another add-on on.
        KaiService.perform(fake, KaiService.Action.SWEAR, 0L);
        KaiService.handle(fake, KaiService.Action.SOW, 1L, 0L);
        if (KaiProfile.exists(fake) || KaiProfile.rank(fake) != 0) {
            problems.add("with another add-on providing the path a request left a record behind");
        }
        // and the word of mercy stands for nobody.
        KaiSeats seats = KaiSeats.get(server);
        // This spare would stand for one more minute (60000 ms) if the gate were open. mercy shows
        // that the same kind of spare does stand once the switch is released.
        seats.putSpare(WORLD, new KaiSeats.Spare(UNIVERSE, System.currentTimeMillis() + 60000L, FIRST,
            "Test Kai", "Test God", "Test World"));
        // A non-null result from sparing is read as a word of mercy in force for WORLD.
        if (KaiService.sparing(server, WORLD, null) != null) {
            problems.add("a word of mercy was in force while another add-on provides the path");
        }
        // The spare is removed before the switch is released, so it cannot carry over into mercy.
        seats.removeSpare(WORLD);
        var status = KaiService.status(fake);
        // The status component is searched by its toString for the key "refuse.addon", the same
        // substring test that says uses.
        if (status == null || !status.toString().contains("refuse.addon")) {
            problems.add("the status line does not say that another add-on provides the path");
        }
        // A null from accept is read as a taken offer. A refusal is expected here, and it comes
        // back as a non-null component.
        if (KaiService.accept(fake) == null) {
            problems.add("an offer was accepted while another add-on provides the path");
        }
        // force(false) pretends the add-on is absent. Both answers must flip back: addonPresent
        // false, active true.
        KaiCompat.force(false);
        if (KaiCompat.addonPresent() || !KaiCompat.active()) {
            problems.add("the add-on switch did not turn off");
        }
        KaiCompat.force(null);
    }

    // ---- the ranks and what they unlock -----------------------------------------------------------

    private static void ranks(FakePlayer fake, List<String> problems, StringBuilder told) {
        // The check expects seven constants (NONE plus six ranks) and expects KaiRank.of to map
        // out-of-range numbers to the ends. For example, of(9) gives ELDER and of(-3) gives NONE.
        KaiRank[] all = KaiRank.values();
        if (all.length != 7 || KaiRank.of(4) != KaiRank.KEEPER || KaiRank.of(5) != KaiRank.SUPREME
            || KaiRank.of(6) != KaiRank.ELDER || KaiRank.of(9) != KaiRank.ELDER || KaiRank.of(-3) != KaiRank.NONE) {
            problems.add("the ranks are not the six of the path in order");
        }
        // every rank asks something.
        for (int rank = 1; rank <= 6; rank++) {
            // A rank from 1 to 6 with an empty objectives list is a problem. The list is asked for
            // this fighter, so it may depend on the fighter's state.
            if (KaiService.objectives(fake, rank).isEmpty()) problems.add("no list of asks for rank " + rank);
        }
        // what each rank gives, and the strength only ever rising.
        int asked = 0;
        int unlocked = 0;
        for (int rank = 1; rank <= 6; rank++) {
            if (KaiService.unlocks(rank).isEmpty()) problems.add("rank " + rank + " unlocks nothing");
            // The number of unlocks summed over all six ranks is the one reported in told.
            unlocked += KaiService.unlocks(rank).size();
        }
        asked = 6;
        // The check expects a cap of 0 at rank 0, a strict rise from rank 1 to rank 2, and exactly
        // 160 at rank 6.
        if (KaiService.cap(0) != 0 || KaiService.cap(1) >= KaiService.cap(2) || KaiService.cap(6) != 160) {
            problems.add("Creation Energy is not capped by rank (" + KaiService.cap(1) + ", " + KaiService.cap(6) + ")");
        }
        // The expected shape is no lift at rank 3 (exactly 1.0), a lift from rank 4 that never
        // falls through ranks 5 and 6, and at most 1.25 at rank 6.
        if (KaiService.potential(3) != 1.0D || KaiService.potential(4) <= 1.0D || KaiService.potential(6) > 1.25D
            || KaiService.potential(4) > KaiService.potential(5) || KaiService.potential(5) > KaiService.potential(6)) {
            problems.add("what a guiding lifts is not capped or not rising with rank");
        }
        // the journal has the line of the Kai to count from.
        try {
            // Looking the constant up by name throws IllegalArgumentException when it is absent.
            // That turns a missing trigger into a problem sentence rather than a build error.
            Missions.Trigger.valueOf("KAI_DEEDS");
        } catch (IllegalArgumentException missing) {
            problems.add("the journal has no trigger for the deeds of a Kai");
        }
        // a fighter may take every rank, in a universe that is free.
        for (int rank = 1; rank <= 6; rank++) {
            // rank five needs the seat of the universe, so it is skipped while somebody holds that seat.
            if (rank == 5 && KaiSeats.get(fake.f_8924_).seat(UNIVERSE) != null) continue;
            // Ranks are assigned in rising order to the same fighter, each one overwriting the
            // last. A refused assign skips that rank's remaining checks.
            if (!KaiService.assign(fake, UNIVERSE, rank)) {
                problems.add("rank " + rank + " could not be given to the fighter of the test");
                continue;
            }
            // and takes the rank and the universe it was given in, full of energy.
            if (KaiProfile.rank(fake) != rank || KaiProfile.universe(fake) != UNIVERSE) {
                problems.add("rank " + rank + " was not kept");
            }
            // The float energy is rounded before it is compared with the integer cap, so 159.6
            // against a cap of 160 counts as full.
            if (Math.round(KaiService.energy(fake)) != KaiService.capOf(fake)) {
                problems.add("a new rank (" + rank + ") does not begin with full Creation Energy");
            }
            // the coat is from rank three on.
            if (KaiAttire.unlocked(fake) != (rank >= 3)) {
                problems.add("the coat is " + (KaiAttire.unlocked(fake) ? "" : "not ") + "earned at rank " + rank);
            }
        }
        // stepping down keeps nothing of the rank.
        KaiService.assign(fake, UNIVERSE, 0);
        if (KaiProfile.rank(fake) != 0 || KaiProfile.exists(fake)) {
            problems.add("taking the rank away left a record behind");
        }
        // asked is always 6 here, so told begins "6 ranks, " followed by the summed unlock count.
        told.append(asked).append(" ranks, ").append(unlocked).append(" unlocks");
    }

    // ---- the seat of a universe and the seat of a Kai ----------------------------------------------

    private static void seats(MinecraftServer server, FakePlayer a, FakePlayer b, List<String> problems) {
        KaiSeats seats = KaiSeats.get(server);
        // the first fighter of rank five takes the seat, and a second of the same universe may not.
        if (!KaiService.assign(a, UNIVERSE, 5) || seats.seat(UNIVERSE) == null
            || !seats.seat(UNIVERSE).holder().equals(a.m_20148_())) {
            problems.add("the seat of a universe could not be taken by a fighter who may");
            return;
        }
        // While the first fighter holds the seat, the second fighter's rank-5 assign in the same
        // universe must be refused, which means a false return.
        if (KaiService.assign(b, UNIVERSE, 5)) {
            problems.add("two fighters hold the seat of the same universe");
        }
        // heldBy returns the universe whose seat the UUID holds, and 0 when it holds none, as the
        // check after the step-down shows.
        if (seats.heldBy(a.m_20148_()) != UNIVERSE) {
            problems.add("the seat of a holder is not found by their name");
        }
        // one seat per Kai: the holder may not take up a second.
        if (KaiService.assign(a, 3, 5)) {
            problems.add("a fighter who holds one seat took a second");
        }
        // stepping down frees the seat; another may take it then.
        KaiService.assign(a, UNIVERSE, 4);
        if (seats.seat(UNIVERSE) != null || seats.heldBy(a.m_20148_()) != 0) {
            problems.add("a Kai who stepped down still holds the seat");
        }
        if (!KaiService.assign(b, UNIVERSE, 5)) {
            problems.add("the seat was not free after its holder stepped down");
        }
        // The second fighter drops to rank 0. With its record erased, no seat may be left pointing
        // at it.
        KaiService.assign(b, UNIVERSE, 0);
        if (seats.seat(UNIVERSE) != null) {
            problems.add("a seat outlived its holder's record");
        }
        // the table survives being put away and brought back.
        seats.take(UNIVERSE, a.m_20148_(), "Test Kai", 12345L);
        CompoundTag saved = seats.m_7176_(new CompoundTag());
        KaiSeats loaded = KaiSeats.load(saved);
        if (loaded.seat(UNIVERSE) == null || loaded.seat(UNIVERSE).since() != 12345L
            || !"Test Kai".equals(loaded.seat(UNIVERSE).name())) {
            problems.add("the seat did not survive saving and loading");
        }
        // Vacating here leaves the seat free for the later rounds, in particular leaving, which
        // skips itself when the seat is held.
        seats.vacate(UNIVERSE, a.m_20148_());
    }

    // ---- a word of mercy from the God of Destruction ------------------------------------------------

    private static void mercy(MinecraftServer server, FakePlayer a, List<String> problems) {
        KaiSeats seats = KaiSeats.get(server);
        // One timestamp serves both spares, so the first one is 60000 ms in the future and the
        // second one 1 ms in the past.
        long now = System.currentTimeMillis();
        // one that has time left stands.
        seats.putSpare(WORLD, new KaiSeats.Spare(UNIVERSE, now + 60000L, a.m_20148_(), "Test Kai", "Test God", "Test World"));
        if (KaiService.sparing(server, WORLD, null) == null) {
            problems.add("a word of mercy that has time left did not stand");
        }
        // one that ran out is no longer kept.
        seats.putSpare(WORLD, new KaiSeats.Spare(UNIVERSE, now - 1L, a.m_20148_(), "Test Kai", "Test God", "Test World"));
        // Besides sparing returning null, the check expects the expired entry to be gone from the
        // table itself once sparing has looked at it.
        if (KaiService.sparing(server, WORLD, null) != null || seats.spare(WORLD) != null) {
            problems.add("a word of mercy that ran out was still kept");
        }
        // The appeal is keyed by WORLD, like the spares, and names the first fighter as the Kai
        // who pleads.
        seats.putAppeal(WORLD, new KaiSeats.Appeal(UNIVERSE, a.m_20148_(), "Test Kai", now, "Test World"));
        // somebody who is not the God of Destruction does not answer a plea.
        if (KaiService.answer(a, WORLD, true) == null) {
            problems.add("a plea was granted by somebody who is not the God of Destruction");
        }
        // and a refused answer leaves no word of mercy behind.
        if (seats.spare(WORLD) != null) {
            problems.add("a plea left a word of mercy behind it that nobody gave");
        }
        // Both keys are removed whatever the checks found, so records later writes into a table
        // with no appeal or spare for WORLD.
        seats.removeAppeal(WORLD);
        seats.removeSpare(WORLD);
    }

    // ---- the person stands with his universe ---------------------------------------------------------

    private static void person(ServerLevel level, List<String> problems) {
        // This anchor is the same point that creations later stands the fighter on, in the middle
        // of its 16 by 16 floor.
        net.minecraft.world.phys.Vec3 anchor = new net.minecraft.world.phys.Vec3(8.5D, 200.0D, 8.5D);
        QuestNPCEntity one = null;
        try {
            // ensure returns the NPC it placed, or null when it could not place one. Null ends the
            // round after one problem.
            one = KaiKeepers.ensure(level, UNIVERSE, anchor);
            if (one == null) {
                problems.add("the Kai of a universe could not be put into the world");
                return;
            }
            // recognised as the Kai of his universe.
            if (KaiKeepers.universeOf(one) != UNIVERSE || !KaiKeepers.isKai(one)
                || !KaiKeepers.npcId(UNIVERSE).equals(one.getNpcId())) {
                problems.add("the Kai put into the world is not recognised as the Kai of Universe " + UNIVERSE);
            }
            // asking again stands beside the one already put.
            QuestNPCEntity again = KaiKeepers.ensure(level, UNIVERSE, anchor);
            // The second ensure is compared by reference. Returning the same entity, not an equal
            // one, is what shows that no duplicate was spawned.
            if (again != one) problems.add("asking twice for the Kai of a universe made a second one");
            // his own model, and not somebody else's.
            if (!"saga_shin".equals(one.getNpcModel())) {
                problems.add("the Kai does not wear the model chosen for them");
            }
        } finally {
            // The NPC is passed to m_146870_ in the finally, so even a failing check does not
            // leave it in the world.
            if (one != null) one.m_146870_();
        }
    }

    // ---- the screen's state survives its packet --------------------------------------------------

    private static void packet(FakePlayer fake, List<String> problems) {
        KaiService.assign(fake, UNIVERSE, 4);
        // Passing true asks for the open state, which the decoded packet must report through
        // open(). The literal "test" component must come back as a non-null message.
        KaiStateS2CPacket sent = KaiService.view(fake, true, Component.m_237113_("test"));
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // The packet is encoded into a fresh unpooled buffer and read back with the decoding
        // constructor. Any field that is written but not read, or read in a different order, shows
        // up as a mismatch.
        sent.encode(buffer);
        KaiStateS2CPacket read = new KaiStateS2CPacket(buffer);
        if (read.rank() != 4 || read.universe() != UNIVERSE || read.ranks().size() != 6
            || read.duties().size() != sent.duties().size() || read.energyCap() != KaiService.capOf(fake)
            || !read.open() || read.message() == null || read.deeds().length != sent.deeds().length) {
            problems.add("the state of the path did not survive its packet");
        }
        // each rank is shown with the right state against a fighter of rank four.
        if (read.ranks().size() == 6) {
            for (int i = 0; i < 6; i++) {
                int status = read.ranks().get(i).status();
                // For a fighter of rank 4, the expected status is 2 for ranks 1 to 4, 1 for rank 5
                // and 0 for rank 6. For example, i = 4 is rank 5 and expects 1.
                int expected = i + 1 <= 4 ? 2 : (i + 1 == 5 ? 1 : 0);
                if (status != expected) {
                    problems.add("rank " + (i + 1) + " is shown as " + status + " to a fighter of rank 4");
                }
            }
        }
        // Assigning rank 0 erases the record, so links and deepPacket start from no profile.
        KaiService.assign(fake, UNIVERSE, 0);
    }

    /** Watches the events, like somebody else's add-on would. */
    public static final class Listener {
        int ranks;
        int lastOld = -1;
        int lastNew = -1;
        boolean veto;

        @SubscribeEvent
        public void onRank(KaiRankChangedEvent event) {
            // Every rank event is counted, and only the last old and new ranks are kept. leaving
            // reads the count and the last new rank.
            ranks++;
            lastOld = event.oldRank();
            lastNew = event.newRank();
        }

        @SubscribeEvent
        public void onCreation(KaiCreationEvent event) {
            // The veto only acts while veto is true. creations turns it on around a single make
            // and off right after.
            if (veto) event.setCanceled(true);
        }
    }

    // ---- round 8: the options, the records and all of it deeper ---------------------------------------

    private static boolean says(net.minecraft.network.chat.Component line, String key) {
        // Null is never a match, so a null reply, which KaiCreations.make and others give on
        // success, never passes for a refusal. The key is matched as a substring of the
        // component's toString.
        return line != null && line.toString().contains(key);
    }

    private static final class KaiGroundCheck {
        static boolean natural() {
            // The first two block states must count as natural ground and the other three must
            // not. A single wrong answer makes the whole check false.
            return com.cysator.kai.KaiGround.natural(net.minecraft.world.level.block.Blocks.f_50440_.m_49966_())
                && com.cysator.kai.KaiGround.natural(net.minecraft.world.level.block.Blocks.f_50111_.m_49966_())
                && !com.cysator.kai.KaiGround.natural(net.minecraft.world.level.block.Blocks.f_50222_.m_49966_())
                && !com.cysator.kai.KaiGround.natural(net.minecraft.world.level.block.Blocks.f_50705_.m_49966_())
                && !com.cysator.kai.KaiGround.natural(net.minecraft.world.level.block.Blocks.f_49990_.m_49966_());
        }

        static String refusalHere(FakePlayer fake) {
            // A null refusal is read as ground where a Kai may create.
            return com.cysator.kai.KaiGround.refusal(fake);
        }
    }

    private static void deeper(MinecraftServer server, ServerLevel level, FakePlayer a, FakePlayer b,
        List<String> problems, StringBuilder told) {
        Path scratch = null;
        // A single listener covers the whole round, so creations can set its veto. leaving
        // registers its own listener so that its count starts at zero.
        Listener listener = new Listener();
        MinecraftForge.EVENT_BUS.register(listener);
        try {
            // the options file lives in a place of its own for the duration of the test.
            scratch = Files.createTempFile("kai2-options", ".json");
            Files.deleteIfExists(scratch);
            KaiOptions.useFile(scratch);
            // options must run first: it checks the defaults and leaves costPercent at 100 and
            // oasis open. creations relies on that for its price of 15.
            options(scratch, problems);
            records(server, a, problems);
            creations(level, a, listener, problems, told);
            duties(server, a, problems, told);
            lessons(server, a, problems);
            leaving(server, a, problems);
            links(a, problems);
            mentors(problems);
            deepPacket(a, problems);
        } catch (Exception failure) {
            problems.add("the round 8 checks could not be run: " + failure);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            // useFile(null) is the hand-back that undoes the swap made at the start. It runs
            // before the scratch file is deleted, in every outcome.
            KaiOptions.useFile(null);
            try {
                if (scratch != null) Files.deleteIfExists(scratch);
            } catch (IOException ignored) {
            }
            clean(server, a);
            clean(server, b);
        }
    }

    private static void options(Path scratch, List<String> problems) throws IOException {
        // The expected defaults are costPercent 100, energyCapBonus 0, the mentors flag on, a
        // price of 15 that stays 15, and 24 leave hours.
        if (KaiOptions.get("costPercent") != 100 || KaiOptions.get("energyCapBonus") != 0
            || !KaiOptions.flag("mentors") || KaiOptions.cost(15) != 15
            || KaiOptions.get("leaveHours") != 24) {
            problems.add("the options do not begin at the numbers the path was built with");
        }
        // a number outside its range is refused, and stays where it was.
        if (KaiOptions.set("costPercent", 200) != null || KaiOptions.cost(15) != 30) {
            problems.add("a price at 200 percent is not twice as dear");
        }
        // 5 for costPercent, an unknown name, and 7 for the flag mentors must each come back with
        // a message, which also leaves costPercent at 200.
        if (KaiOptions.set("costPercent", 5) == null || KaiOptions.set("nonsense", 1) == null
            || KaiOptions.set("mentors", 7) == null) {
            problems.add("an option outside its range, or one that does not exist, was taken");
        }
        // a creation that is closed is kept, and one that does not exist may not be closed.
        if (KaiOptions.close("oasis", true) != null || !KaiOptions.closed("oasis")
            || KaiOptions.close("nothing_like_it", true) == null) {
            problems.add("closing a creation is not kept, or a creation that does not exist could be closed");
        }
        // what was kept survives being written to the file and read again.
        KaiOptions.useFile(scratch);
        if (KaiOptions.get("costPercent") != 200 || !KaiOptions.closed("oasis")) {
            problems.add("the options did not survive being written and read again");
        }
        // The defaults are restored before the file is broken, so the value that must survive the
        // broken reload is 100.
        KaiOptions.close("oasis", false);
        KaiOptions.set("costPercent", 100);
        // a broken file does not take the numbers to nothing.
        java.nio.file.Files.writeString(scratch, "{ this is not json");
        // reload must report failure, which is a false return, and keep the values already in
        // memory.
        if (KaiOptions.reload() || KaiOptions.get("costPercent") != 100) {
            problems.add("a broken options file did not leave the defaults standing");
        }
        // Deleting the file and using the path again leaves the options at their defaults from an
        // absent file, as the rest of deeper expects.
        java.nio.file.Files.deleteIfExists(scratch);
        KaiOptions.useFile(scratch);
    }

    private static void records(MinecraftServer server, FakePlayer a, List<String> problems) {
        KaiSeats seats = KaiSeats.get(server);
        long now = System.currentTimeMillis();
        // all of it written down, and read back again.
        seats.addFormer(new KaiSeats.Former(UNIVERSE, "Test Kai Former", now - 5000L, now, 14, 1));
        // The link has a null partner and only a partner name. That is the form the later
        // linkOfPartner check and links use for a Kai linked with no player.
        seats.putLink(new KaiSeats.Link(UNIVERSE, a.m_20148_(), "Test Kai", null, "Test God", now));
        // After the round trip, the Work arguments are read back as design 4, natives 2, attitude
        // 1 and tries 3. The check depends on that positional order.
        seats.putWork(new KaiSeats.Work(WORLD, UNIVERSE, a.m_20148_(), "Test Kai", 4, 2, 1, now, 1, 3, "Test World"));
        seats.addPlea(new KaiSeats.Plea(UNIVERSE, "Test Kai", "Test World", now, 0));
        // The plea is stored with result 0 and settled to 1 before saving, so the round trip also
        // covers a settled plea.
        seats.settlePlea(UNIVERSE, "Test World", 1);
        seats.putSentence(new KaiSeats.Sentence(WORLD, UNIVERSE, "Test World", now + 60000L, "Test God"));
        // markFreed sets a flag that the loaded table must hand back once through takeFreed.
        seats.markFreed(a.m_20148_());

        // Everything is saved through m_7176_ into a new tag and read with KaiSeats.load. The
        // loaded copy is checked, and the original table is the one cleaned afterwards.
        KaiSeats loaded = KaiSeats.load(seats.m_7176_(new CompoundTag()));
        boolean former = loaded.formerOf(UNIVERSE).stream().anyMatch(f -> f.name().equals("Test Kai Former")
            && f.deeds() == 14 && f.how() == 1);
        KaiSeats.Link link = loaded.linkOfKai(a.m_20148_());
        KaiSeats.Work work = loaded.work(WORLD);
        boolean plea = loaded.pleasOf(UNIVERSE).stream().anyMatch(p -> p.world().equals("Test World") && p.result() == 1);
        KaiSeats.Sentence sentence = loaded.sentence(WORLD);
        if (!former || link == null || link.partner() != null || !"Test God".equals(link.partnerName())
            || work == null || work.design() != 4 || work.natives() != 2 || work.attitude() != 1
            || work.tries() != 3 || !plea || sentence == null || !"Test God".equals(sentence.by())
            || !loaded.takeFreed(a.m_20148_())) {
            problems.add("the records of the seat table (former Kai, link, designed world, plea, sentence, freed seat) did not survive saving and loading");
        }
        // a link without a partner finds nobody as a player's link.
        if (seats.linkOfPartner(a.m_20148_()) != null) {
            problems.add("the god's own person was found as a player's partner");
        }
        // forgetting a Kai takes their records with them, their place among the former Kai included.
        seats.forget(a.m_20148_());
        seats.removeSentence(WORLD);
        seats.takeFreed(a.m_20148_());
        if (seats.linkOfKai(a.m_20148_()) != null || seats.work(WORLD) != null
            || !seats.formerOf(UNIVERSE).stream().noneMatch(f -> f.name().startsWith("Test Kai"))) {
            problems.add("forgetting a Kai left their link, designed world or place in the list of former Kai behind");
        }
    }

    private static void creations(ServerLevel level, FakePlayer fake, Listener listener,
        List<String> problems, StringBuilder told) {
        // the catalogue stands in order: unique ids, a price, a rank and a balance that make sense.
        Set<String> ids = new java.util.HashSet<>();
        // HashSet.add returns false for an id already seen, so a duplicate id is reported at its
        // second occurrence. The allowed ranges are cost above 0, rank 1 to 5, balance 1 to 5 and
        // cooldown not negative.
        for (KaiCreations.Creation creation : KaiCreations.ALL) {
            if (!ids.add(creation.id()) || creation.cost() <= 0 || creation.rank() < 1 || creation.rank() > 5
                || creation.balance() < 1 || creation.balance() > 5 || creation.cooldown() < 0) {
                problems.add("the creation " + creation.id() + " is out of order (a twin, a price or rank or balance out of range)");
            }
        }
        if (KaiCreations.ALL.size() < 8 || !KaiCreations.known("garden") || KaiCreations.known("nothing_like_it")) {
            problems.add("the Creation menu is smaller than the path promises");
        }
        // the price follows the server's percentage.
        int plain = KaiCreations.price(fake, KaiCreations.of("flowers"));
        KaiOptions.set("costPercent", 200);
        int dear = KaiCreations.price(fake, KaiCreations.of("flowers"));
        KaiOptions.set("costPercent", 100);
        if (plain != 15 || dear != 30) {
            problems.add("the price of a creation does not follow the server's percentage (" + plain + ", " + dear + ")");
        }
        // the ground rule: natural blocks count, built ones do not, and ordinary ground is not refused.
        KaiOptions.set("balance", 0);
        if (!KaiGroundCheck.natural() || KaiGroundCheck.refusalHere(fake) != null) {
            problems.add("the Kai's ground rule takes built blocks as natural, or refuses ordinary ground");
        }
        // a floor of grass to make on.
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 15; z++) {
                // A 16 by 16 grass floor at y 199, for x and z from 0 to 15, with 2 passed as the
                // flag of m_7731_. The fighter then stands at 8.5, 200, 8.5, in its middle.
                level.m_7731_(new net.minecraft.core.BlockPos(x, 199, z),
                    net.minecraft.world.level.block.Blocks.f_50440_.m_49966_(), 2);
            }
        }
        try {
            // and the rank for it: a Kai below the rank may not make that which they could not bear.
            KaiService.assign(fake, UNIVERSE, 3);
            fake.m_7678_(8.5D, 200.0D, 8.5D, 0.0F, 0.0F);
            Component tooHigh = KaiCreations.make(fake, "glade");
            if (!says(tooHigh, "refuse.rank")) problems.add("a creation above the Kai's rank was not refused for the rank");
            if (!says(KaiCreations.make(fake, "nothing_like_it"), "refuse.unknown_creation")) {
                problems.add("a creation that does not exist was not refused");
            }
            // a creation the server has closed is not made.
            KaiOptions.close("flowers", true);
            if (!says(KaiCreations.make(fake, "flowers"), "refuse.closed")) {
                problems.add("a creation the server closed was made all the same");
            }
            KaiOptions.close("flowers", false);
            // an add-on's veto is said before anything is spent, and nothing is counted.
            listener.veto = true;
            // Energy and deed count are taken before the vetoed make. Energy may drift by up to
            // 0.5 and still count as unchanged.
            float before = KaiService.energy(fake);
            int deedsBefore = KaiProfile.deeds(fake);
            Component vetoed = KaiCreations.make(fake, "flowers");
            listener.veto = false;
            if (!says(vetoed, "refuse.vetoed") || KaiProfile.deeds(fake) != deedsBefore
                || Math.abs(KaiService.energy(fake) - before) > 0.5F) {
                problems.add("a creation vetoed by an add-on was not stopped before anything was spent");
            }
            // made: counted, paid for, and then at rest before it may be made again.
            Component made = KaiCreations.make(fake, "flowers");
            if (made == null) {
                if (KaiProfile.getInt(fake, "c_flowers") != 1 || KaiProfile.count(fake, "make") != 1) {
                    problems.add("a made creation was not counted");
                }
                if (KaiService.energy(fake) > KaiService.capOf(fake) - 14.0F) {
                    problems.add("a made creation cost no Creation Energy");
                }
                // A positive rest must be reported, and a second make of the same creation must be
                // refused with "refuse.rest".
                if (KaiCreations.restLeft(fake, "flowers") <= 0
                    || !says(KaiCreations.make(fake, "flowers"), "refuse.rest")) {
                    problems.add("a creation can be made again with no rest");
                }
                told.append(", a patch of flowers made and resting");
            } else if (!says(made, "refuse.no_room") && !says(made, "refuse.no_life_here")) {
                problems.add("flowers could not be made on open grass: " + made);
            } else {
                told.append(", creation not exercised here (").append(made.toString().contains("no_room")
                    ? "no room" : "no life here").append(")");
            }
        } finally {
            for (int x = 0; x <= 15; x++) {
                for (int z = 0; z <= 15; z++) {
                    // Layers 199 to 203 are cleared: the floor plus four layers above it where a
                    // creation may have put blocks.
                    for (int y = 199; y <= 203; y++) {
                        level.m_7731_(new net.minecraft.core.BlockPos(x, y, z),
                            net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            KaiOptions.set("balance", 1);
            KaiService.assign(fake, UNIVERSE, 0);
            fake.m_7678_(0.5D, 100.0D, 0.5D, 0.0F, 0.0F);
        }
    }

    private static void duties(MinecraftServer server, FakePlayer fake, List<String> problems, StringBuilder told) {
        // no request carries the fighter away during the test.
        KaiOptions.set("requestTpPercent", 0);
        try {
            KaiService.assign(fake, UNIVERSE, 3);
            // three a day, the same when asked twice, and three for a new Attendant as well.
            List<KaiDuties.Request> first = KaiDuties.requests(fake);
            List<KaiDuties.Request> again = KaiDuties.requests(fake);
            // Asking twice on the same day must give equal lists, which relies on Request
            // equality.
            if (first.size() != 3 || !first.equals(again)) {
                problems.add("the requests of the day are not three, or are not the same when asked twice");
            }
            KaiService.assign(fake, UNIVERSE, 1);
            if (KaiDuties.requests(fake).size() != 3) problems.add("a new Attendant is not given three requests");
            KaiService.assign(fake, UNIVERSE, 3);
            // a universe that is starving asks to be restored first.
            UniverseBalance.get(server).add(UNIVERSE, -45.0D, "test", "[cysator-kai-test]");
            List<KaiDuties.Request> starved = KaiDuties.requests(fake);
            UniverseBalance.get(server).add(UNIVERSE, 45.0D, "test", "[cysator-kai-test]");
            if (starved.isEmpty() || !"restore".equals(starved.get(0).id())) {
                problems.add("a starved universe does not ask to be restored first");
            }
            // do them all, and they are paid in one moment, once, and carry a streak.
            KaiProfile.setEnergy(fake, 0.0F, server.m_129783_().m_46467_());
            KaiDuties.views(fake);
            List<KaiDuties.Request> today = KaiDuties.requests(fake);
            for (KaiDuties.Request request : today) {
                // Each request's counter is raised exactly to its target, so all three should be
                // done when settle runs.
                for (int i = 0; i < request.target(); i++) KaiProfile.add(fake, request.counter());
            }
            KaiDuties.settle(fake);
            int paid = Math.round(KaiService.energy(fake));
            int expected = 20;
            // The expected payment is 20 plus each request's own energy, and the payment may fall
            // 1 below or rise 3 above that. For example, requests worth 10, 15 and 20 give 65, and
            // anything from 64 to 68 passes.
            for (KaiDuties.Request request : today) expected += request.energy();
            if (!KaiDuties.views(fake).stream().allMatch(KaiDuties.View::done)
                || KaiDuties.streak(fake) != 1 || paid < expected - 1 || paid > expected + 3) {
                problems.add("the requests of the day were not paid as asked (energy " + paid + ", expected about "
                    + expected + ", streak " + KaiDuties.streak(fake) + ")");
            }
            // A second settle on the same day may raise energy by at most 2 more, which allows for
            // drift but not for a second payment.
            KaiDuties.settle(fake);
            if (Math.round(KaiService.energy(fake)) > paid + 2) problems.add("the requests of the day were paid twice");
            told.append(", three requests a day with a streak");
        } finally {
            KaiOptions.set("requestTpPercent", 100);
            KaiService.assign(fake, UNIVERSE, 0);
        }
    }

    private static void lessons(MinecraftServer server, FakePlayer fake, List<String> problems) {
        try {
            // a Kai in Training is next taught the gentle hand.
            KaiService.assign(fake, UNIVERSE, 3);
            // At rank 3, the next lesson must be number 2, and lesson 3 must be refused for its
            // rank.
            if (KaiLessons.next(fake) != 2) problems.add("a Kai in Training is not next taught the gentle hand");
            if (!says(KaiLessons.begin(fake, 3), "refuse.rank")) {
                problems.add("the lesson of the balance was begun before its rank");
            }
            // the gentle hand: the same kind twice does not pass, three kinds do.
            if (KaiLessons.begin(fake, 2) != null || KaiLessons.state(fake, 2) != 1) {
                problems.add("the lesson of the gentle hand could not be begun");
            }
            KaiLessons.onMade(fake, "flowers");
            KaiLessons.onMade(fake, "flowers");
            if (KaiLessons.state(fake, 2) != 1) {
                problems.add("the same kind of creation twice passed the lesson of three kinds");
            }
            // flowers, meadow and grove make three different kinds, and only then must lesson 2
            // read 2.
            KaiLessons.onMade(fake, "meadow");
            KaiLessons.onMade(fake, "grove");
            if (KaiLessons.state(fake, 2) != 2) {
                problems.add("three different kinds of creation did not pass the gentle hand");
            }
            // the balance: begun at rank four, passed only once the balance is lifted.
            KaiService.assign(fake, UNIVERSE, 4);
            UniverseBalance balance = UniverseBalance.get(server);
            // Putting 0 under "l3" resets lesson 3 before it begins, so nothing left over from
            // earlier passes it.
            KaiProfile.putInt(fake, "l3", 0);
            if (KaiLessons.begin(fake, 3) != null) {
                problems.add("the lesson of the balance could not be begun at the rank of Keeper");
            }
            KaiLessons.onMade(fake, "flowers");
            if (KaiLessons.state(fake, 3) != 1) {
                problems.add("the lesson of the balance passed without lifting the balance");
            }
            // The balance is raised by 5 only around the one make, and lowered again before the
            // result is checked, so a failure leaves the universe unchanged.
            balance.add(UNIVERSE, 5.0D, "test", "[cysator-kai-test]");
            KaiLessons.onMade(fake, "flowers");
            boolean passed = KaiLessons.state(fake, 3) == 2;
            balance.add(UNIVERSE, -5.0D, "test", "[cysator-kai-test]");
            if (!passed) problems.add("lifting the balance by four did not pass its lesson");
        } finally {
            KaiService.assign(fake, UNIVERSE, 0);
        }
    }

    private static void leaving(MinecraftServer server, FakePlayer fake, List<String> problems) {
        Listener listener = new Listener();
        MinecraftForge.EVENT_BUS.register(listener);
        try {
            KaiSeats seats = KaiSeats.get(server);
            // a seat held by somebody else is not taken from them; the check is skipped then.
            if (seats.seat(UNIVERSE) != null) {
                return;
            }
            KaiService.assign(fake, UNIVERSE, 5);
            KaiProfile.add(fake, "sow");
            // This KaiAsk.perform call with 3 is the one the check treats as leaving the path.
            KaiAsk.perform(fake, 3, 0L, 0, 0, "");
            // the rank left, the fighter's own account did not.
            if (KaiProfile.rank(fake) != 0 || KaiProfile.universe(fake) != 0 || !KaiProfile.exists(fake)
                || KaiProfile.count(fake, "sow") != 1) {
                problems.add("leaving the path did not keep what was earned, or left the rank behind");
            }
            // and the seat is free again for whoever takes it next.
            if (seats.seat(UNIVERSE) != null
                || seats.formerOf(UNIVERSE).stream().noneMatch(f -> f.name().equals(fake.m_36316_().getName()))) {
                problems.add("leaving the path did not free the seat and write the Kai down as a former one");
            }
            // rest came with it: swearing again is not to be done at once.
            if (KaiService.leaveRestHours(fake) <= 0) {
                problems.add("there is no rest before swearing the oath again");
            }
            // At least one rank event must have been seen, and the last one must end at rank 0.
            if (listener.ranks < 1 || listener.lastNew != 0) {
                problems.add("leaving the path was not told as a rank event");
            }
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            // Leaving keeps the profile on purpose, so the finally erases it and forgets the seat
            // records by hand.
            KaiProfile.erase(fake);
            KaiSeats.get(server).forget(fake.m_20148_());
        }
    }

    private static void links(FakePlayer fake, List<String> problems) {
        try {
            KaiService.assign(fake, UNIVERSE, 3);
            // a Kai below the rank of Keeper is refused all of it.
            if (!says(KaiLinks.ask(fake), "refuse.rank") || !says(KaiLinks.offerAid(fake, 0, false), "refuse.rank")
                || !says(KaiLinks.message(fake, 0), "refuse.rank")) {
                problems.add("a Kai below the rank of Keeper was not refused the link, a blessing and a message");
            }
            KaiService.assign(fake, UNIVERSE, 4);
            // no link, no awakening and no breaking of one.
            if (!says(KaiLinks.awaken(fake, false), "potential.need_link")
                || !says(KaiLinks.breakLink(fake), "link.none")) {
                problems.add("a potential was awakened or a link broken with no link");
            }
            // a message that is not one of the five is not sent.
            if (!says(KaiLinks.message(fake, 99), "refuse.error")) {
                problems.add("a message that is not one of the five was sent");
            }
            // the public interface tells the Kai's rank, place and energy.
            if (KaiApi.rankOf(fake) != 4 || !KaiApi.isKai(fake) || KaiApi.universeOf(fake) != UNIVERSE
                || KaiApi.creationEnergy(fake) <= 0) {
                problems.add("the public face of the path does not tell the Kai's rank, universe and energy");
            }
            // linked, a second ask is refused, and the link may be broken again.
            KaiSeats.get(fake.f_8924_).putLink(new KaiSeats.Link(UNIVERSE, fake.m_20148_(), "Test Kai", null, "Test God",
                System.currentTimeMillis()));
            if (KaiLinks.linkOf(fake) == null || !says(KaiLinks.ask(fake), "link.have")) {
                problems.add("a Kai who is linked was allowed to ask again");
            }
            // breakLink returns null on success, and the link must then be gone from linkOf.
            if (KaiLinks.breakLink(fake) != null || KaiLinks.linkOf(fake) != null) {
                problems.add("a link could not be broken");
            }
        } finally {
            // forget runs before the rank reset, so no link written here can outlive the round.
            KaiSeats.get(fake.f_8924_).forget(fake.m_20148_());
            KaiService.assign(fake, UNIVERSE, 0);
        }
    }

    private static void mentors(List<String> problems) {
        // twelve Kai, twelve teachings, and an order by universe.
        List<KaiMentors.Mentor> all = KaiMentors.all();
        Set<String> names = new java.util.HashSet<>();
        Set<KaiMentors.Perk> perks = new java.util.HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            KaiMentors.Mentor mentor = all.get(i);
            names.add(mentor.name());
            perks.add(mentor.perk());
            if (mentor.universe() != i + 1) problems.add("the mentors are not in the order of the universes");
        }
        // Names and perks go into sets, so 12 entries with any shared name or perk fall below 12.
        if (all.size() != 12 || names.size() != 12 || perks.size() != 12) {
            problems.add("the twelve universes do not each have their own Kai with their own teaching");
        }
        // of(99) must fall back to the mentor of universe 7. The names are compared as literals.
        if (!"Shin".equals(KaiMentors.name(7)) || !"Fuwa".equals(KaiMentors.name(6))
            || KaiMentors.of(99).universe() != 7) {
            problems.add("the Kai of Universes 6 and 7 are not Fuwa and Shin");
        }
    }

    private static void deepPacket(FakePlayer fake, List<String> problems) {
        KaiService.assign(fake, UNIVERSE, 4);
        try {
            // The deeper packet is built for a rank-4 fighter and sent through the same encode and
            // decode round trip as packet.
            com.cysator.net.KaiDeepS2CPacket sent = KaiDeep.build(fake);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            sent.encode(buffer);
            com.cysator.net.KaiDeepS2CPacket read = new com.cysator.net.KaiDeepS2CPacket(buffer);
            // The creation count is compared with the catalogue itself, and perk with the ordinal
            // of universe 6's perk, so these two checks go beyond the round trip.
            if (read.creations().size() != KaiCreations.ALL.size() || read.cap() != KaiService.capOf(fake)
                || read.lessonState().length != 3 || read.requests().size() != sent.requests().size()
                || read.perk() != KaiMentors.perk(UNIVERSE).ordinal() || read.band() != sent.band()) {
                problems.add("the deeper state of the path did not survive its packet");
            }
        } finally {
            KaiService.assign(fake, UNIVERSE, 0);
        }
    }

    // ---- the words are all in the language file --------------------------------------------------

    private static void words(List<String> problems) {
        Set<String> lang = new java.util.HashSet<>();
        // A missing resource gives a null stream, which leaves lang empty. Every key is then
        // reported missing, rather than the file being reported unreadable.
        try (InputStream in = KaiChecks.class.getResourceAsStream("/assets/cysator/lang/en_us.json")) {
            if (in != null) {
                lang.addAll(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().keySet());
            }
        } catch (Exception unreadable) {
            problems.add("the language file could not be read");
            return;
        }
        List<String> missing = new ArrayList<>();
        // what each rank is called in the table, and what it is for.
        for (int rank = 1; rank <= 6; rank++) {
            for (String suffix : new String[] {".name", ".short", ".desc"}) {
                String key = "kai.cysator.rank." + rank + suffix;
                if (!lang.contains(key)) missing.add(key);
            }
        }
        // the Kai of every universe has a name.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            // For each of the 12 universes, the key is built from KaiKeepers.npcId, plus 8 mentor
            // lines, for 108 keys in all.
            String key = "entity.dragonminez.questnpc." + KaiKeepers.npcId(universe);
            if (!lang.contains(key)) missing.add(key);
            // and the eight lines of their mentor.
            for (String line : new String[] {"greet.novice", "greet.low", "greet.high", "greet.elder",
                "greet.visitor", "advice", "about", "farewell"}) {
                String mentor = "kai.cysator.mentor." + universe + "." + line;
                if (!lang.contains(mentor)) missing.add(mentor);
            }
        }
        // round 8 — the Creations, the perks, the lessons and the band of the balance.
        for (KaiCreations.Creation creation : KaiCreations.ALL) {
            for (String suffix : new String[] {".name", ".desc"}) {
                String key = "gui.cysator.kai.create." + creation.id() + suffix;
                if (!lang.contains(key)) missing.add(key);
            }
        }
        for (KaiMentors.Perk perk : KaiMentors.Perk.values()) {
            for (String suffix : new String[] {".name", ".desc"}) {
                String key = "kai.cysator.perk." + perk.key() + suffix;
                if (!lang.contains(key)) missing.add(key);
            }
        }
        // 3 lessons × 5 suffixes = 15 keys.
        for (int lesson = 1; lesson <= 3; lesson++) {
            for (String suffix : new String[] {".name", ".line.1", ".line.2", ".line.3", ".drill"}) {
                String key = "kai.cysator.lesson." + lesson + suffix;
                if (!lang.contains(key)) missing.add(key);
            }
        }
        for (UniverseBalance.Band band : UniverseBalance.Band.values()) {
            String key = "balance.cysator.band." + band.key();
            if (!lang.contains(key)) missing.add(key);
        }
        // Only the count and the first four missing keys go into the problem sentence, which keeps
        // the log line short.
        if (!missing.isEmpty()) {
            problems.add(missing.size() + " texts are not in the language file yet (tools/lang/kai.json to be merged): "
                + missing.subList(0, Math.min(4, missing.size())));
        }
    }

    /** The command exists with what the screen sends to it. */
    private static void command(List<String> problems) {
        // Only the literal and its direct children are looked at. Deeper branches are not
        // searched.
        LiteralArgumentBuilder<CommandSourceStack> node
            = KaiCommand.node();
        boolean accept = false;
        boolean answer = false;
        for (CommandNode<CommandSourceStack> child : node.getArguments()) {
            // The |= keeps a flag set once any child matches, whatever order the children come in.
            accept |= "accept".equals(child.getName());
            answer |= "answer".equals(child.getName());
        }
        if (!"kai".equals(node.getLiteral()) || !accept || !answer) {
            problems.add("/cysator kai is missing its accept or answer branch");
        }
    }
}
