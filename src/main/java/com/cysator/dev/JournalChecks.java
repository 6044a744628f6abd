/*
 * Runs a self-test of the journal on one fake player, and logs either a single summary or the list
 * of problems found. run builds the fighter and a 33 by 33 floor at y 219, then pins the shared
 * statics Journal.dayShift, Omens.forced and Journal.testFighter. It then calls eight checks in a
 * fixed order, because later checks read what earlier ones left behind: kept expects the rose
 * seam, the hunter title and Grudge 2. Each check appends text to one shared problems list instead
 * of throwing. A finally block always removes spawned entities and the floor and resets the
 * statics.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.MasterFusionService;
import com.cysator.CysaTor;
import com.cysator.journal.Bounties;
import com.cysator.journal.Journal;
import com.cysator.journal.JournalTest;
import com.cysator.journal.Missions;
import com.cysator.journal.Omens;
import com.cysator.journal.Regalia;
import com.cysator.journal.Regimens;
import com.cysator.journal.Renown;
import com.cysator.journal.Rival;
import com.cysator.journal.Study;
import com.cysator.journal.Voyages;
import com.cysator.journal.Writs;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Self-test of the journal, run on a fake player standing on a temporary
 * floor high above the origin. Problems found are logged together at the end.
 */
public final class JournalChecks {

    /**
     * Only static checks live here, so the class is never instantiated.
     */
    private JournalChecks() {
    }

    /**
     * brought stores an old-layout journal under this key in the player's persisted data, and then
     * expects Journal.of to bring it over from there.
     */
    private static final String ROOT = "CysaTorJournal";

    /**
     * Builds the test fighter and makes its stats strong enough to win fights and pay lessons.
     * Because the profile is fixed, every run asks the factory for the same fake player.
     */
    private static FakePlayer fighter(ServerLevel level) {
        GameProfile profile = new GameProfile(
                java.util.UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"), "[cysator-journal-test]");
        FakePlayer fake = FakePlayerFactory.get(level, profile);
        // If the fake player has no stats capability, none of this runs; run detects that case
        // itself and stops.
        StatsProvider.get(StatsCapability.INSTANCE, fake).ifPresent(data -> {
            data.getCharacter().setRace("human");
            data.getCharacter().setCharacterClass("warrior");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            data.getStats().setStrength(400);
            data.getResources().setPowerRelease(100);
            // Energy is set last, from getMaxEnergy, so that the maximum already reflects the
            // race, class and strength set above.
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
        });
        // Puts the fighter at 0.5, 220, 0.5, the centre of the block just above the floor layer at
        // y 219, so it stands on the floor when it is placed.
        fake.m_7678_(0.5, 220.0, 0.5, 0.0F, 0.0F);
        return fake;
    }

    /**
     * Lays the floor layer at y 219 from -16 to 16 on both axes, which is 33 by 33 = 1089 blocks.
     * When give is true it places the first block state; when false it places the second, which
     * takes the floor away.
     */
    private static void floor(ServerLevel level, boolean give) {
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.m_7731_(new BlockPos(x, 219, z),
                        (give ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 2);
            }
        }
    }

    /**
     * Finds living entities within 40 blocks of the fighter's box that carry the given persistent
     * tag. Entities that are no longer alive are filtered out, so a killed mark no longer counts
     * toward its band.
     */
    private static List<LivingEntity> tagged(ServerLevel level, FakePlayer fighter, String tag) {
        return level.m_6443_(LivingEntity.class, fighter.m_20191_().m_82400_(40.0),
                e -> e.m_6084_() && e.getPersistentData().m_128403_(tag));
    }

    /**
     * Reads one writ slot as nested compounds keyed by universe and slot; for example, universe 7
     * slot 0 is writs["U7"]["S0"]. An empty result is treated as "no writ posted there".
     */
    private static CompoundTag board(Journal.State state, int universe, int slot) {
        return state.writs.m_128469_("U" + universe).m_128469_("S" + slot);
    }

    /**
     * Entry point; each check below both adds to problems and builds on the journal state left by
     * the one before it.
     */
    public static void run(ServerLevel level) {
        FakePlayer fighter = fighter(level);
        try {
            // Probes the capability once; without it no check could read training points, so the
            // whole test is skipped with a warning.
            StatsData probe = StatsProvider.get(StatsCapability.INSTANCE, fighter).orElse(null);
            if (probe == null) {
                CysaTor.LOGGER.warn("[SelfTest] Journal: no stats on fake players here; not exercised.");
                return;
            }
            List<String> problems = new ArrayList<>();
            // Pins the day offset, forces the Red Sky omen and drops any cached journal, so every
            // run starts from the same fresh state whatever the real clock says.
            Journal.dayShift = 0L;
            Omens.forced = Omens.Omen.RED_SKY;
            Journal.forget(fighter);
            Journal.testFighter = fighter;

            // The floor must exist before any check spawns or summons entities next to the
            // fighter.
            floor(level, true);
            renown(fighter, problems);
            disciplines(fighter, probe, problems);
            // writs and nemesis return a phrase describing what actually came, such as the mark's
            // kind and band size. The summary log splices these phrases in.
            String onWrits = writs(level, fighter, probe, problems);
            String onNemesis = nemesis(level, fighter, probe, problems);
            regaliaAndVoyages(fighter, problems);
            kept(fighter, problems);
            brought(fighter, problems);

            if (problems.isEmpty()) {
                // The 48 passed in here is the chronicle cap that renown checks against.
                CysaTor.LOGGER.info("[SelfTest] Journal: a first landing lit the universe's ray and paid 40, "
                                + "a new world 4, the same world nothing, the third world found the relic; rank 2 at "
                                + "100 renown and the twelfth held back for twelve charted universes; the chronicle "
                                + "keeps its last {} lines; a lesson was done by exactly its goal, paid in full on a "
                                + "Breath and a quarter without, the proving stamped the seal and opened the next "
                                + "grade; Breaths came back by the clock; {}; {}; a title, a seam and a bought look "
                                + "were worn only when owned; a voyage round the eleven outer universes brought its "
                                + "relic home; what is kept read back the same, and a journal of the old layout came "
                                + "over with its title, its nemesis and its tickets as Starmarks.",
                        48, onWrits, onNemesis);
            } else {
                // A single line lists every problem, so one failing check does not hide the
                // others.
                CysaTor.LOGGER.error("[SelfTest] Journal: {}", problems);
            }
        } catch (Throwable t) {
            // A Throwable is caught, not just an Exception, so that a missing class or a linkage
            // error from an optional mod still reaches the log and the cleanup below still runs.
            CysaTor.LOGGER.error("[SelfTest] Journal could not be exercised: {}", t.toString(), t);
        } finally {
            // Dropping the active writ can itself fail. The exception is swallowed so that the
            // entity sweep, the floor removal and the static reset below always happen.
            try {
                Writs.drop(fighter);
            } catch (RuntimeException ignored) {
            }
            // Sweeps a wider radius than tagged uses (48 against 40), and does not check liveness,
            // so any rival or bounty entity left near the fighter is removed.
            for (LivingEntity left : level.m_6443_(LivingEntity.class,
                    fighter.m_20191_().m_82400_(48.0), e -> e.getPersistentData().m_128403_("cysator_rival")
                            || e.getPersistentData().m_128403_("cysator_bounty"))) {
                left.m_146870_();
            }
            floor(level, false);
            Journal.testFighter = null;
            Journal.dayShift = 0L;
            Omens.forced = null;
            // Forgetting last means no test journal stays cached for the fake player after the
            // run.
            Journal.forget(fighter);
        }
    }

    /**
     * Checks a fresh journal, then what landings pay, then ranks and the chronicle cap. At the end
     * it forgets the journal so that disciplines starts from zero.
     */
    private static void renown(FakePlayer fighter, List<String> problems) {
        Journal.State state = Journal.of(fighter);
        // A fresh journal must read renown 0, rank 1, three Breaths and an empty chronicle.
        if (state.renown != 0L || Renown.rank(state) != 1 || state.breath != 3
                || !state.lines.isEmpty()) {
            problems.add("a fresh journal: renown " + state.renown + ", rank " + Renown.rank(state)
                    + ", breath " + state.breath + ", lines " + state.lines.size());
        }

        JournalTest.landing(fighter, 6, 9001L, "Sadala");
        // Renown is read after each landing, so each gain is a difference: first 40, then 4 for a
        // new world, then 0 for the same world again.
        long firstGain = state.renown;
        // Bit 1 of universe 6's ray is expected after the first landing there.
        boolean relicLit = (state.rays[6] & 1) != 0;
        JournalTest.landing(fighter, 6, 9002L, "Second World");
        long secondGain = state.renown - firstGain;
        JournalTest.landing(fighter, 6, 9002L, "Second World");
        long thirdGain = state.renown - firstGain - secondGain;
        // Count the lines the third world's landing adds.
        int linesNow = state.lines.size();
        JournalTest.landing(fighter, 6, 9003L, "Third World");
        // Landing on a third distinct world is expected to grant relic 5 and set bit 8 of universe
        // 6's ray.
        boolean relicFound = Voyages.has(state, 5) && (state.rays[6] & 8) != 0;

        if (firstGain != 40L || !relicLit
                || secondGain != 4L || thirdGain != 0L || !relicFound
                || state.lines.size() != linesNow + 2) {
            problems.add("landings: first " + firstGain + " (ray " + relicLit + "), a new world " + secondGain
                    + ", the same again " + thirdGain + ", relic on the third " + relicFound
                    + ", lines " + (state.lines.size() - linesNow));
        }

        JournalTest.setRenown(fighter, 100L);
        int rankAt100 = Renown.rank(state);
        // At 30000 renown the rank is expected to stop at 11 while only universe 6 is charted.
        // Lighting a ray in all twelve universes then lets it reach 12.
        JournalTest.setRenown(fighter, 30_000L);
        int rankMore = Renown.rank(state);
        // Light a ray in every universe so that all twelve count as charted.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            JournalTest.lightRay(fighter, universe, 5);
        }
        int rankEverywhere = Renown.rank(state);
        if (rankAt100 != 2 || rankMore != 11 || rankEverywhere != 12
                || Renown.charted(state) != 12 || state.lines.size() > 48) {
            problems.add("ranks: at 100 renown " + rankAt100 + ", at 30000 with one universe charted "
                    + rankMore + ", with twelve " + rankEverywhere + ", lines " + state.lines.size());
        }
        // Forget and reload so that the next check sees a journal with no renown, lines or rays.
        Journal.forget(fighter);
        Journal.of(fighter);
    }

    /**
     * Walks the tide regimen: a lesson done exactly at its goal, pay with and without a Breath,
     * the proving spar, the seal and promotion, and finally Breath coming back over time. It ends
     * by forsaking the regimen.
     */
    private static void disciplines(FakePlayer fighter, StatsData probe, List<String> problems) {
        Journal.State state = Journal.of(fighter);

        // The tide regimen should open with a dash lesson of fifteen that
        // cannot be reported before it is done.
        Component chosen = JournalTest.pledge(fighter, "tide");
        Journal.Entry step1 = state.lesson;
        // A null return from report means nothing was reported; that is what an unfinished lesson
        // must give.
        if (chosen == null || step1 == null || !"dash".equals(step1.id)
                || step1.goal != 15 || JournalTest.report(fighter) != null) {
            problems.add("the pledge: lesson " + (step1 == null ? null : step1.id + " " + step1.goal)
                    + ", an unfinished lesson reported");
            return;
        }

        // 14 dashes leave the goal of 15 one short. The next 5 bring the raw count to 19, but have
        // must then read exactly 15, so progress stops at the goal.
        Journal.progress(fighter, Missions.Trigger.DASHES, step1.goal - 1L);
        boolean shortOfGoal = step1.done();
        Journal.progress(fighter, Missions.Trigger.DASHES, 5L);
        float before = probe.getResources().getTrainingPoints();
        // The full pay is computed before the report, from Regimens.lessonPay with the Breath flag
        // set, and compared with the real change in training points within 1.
        long full = Regimens.lessonPay(fighter, 0, true);
        boolean reported = JournalTest.report(fighter) != null;
        float paid = probe.getResources().getTrainingPoints() - before;
        if (shortOfGoal || step1.have != step1.goal || !reported || Math.abs(paid - full) > 1F
                || state.breath != 2 || state.step != 1
                || JournalTest.report(fighter) != null) {
            problems.add("a lesson: done one deed short " + shortOfGoal + ", have " + step1.have + "/"
                    + step1.goal + ", paid " + paid + " of " + full + ", breath " + state.breath
                    + ", step " + state.step);
        }

        // Spend the remaining Breaths on the next lessons; the last report
        // runs dry and should pay the reduced amount.
        float paidNoBreath = 0F;
        // Three more lessons: the first two spend Breaths 2 and 1, and the third finds none left.
        // Only the last iteration's pay is kept, so paidNoBreath is the dry report's pay.
        for (int i = 1; i < 4; i++) {
            JournalTest.finishLesson(fighter);
            before = probe.getResources().getTrainingPoints();
            JournalTest.report(fighter);
            paidNoBreath = probe.getResources().getTrainingPoints() - before;
        }
        long oneReport = Regimens.lessonPay(fighter, 0, false);
        // After four lessons the regimen is expected to stop at the "prove" lesson, with DAILIES
        // counting exactly 4.
        boolean stuck = state.lesson != null && "prove".equals(state.lesson.id);
        if (state.breath != 0 || Math.abs(paidNoBreath - oneReport) > 1F || !stuck
                || state.total(Missions.Trigger.DAILIES) != 4L) {
            problems.add("the regimen: breath " + state.breath + ", the dry lesson paid " + paidNoBreath
                    + " of " + oneReport + ", at the proving " + stuck + ", lessons reported " + state.total(Missions.Trigger.DAILIES));
        }

        // A spar won through Dragon Block Noea should be counted by the journal;
        // if it is not, the spar is counted by hand so the proving can go on.
        int marksBefore = state.starmarks;
        // Snapshots taken before the spar, so the seal's reward is measured as exact differences.
        long renownBefore = state.renown;
        long sparsBefore = state.total(Missions.Trigger.SPARS_WON);
        try {
            // LinkageError is caught as well, so the check still runs when the Noea classes cannot
            // be loaded.
            com.butterjaffa.noeabosses.MasterFusionService.recordSparVictory(fighter, "roshi");
        } catch (RuntimeException | LinkageError ignored) {
            // Noea is optional here.
        }
        if (state.total(Missions.Trigger.SPARS_WON) != sparsBefore + 1L) {
            problems.add("a spar won in Dragon Block Noea's sparring was not counted by the journal "
                    + "(spars won: " + state.total(Missions.Trigger.SPARS_WON) + ", before it " + sparsBefore + ")");
            // Without the counted spar the proving lesson could not finish, so one spar is added
            // by hand after recording the problem.
            Journal.progress(fighter, Missions.Trigger.SPARS_WON, 1L);
        }

        // Reporting the proving is expected to stamp tide's seal, and pledging tide again to start
        // grade 1 with a lesson goal of 30. The seal also pays 2 Starmarks and 50 renown.
        boolean sealed = JournalTest.report(fighter) != null;
        JournalTest.pledge(fighter, "tide");
        boolean promoted = state.seals.m_128451_("tide") == 1
                && state.starmarks == marksBefore + 2
                && state.renown == renownBefore + 50L
                && state.grade == 1 && state.lesson != null && state.lesson.goal == 30;
        if (!sealed || !promoted) {
            problems
                    .add("the seal: stamped " + sealed + ", grade held " + state.seals.m_128451_("tide")
                    + ", Starmarks +" + (state.starmarks - marksBefore)
                    + ", renown +" + (state.renown - renownBefore)
                    + ", pledged again at grade " + state.grade + " with a lesson of "
                    + (state.lesson == null ? null : state.lesson.goal));
        }

        // A Breath whose time has passed comes back, and a grant stops at the most.
        state.breath = 0;
        // Sets the Breath timer one second in the past. Journal.of must then restore one Breath,
        // giving 1.
        state.breathAt = System.currentTimeMillis() - 1000L;
        Journal.of(fighter);
        int afterHours = state.breath;
        // Granting 9 Breaths must stop at 3 and clear the timer to 0.
        JournalTest.grantBreath(fighter, 9);
        if (afterHours != 1 || state.breath != 3 || state.breathAt != 0L) {
            problems.add("Breath: back after its hours " + afterHours + ", given beyond the most "
                    + state.breath);
        }
        // Forsaking the regimen here lets kept pledge a different one.
        Regimens.forsake(fighter);
    }

    /**
     * Exercises Universe 7's writ board: it stays as posted, a writ from another universe is
     * refused, a mark is hunted to its sealing, and a survey is counted per distinct world. It
     * also checks faction standing.
     */
    private static String writs(ServerLevel level, FakePlayer fighter, StatsData probe,
            List<String> problems) {
        Journal.State state = Journal.of(fighter);
        JournalTest.open(fighter, 2, 7);
        int kind0 = board(state, 7, 0).m_128451_("Kind");
        long dealt0 = board(state, 7, 0).m_128454_("PostedAt");
        // Opening the board a second time must not redeal it: kind and post time must match, and
        // slots 0 and 2 must be non-empty.
        JournalTest.open(fighter, 2, 7);
        if (board(state, 7, 0).m_128456_() || board(state, 7, 2).m_128456_()
                || board(state, 7, 0).m_128451_("Kind") != kind0
                || board(state, 7, 0).m_128454_("PostedAt") != dealt0) {
            problems.add("the board of Universe 7 did not stay as posted");
        }

        // A writ of Universe 6 taken while in Universe 7 should be refused.
        JournalTest.postWrit(fighter, 6, 0, 3);
        // takeWrit returns a message when it refuses, and null when it accepts; the check below
        // expects refused to be non-null.
        Component refused = JournalTest.takeWrit(fighter, 6, 0);
        JournalTest.postWrit(fighter, 7, 0, 0);
        JournalTest.postWrit(fighter, 7, 1, 3);
        // The expected pay for writ 0 is eight times the fighter's base TP, rounded; for example,
        // a base of 50.3 gives round(402.4) = 402.
        long expected0 = Math.round(Journal.baseTp(fighter) * 8.0);
        float beforeTp = probe.getResources().getTrainingPoints();
        int marksBefore = state.starmarks;
        long sealedBefore = state.total(Missions.Trigger.BOUNTIES);

        // Take the mark's writ first.
        Component took = JournalTest.takeWrit(fighter, 7, 0);
        boolean marked = Bounties.hunting(fighter);
        // A second writ taken during the hunt should be refused.
        JournalTest.takeWrit(fighter, 7, 1);
        // If slot 1 became the active writ, the hunt was not guarding against a second writ.
        boolean dualSlate = state.writs.m_128469_("Active").m_128451_("Slot") == 1;

        boolean summoned = JournalTest.summonMark(fighter);
        List<LivingEntity> gang = tagged(level, fighter, "cysator_bounty");
        // The mark is the band member whose entity type id contains "saga_outlaw_"; at least one
        // other member must be with it.
        LivingEntity target = gang.stream()
                .filter(e -> e.m_6095_().m_20675_().contains("saga_outlaw_")).findFirst().orElse(null);
        String markActor = "no mark came";
        if (!marked || dualSlate || !summoned || target == null || gang.size() < 2) {
            problems.add("the hunt: begun " + marked + " (" + (took == null ? null : took.getString())
                    + "), a second writ taken beside it " + dualSlate + ", stepped out " + summoned
                    + ", band " + gang.size());
        } else {
            // Builds the summary phrase from the mark's kind and the size of the rest of its band;
            // for example, a kind x with two others reads "x and 2".
            markActor = target.m_6095_().m_20675_().replace("entity.cysator.saga_outlaw_", "")
                    + " and " + (gang.size() - 1);
            // Kill the mark outright.
            target.m_6074_();
            // Killing the mark must seal slot 0 and pay expected0 within 1. It must also add one
            // Starmark and one BOUNTIES, remove the whole band, raise standing in 7 to 1, and
            // clear Active.
            float paidTp = probe.getResources().getTrainingPoints() - beforeTp;
            boolean cleared = tagged(level, fighter, "cysator_bounty").isEmpty();
            if (board(state, 7, 0).m_128454_("SealedAt") <= 0L || Math.abs(paidTp - expected0) > 1F
                    || state.starmarks != marksBefore + 1 || !cleared
                    || state.total(Missions.Trigger.BOUNTIES) != sealedBefore + 1L
                    || Writs.standing(state, 7) != 1 || state.writs.m_128441_("Active")) {
                problems.add("the mark's writ: sealed " + (board(state, 7, 0).m_128454_("SealedAt") > 0L)
                        + ", paid " + paidTp + " of " + expected0 + ", Starmarks +" + (state.starmarks - marksBefore)
                        + ", gang gone " + cleared + ", standing " + Writs.standing(state, 7));
            }
            // A sealed writ cannot be taken a second time.
            Component twice = JournalTest.takeWrit(fighter, 7, 0);
            // Taking a sealed writ again must be refused with a message and must not start a hunt.
            if (Bounties.hunting(fighter) || twice == null) {
                problems.add("a sealed writ could be taken again");
            }
        }

        // A survey counts different worlds only: the same world twice leaves
        // it open, a second world seals it.
        JournalTest.takeWrit(fighter, 7, 1);
        JournalTest.landing(fighter, 7, 7101L, "Survey One");
        JournalTest.landing(fighter, 7, 7101L, "Survey One");
        // Landing twice on world 7101 counts once: Have is 1 and SealedAt stays 0. Landing on 7102
        // must then set SealedAt.
        boolean stillOpen = board(state, 7, 1).m_128454_("SealedAt") == 0L
                && board(state, 7, 1).m_128451_("Have") == 1;
        JournalTest.landing(fighter, 7, 7102L, "Survey Two");
        boolean sealedNow = board(state, 7, 1).m_128454_("SealedAt") > 0L;
        if (!stillOpen || !sealedNow) {
            problems.add("the survey: after one world twice still open " + stillOpen
                    + ", after a second sealed " + sealedNow);
        }

        // Standing 8 in Universe 6 lights its ray and earns its faction title.
        JournalTest.setStanding(fighter, 6, 8);
        Regalia.Title keyed = Regalia.title("faction_6");
        // refused was taken earlier, from the universe 6 writ. Standing 8 in universe 6 must set
        // bit 4 of its ray and earn the faction_6 title.
        if (refused == null || Bounties.hunting(fighter) || (state.rays[6] & 4) == 0
                || keyed == null || !Regalia.earned(state, keyed)) {
            problems.add("factions: a writ of Universe 6 taken from Universe 7 " + (refused == null)
                    + ", trusted there lights its ray " + ((state.rays[6] & 4) != 0));
        }
        // The text returned here is spliced into run's success log.
        return "a writ of another universe was refused, a mark's (" + markActor
                + ") was hunted to its sealing and paid as shown, a second writ beside it was refused, a survey "
                + "counted two different worlds";
    }

    /**
     * Summons the nemesis with seeded study notes and checks what beating it pays. Then it summons
     * and bests universe 6's champion. Both entities carry the cysator_rival tag.
     */
    private static String nemesis(ServerLevel level, FakePlayer fighter, StatsData probe,
            List<String> problems) {
        Journal.State state = Journal.of(fighter);
        Rival.ready(fighter);
        // Seed the study notes with thirty melee blows.
        CompoundTag study = new CompoundTag();
        study.m_128405_("Melee", 30);
        // Writing Study straight into the rival compound means Study.answers can only have learned
        // from these notes.
        state.rival.m_128365_("Study", study);

        // challenge returns null when the nemesis comes; any component it returns is a refusal and
        // is reported as text.
        Component refusal = Rival.challenge(fighter);
        List<LivingEntity> gang = tagged(level, fighter, "cysator_rival");
        LivingEntity rival = gang.stream().findFirst().orElse(null);
        if (refusal != null || rival == null) {
            problems.add("the nemesis did not come: " + (refusal == null ? "no entity" : refusal.getString()));
            return "the nemesis was not exercised";
        }
        String name = state.rival.m_128461_("Name");
        float beforeTp = probe.getResources().getTrainingPoints();
        long renownBefore = state.renown;
        // A blow of twenty times its health; the nemesis should be gone after it.
        rival.m_6469_(level.m_269111_().m_269264_(), rival.m_21233_() * 20F);
        boolean withdrew = !rival.m_6084_() || rival.m_213877_();
        // The thirty melee notes should have trained Iron Hide.
        boolean hidden = Study.answers(state).contains(Study.Answer.IRON_HIDE);

        // Beating the nemesis must raise Grudge to 2, count one RIVAL_WINS, pay some TP and
        // exactly 30 renown. A second challenge straight after must be refused.
        if (!withdrew || state.rival.m_128451_("Level") != 2
                || state.total(Missions.Trigger.RIVAL_WINS) != 1L
                || probe.getResources().getTrainingPoints() <= beforeTp
                || state.renown != renownBefore + 30L || !hidden || Rival.challenge(fighter) == null) {
            problems.add("the nemesis: still there " + !rival.m_213877_() + ", grudge " + state.rival.m_128451_("Level")
                    + ", renown +" + (state.renown - renownBefore) + ", answered the fists " + hidden);
        }

        // Call the champion of Universe 6 and best it for its ray.
        Component landed = JournalTest.champion(fighter, 6);
        List<LivingEntity> champions = tagged(level, fighter, "cysator_rival");
        LivingEntity champion = champions.stream().findFirst().orElse(null);
        if (landed != null || champion == null) {
            problems.add("the champion did not come: " + (landed == null ? "no entity" : landed.getString()));
        } else {
            champion.m_6469_(level.m_269111_().m_269264_(), champion.m_21233_() * 20F);
            // Besting the champion must set bit 0x10 of universe 6's ray, count one CHAMPIONS, and
            // end the fight.
            if ((state.rays[6] & 0x10) == 0
                    || state.total(Missions.Trigger.CHAMPIONS) != 1L || Rival.fighting(fighter)) {
                problems.add("the champion bested: ray " + ((state.rays[6] & 0x10) != 0)
                        + ", counted " + state.total(Missions.Trigger.CHAMPIONS));
            }
        }
        return "the nemesis " + name + " came when called, withdrew at their last breath, is at Grudge 2 with "
                + "Iron Hide trained against thirty blows of the fist, and the champion of Universe 6 was bested for "
                + "its ray";
    }

    /**
     * Checks titles and seams as both earned and bought, then a voyage through all twelve
     * universes, then the Open Road omen.
     */
    private static void regaliaAndVoyages(FakePlayer fighter, List<String> problems) {
        Journal.State state = Journal.of(fighter);
        // The hunter title is refused before 250 defeats and worn after.
        boolean wore = Regalia.wear(fighter, "hunter");
        // Writing DEFEAT straight into totals reaches the 250 that the hunter title needs.
        state.totals.put(Missions.Trigger.DEFEAT.name(), 250L);
        boolean electedOk = Regalia.wear(fighter, "hunter") && "hunter".equals(state.title);
        // Find the rose and ember seams.
        int rose = -1;
        int ember = -1;
        for (int i = 0; i < Regalia.SEAMS.size(); i++) {
            if (Regalia.SEAMS.get(i).id().equals("rose")) rose = i;
            if (Regalia.SEAMS.get(i).id().equals("ember")) ember = i;
        }
        // With three Starmarks and no renown, ember is refused for want of
        // rank and rose for want of Starmarks.
        state.starmarks = 3;
        state.renown = 0L;
        // wearSeam returns a message on refusal, and trim must stay empty.
        boolean unranked = Regalia.wearSeam(fighter, ember) != null && state.trim.isEmpty();
        boolean poor = Regalia.wearSeam(fighter, rose) != null && state.trim.isEmpty();
        // Twenty Starmarks buy rose.
        state.starmarks = 20;
        Regalia.wearSeam(fighter, rose);
        // Rose costs 12 Starmarks: 20 go in and 8 must be left.
        boolean bought = "rose".equals(state.trim) && state.starmarks == 8;
        if (wore || !electedOk || !unranked || !poor || !bought) {
            problems.add("regalia: a title worn early " + wore + ", once earned " + electedOk
                    + ", a rank's seam without the rank refused " + unranked
                    + ", a seam too dear refused " + poor
                    + ", bought and worn " + state.trim + " leaving " + state.starmarks + " Starmarks");
        }

        // Set out on a voyage, then land twice in each of the twelve universes.
        Component behind = JournalTest.setOut(fighter, 7);
        // Both setOut calls are expected to return a message; the landings that follow are
        // expected to complete a voyage.
        Component under = JournalTest.setOut(fighter, 0);
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            // Ids 5001 to 5012 give each universe its own world. The second landing on the same
            // world repeats it.
            JournalTest.landing(fighter, universe, 5000L + universe, "World " + universe);
            JournalTest.landing(fighter, universe, 5000L + universe, "World " + universe);
        }
        // Coming home means no voyage in progress, long_ring marked done, relic 19 held, and
        // VOYAGES counted once.
        boolean home = state.voyages.m_128461_("Id").isEmpty()
                && state.voyages.m_128469_("Done").m_128471_("long_ring")
                && Voyages.has(state, 19)
                && state.total(Missions.Trigger.VOYAGES) == 1L;
        if (behind == null || !home || under == null) {
            problems.add("the voyage: under way " + state.voyages.m_128461_("Id") + " leg "
                    + state.voyages.m_128451_("Leg") + " (" + state.voyages.m_128451_("Have") + "), relic "
                    + Voyages.has(state, 19));
        }

        // Under Open Road a first jump pays 30 renown, and an omen is the
        // same for the same arguments.
        Omens.forced = Omens.Omen.OPEN_ROAD;
        long renownBefore = state.renown;
        JournalTest.chronicle(fighter, "jump", "6");
        long crossed = state.renown - renownBefore;
        Omens.forced = Omens.Omen.RED_SKY;
        // The second condition checks that Omens.of returns the same omen for the same two
        // arguments.
        if (crossed != 30L || Omens.of(100L, 7L) != Omens.of(100L, 7L)) {
            problems.add("the omen Open Road made a first jump pay " + crossed + " renown, not 30");
        }
    }

    /**
     * Takes a snapshot, forces a reload from storage, and compares the values read back. It relies
     * on the trim, title and grudge set by the earlier checks.
     */
    private static void kept(FakePlayer fighter, List<String> problems) {
        Journal.State state = Journal.of(fighter);
        JournalTest.pledge(fighter, "whisker");
        long renown = state.renown;
        int rays = state.rays[6];
        int lines = state.lines.size();
        long relics = state.relics;
        int standing = Writs.standing(state, 7);

        Journal.reload(fighter);
        Journal.State read = Journal.of(fighter);
        // read == state would mean reload returned the cached object, so nothing was read back.
        if (read == state || read.renown != renown || read.rays[6] != rays
                || read.lines.size() != lines || read.relics != relics
                || Writs.standing(read, 7) != standing || !"whisker".equals(read.regimen)
                || read.lesson == null || !"rose".equals(read.trim) || !"hunter".equals(read.title)
                || read.rival.m_128451_("Level") != 2) {
            problems.add("read back: renown " + read.renown + "/" + renown + ", rays " + read.rays[6] + "/"
                    + rays + ", lines " + read.lines.size() + "/" + lines + ", regimen " + read.regimen
                    + ", seam " + read.trim + ", title " + read.title);
        }
    }

    /**
     * A journal of the old layout is brought over: its tickets as Starmarks,
     * its title, its totals and its nemesis under a new name, and only once.
     */
    private static void brought(FakePlayer fighter, List<String> problems) {
        // Forgetting first makes Journal.of read persisted data instead of the cached state.
        Journal.forget(fighter);
        CompoundTag old = new CompoundTag();
        // Builds a journal in the old layout: tickets, a title, totals and a nemesis with a Bounty
        // compound.
        old.m_128356_("Day", 20_000L);
        old.m_128405_("Streak", 4);
        old.m_128405_("Best", 9);
        old.m_128405_("Tickets", 3);
        old.m_128359_("Title", "hunter");
        CompoundTag totals = new CompoundTag();
        totals.m_128356_("DEFEAT", 412L);
        totals.m_128356_("DAILIES", 31L);
        totals.m_128356_("EVENTS_WON", 6L);
        old.m_128365_("Totals", totals);
        CompoundTag rival = new CompoundTag();
        rival.m_128359_("Name", "Renruro");
        rival.m_128405_("Look", 1);
        rival.m_128405_("Level", 4);
        rival.m_128405_("Lost", 2);
        rival.m_128365_("Bounty", new CompoundTag());
        old.m_128365_("Rival", rival);
        CompoundTag data = fighter.getPersistentData();
        CompoundTag keep = data.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        keep.m_128365_(ROOT, old);
        // The persisted compound is put back explicitly, so the old journal is stored even if the
        // getter handed back a detached compound.
        data.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, keep);

        Journal.State state = Journal.of(fighter);
        ListTag lines = state.lines;
        Regalia.Title hunter = Regalia.title("hunter");
        // The first chronicle line should be written as the past.
        boolean repaired = !lines.isEmpty() && "past".equals(lines.m_128728_(0).m_128461_("D"));
        // Three tickets are expected to become 15 Starmarks (2 * 5 + 5), and the journal 82
        // renown. The nemesis must keep Level 4 and Lost 2 but take a new non-empty name and lose
        // its Bounty. The first chronicle line must be marked "past".
        if (state.starmarks != 2 * 5 + 5 || state.renown != 82L || !"hunter".equals(state.title)
                || hunter == null || !Regalia.earned(state, hunter)
                || state.best != 9 || state.rival.m_128451_("Level") != 4
                || state.rival.m_128451_("Lost") != 2 || "Renruro".equals(state.rival.m_128461_("Name"))
                || state.rival.m_128461_("Name").isEmpty() || state.rival.m_128441_("Bounty")
                || !repaired
                || state.total(Missions.Trigger.DEFEAT) != 412L) {
            problems.add("an old journal brought over: Starmarks " + state.starmarks + ", renown "
                    + state.renown + ", title " + state.title + ", nemesis "
                    + state.rival.m_128461_("Name") + " grudge " + state.rival.m_128451_("Level")
                    + ", its past written " + repaired);
        }

        // Reloading must not bring it over a second time.
        Journal.reload(fighter);
        if (Journal.of(fighter).renown != 82L || Journal.of(fighter).starmarks != 15) {
            problems.add("an old journal was brought over twice");
        }
    }
}
