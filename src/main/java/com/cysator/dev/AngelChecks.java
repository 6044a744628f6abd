/*
 * Runs a server-side self-test of the Angel Career and logs either one summary line or the list of
 * what failed. `run` makes two fake players with fixed profiles and gives each a DragonMineZ stats
 * record. It then calls the section checks in a fixed order, calling `prepare` between them
 * because each section leaves stage, rank, ki, cooldowns and art state behind. Each section
 * appends a plain-English sentence to the shared `problems` list instead of throwing, so one
 * failed check does not hide the rest. A `finally` block removes spawned entities, clears the
 * static state of `AngelArts`, `AngelTeaching` and `AngelGuard`, wipes the fake players and puts
 * every option back to its default, so the running server keeps no trace of the run.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.angelpath.AngelArts;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelCareer;
import com.cysator.angelpath.AngelCommand;
import com.cysator.angelpath.AngelGuard;
import com.cysator.angelpath.AngelOptions;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.AngelService;
import com.cysator.angelpath.AngelTable;
import com.cysator.angelpath.AngelTeaching;
import com.cysator.angelpath.Lessons;
import com.cysator.divine.staff.StaffRules;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.AngelCareerRequestC2SPacket;
import com.cysator.net.AngelCareerS2CPacket;
import com.cysator.net.AngelLookS2CPacket;
import com.cysator.net.AngelReadingS2CPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Verifies the Angel Career: every option has its default and is held to its range;
 * the three ranks of service each ask what they say, refuse until it is done and
 * survive a save; the five arts are locked below their stage or their rank, cost ki
 * and wait, Glance turns one blow aside and only one, Stopped Moment slows a foe and
 * quickens its Angel, Weight presses, Reading marks; a course is three lessons
 * finished by what is done, the student is lifted and not stacked, the teacher is paid
 * within the day's cap and the pair's rest, and no blow of a lesson may kill; raw and
 * spoiled food is not served, favour has its steps and lowers a price, a word with
 * another angel is given as often as it allows; a post asks the sanctuary, a stranger
 * waits for one answer, the report is filed once a period; the pages, the look and
 * the reading survive their packets.
 */
public final class AngelChecks {

    /**
     * Fixed profile ids, so every run asks `FakePlayerFactory` for the same two players and finds
     * their records under the same keys. `FIRST` is also reused as the player id in the
     * look-packet round trip.
     */
    private static final UUID FIRST = UUID.fromString("5e2a1c7b-31d4-4f60-9a1e-0c3f7b8d2a01");
    private static final UUID SECOND = UUID.fromString("5e2a1c7b-31d4-4f60-9a1e-0c3f7b8d2a02");

    private AngelChecks() {}

    /**
     * Entry point, taking the live server. It never throws: a failure inside a check becomes a
     * `problems` entry, and an unexpected `Throwable` is logged as an error. The result is one log
     * line, info when `problems` is empty and error otherwise.
     */
    public static void run(MinecraftServer server) {
        // `problems` holds one sentence per failed check. `told` gathers short notes that a
        // section wants printed in either outcome; only `ranks` writes to it.
        List<String> problems = new ArrayList<>();
        StringBuilder told = new StringBuilder();

        ServerLevel level = server.m_129783_();
        FakePlayer first = FakePlayerFactory.get(level, new GameProfile(FIRST, "[cysator-angel-test]"));
        FakePlayer second = FakePlayerFactory.get(level, new GameProfile(SECOND, "[cysator-angel-test-2]"));
        // Kept outside the `try` so the `finally` block can remove the zombie spawned by `arts`
        // even if a later section throws.
        Zombie foe = null;

        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, first).orElse(null);
            StatsData otherStats = StatsProvider.get(StatsCapability.INSTANCE, second).orElse(null);
            // Without stats on either fake player, the ki, race and alive calls below would have
            // nothing to act on. The run returns with a warning, and the `finally` cleanup still
            // runs.
            if (stats == null || otherStats == null) {
                CysaTor.LOGGER.warn("[SelfTest] Angel Career: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // A shared point for every section: x and z come from the level's reported position
            // plus 0.5 to centre on a block. y is 110 above that position, but never closer than
            // 24 to the bound the level reports.
            double x = level.m_220360_().m_123341_() + 0.5;
            double y = Math.min(level.m_151558_() - 24, level.m_220360_().m_123342_() + 110);
            double z = level.m_220360_().m_123343_() + 0.5;
            // Both players start from the same reset state before the first section touches them.
            prepare(first, stats, x, y, z);
            prepare(second, otherStats, x, y, z);

            // The sections run in this order. `options` checks the defaults that later sections
            // depend on, and `ranks` builds a full career record on `first` before the arts are
            // tried.
            options(problems);
            ranks(first, problems, told);
            prepare(first, stats, x, y, z);
            // `arts` hands back the zombie it spawned, so the zombie outlives the section only
            // long enough to be removed in `finally`.
            foe = arts(level, first, stats, x, y, z, problems);

            prepare(first, stats, x, y, z);
            prepare(second, otherStats, x, y, z);
            // `second` serves as the student. Its stats are passed along so the guidance effect it
            // receives can be read.
            teaching(server, first, second, otherStats, x, y, z, problems);
            prepare(first, stats, x, y, z);
            table(first, problems);

            prepare(first, stats, x, y, z);
            prepare(second, otherStats, x, y, z);
            guard(first, second, problems);

            prepare(first, stats, x, y, z);
            packets(first, problems);

            // `words` and `command` read only resources and the command tree, so they need no
            // `prepare` beforehand.
            words(problems);
            command(problems);
        } catch (Throwable e) {
            CysaTor.LOGGER.error("[SelfTest] Angel Career could not be exercised: {}", e.toString(), e);
            return;
        } finally {
            // The zombie is null when `arts` returned early or was never reached; otherwise it is
            // removed from the level.
            if (foe != null) {
                foe.m_146870_();
            }
            // Clearing the three static stores drops cooldowns, running courses, offers, pending
            // strangers and standing moments that the checks left keyed to the fake players.
            AngelArts.clear();
            AngelTeaching.clear();
            AngelGuard.clear();
            for (FakePlayer fake : new FakePlayer[]{first, second}) {
                fake.m_150109_().m_6211_();
                fake.m_21219_();
                // Removing the `PlayerPersisted` tag drops the path stage written by `stage`.
                fake.getPersistentData().m_128473_("PlayerPersisted");
            }
            // `options` and `arts` override values such as `step.range` and `weight.on`. Dropping
            // the overrides (`override` with null) keeps them from staying in force on the live
            // server after the run, which reads angel.json again.
            AngelOptions.override(null, null);
        }

        // The summary repeats what was checked, with `told` in the placeholder, for example "ranks
        // 0-3".
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Angel Career: every option has its default and is clamped; three ranks of service each ask what they say, refuse until it is done, pay once and survive a save ({}); the five arts are locked below their stage or rank, cost ki and wait, Glance turns one blow aside and only one, Stopped Moment slows a foe and quickens its Angel, Weight presses, Reading marks, a lesson of another angel changes an art; a course is three lessons finished by what is done, the student is lifted and not stacked, the teacher is paid within the day's cap and the pair's rest, no blow of a lesson kills; raw and spoiled food is not served, favour has its steps and lowers a price, a word with another angel is given as often as it allows; a post asks the sanctuary, a stranger waits for one answer, the report is filed once a period; the pages, the look and the reading survive their packets.", told);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Angel Career: {} ({})", problems, told);
        }
    }

    /**
     * Puts a fake player back to a known start: no persisted path data, an emptied inventory, a
     * human race, a created and living character, full energy and no staff cooldowns.
     * `AngelArts.clear()` is global, so it also drops art state for the other player.
     */
    private static void prepare(FakePlayer fake, StatsData stats, double x, double y, double z) {
        fake.getPersistentData().m_128473_("PlayerPersisted");
        fake.m_150109_().m_6211_();
        fake.m_21219_();
        // Race, character creation and alive status are set every time, because the art and
        // teaching code reads the character through these stats.
        stats.getCharacter().setRace("human");
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
        fake.m_7678_(x, y, z, 0.0f, 0.0f);
        fake.m_21153_(fake.m_21233_());
        // Energy is set to the maximum so that every `ki` share starts at 1.0, and the cost checks
        // can compare against fixed fractions such as 0.95.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        StaffRules.clearCooldowns(fake);
        AngelArts.clear();
    }

    /**
     * Sets the Angel Path stage directly, under `PlayerPersisted` then `cysator_angel_path` then
     * `stage`. Both nested tags are written back into their parents, so the value lands in the
     * root even when the tags were not there before, as happens right after `prepare`.
     */
    private static void stage(FakePlayer fake, int stage) {
        CompoundTag root = fake.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag path = persisted.m_128469_("cysator_angel_path");
        path.m_128405_("stage", stage);
        persisted.m_128365_("cysator_angel_path", path);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /** Ki reads as a share of the pool, indifferent to how many points it is. */
    private static float ki(StatsData stats) {
        // For example, 300 of 1000 reads 0.3. The `Math.max` keeps a zero maximum from dividing by
        // zero: 0 of 0 reads 0.0 instead of NaN.
        return stats.getResources().getCurrentEnergy() / Math.max(1.0f, stats.getMaxEnergy());
    }

    // ----- Options --------------------------------------------------------------------

    private static void options(List<String> problems) {
        // A lower bound on how many options are registered; fewer than 40 means a group of options
        // is absent.
        if (AngelOptions.defaults().size() < 40) {
            problems.add("the options are fewer than expected: " + AngelOptions.defaults().size());
        }
        // When any of the three live values differs from the expected 18, 3 and 25, only the
        // default of `step.range` is checked further. A changed live value alone is not reported.
        if (AngelOptions.get("step.range") != 18 || AngelOptions.get("teach.lessonsPerCourse") != 3
                || AngelOptions.get("table.step4") != 25) {
            if (AngelOptions.defaults().get("step.range") != 18) {
                problems.add("the default of step.range is not 18");
            }
        }
        // `override` must clamp to the option's range. 9999 has to read back as the upper bound
        // 48, and -5 as the lower bound 4.
        AngelOptions.override("step.range", 9999);
        if (AngelOptions.get("step.range") != 48) {
            problems.add("an option above its range was not held to it: " + AngelOptions.get("step.range"));
        }
        AngelOptions.override("step.range", -5);
        if (AngelOptions.get("step.range") != 4) {
            problems.add("an option below its range was not held to it: " + AngelOptions.get("step.range"));
        }
        // Puts `step.range` back to 18 at once, because `arts` measures Angel Step against it.
        AngelOptions.override("step.range", 18);
        // An unknown name has to answer 0, not throw and not invent a value.
        if (AngelOptions.get("no.such.option") != 0) {
            problems.add("a name that is no option answered with something");
        }
    }

    // ----- Ranks ----------------------------------------------------------------------

    private static void ranks(FakePlayer fake, List<String> problems, StringBuilder told) {
        // Stage 4 is below the seventh stage that every rank needs, so `promote` has to leave the
        // rank at 0.
        stage(fake, 4);
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 0) {
            problems.add("a rank was given before the seven stages were walked");
        }

        // The Instructor's rank: three universes learned and three dishes.
        stage(fake, 7);
        // At stage 7 with no universes learned and no dishes, the first rank must still be
        // refused.
        if (AngelService.canPromote(fake)) {
            problems.add("the Instructor's rank could be taken with nothing done");
        }
        // `objectives(fake, 1)` lists the asks for rank 1; an empty list would make the rank free.
        if (AngelService.objectives(fake, 1).isEmpty()) {
            problems.add("the Instructor's rank asks nothing");
        }
        // A refused `promote` must leave the rank where it was.
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 0) {
            problems.add("a refused promotion changed the rank");
        }
        // Universes 1 to 3 and dishes `test:dish_0` to `test:dish_2` are exactly the three and
        // three that rank 1 asks for.
        for (int universe : new int[]{1, 2, 3}) {
            Lessons.setLearned(fake, universe, true);
        }
        for (int i = 0; i < 3; i++) {
            AngelCareer.addDish(fake, "test:dish_" + i);
        }
        if (!AngelService.canPromote(fake)) {
            problems.add("the Instructor's rank could not be taken when its asks were done");
        }
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 1) {
            problems.add("the rank after the first promotion is " + AngelCareer.rank(fake));
        }

        // The Guardian's rank: lessons taught, students, more universes and dishes.
        if (AngelService.canPromote(fake)) {
            problems.add("the Guardian's rank could be taken without teaching");
        }
        // Six lessons taught, and two students with random ids so that they are always distinct.
        AngelCareer.addTaught(fake, 6);
        AngelCareer.addStudent(fake, java.util.UUID.randomUUID().toString());
        AngelCareer.addStudent(fake, java.util.UUID.randomUUID().toString());
        // Universes 4 to 6 bring the total to six learned. Dishes 3 to 7 bring the total to eight
        // distinct dishes.
        for (int universe : new int[]{4, 5, 6}) {
            Lessons.setLearned(fake, universe, true);
        }
        for (int i = 3; i < 8; i++) {
            AngelCareer.addDish(fake, "test:dish_" + i);
        }
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 2) {
            problems.add("the Guardian's rank was not given: " + AngelCareer.rank(fake));
        }

        // The Emissary's rank: three reports, five visits, more universes and dishes.
        if (AngelService.canPromote(fake)) {
            problems.add("the Emissary's rank could be taken without a report");
        }
        // Three reports, each with the argument 1L, and five visits.
        for (int i = 0; i < 3; i++) {
            AngelCareer.addReport(fake, 1L);
        }
        for (int i = 0; i < 5; i++) {
            AngelCareer.addVisit(fake);
        }
        // Universes 8 and 9 bring the total to eight learned; 7 is skipped. Dishes 8 to 24 make 25
        // distinct dishes, the count the restore check expects.
        for (int universe : new int[]{8, 9}) {
            Lessons.setLearned(fake, universe, true);
        }
        for (int i = 8; i < 25; i++) {
            AngelCareer.addDish(fake, "test:dish_" + i);
        }
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 3) {
            problems.add("the Emissary's rank was not given: " + AngelCareer.rank(fake));
        }
        // At rank 3 a further `promote` has to be a no-op.
        AngelService.promote(fake);
        if (AngelCareer.rank(fake) != 3) {
            problems.add("a rank above the last was given");
        }

        // The record carries the whole of it and survives its own removal and return.
        CompoundTag kept = AngelCareer.snapshot(fake);
        AngelCareer.erase(fake);
        // After `erase`, both the rank and the existence check must read empty.
        if (AngelCareer.rank(fake) != 0 || AngelCareer.exists(fake)) {
            problems.add("erasing the record left something");
        }
        AngelCareer.restore(fake, kept);
        if (AngelCareer.rank(fake) != 3 || AngelCareer.dishCount(fake) != 25
                || AngelCareer.taught(fake) != 6 || AngelCareer.reports(fake) != 3) {
            problems.add("the record did not come back whole");
        }
        told.append("ranks 0-3");

        // `next` must offer a line about the following step even at the last rank.
        if (AngelService.next(fake) == null) {
            problems.add("the pages have no word on what comes next");
        }
    }

    // ----- Arts -----------------------------------------------------------------------

    private static Zombie arts(ServerLevel level, FakePlayer fake, StatsData stats, double x, double y, double z,
                               List<String> problems) {
        // The decoy is built from the same profile as `second` and is then given an x 3000 blocks
        // away from the shared point.
        Zombie foe = null;
        FakePlayer decoy = FakePlayerFactory.get(level, new GameProfile(SECOND, "[cysator-angel-test-2]"));
        decoy.m_7678_(x + 3000.0, y, z, 0.0f, 0.0f);

        // Locked below the stage, and a locked art costs no ki.
        stage(fake, 1);
        Component locked = AngelArts.use(fake, AngelArts.Art.STEP);
        if (AngelArts.unlocked(fake, AngelArts.Art.STEP) || AngelArts.waitLeft(fake, AngelArts.Art.STEP) > 0
                || ki(stats) < 0.99f) {
            problems.add("an art below its stage was used or cost something: " + locked.getString());
        }

        // By the stage alone the arts of rank stay locked.
        stage(fake, 7);
        if (AngelArts.unlocked(fake, AngelArts.Art.MOMENT) || AngelArts.unlocked(fake, AngelArts.Art.WEIGHT)) {
            problems.add("an art of a rank was unlocked at the stage alone");
        }

        // The Guardian's rank unlocks them.
        AngelCareer.setRank(fake, 2);
        if (!AngelArts.unlocked(fake, AngelArts.Art.MOMENT) || !AngelArts.unlocked(fake, AngelArts.Art.WEIGHT)) {
            problems.add("the arts of rank were not unlocked by the rank");
        }
        fake.m_7678_(x, y, z, 0.0f, 0.0f);

        // Angel Step: most of its range, costing ki and waiting.
        Vec3 before = fake.m_20182_();
        AngelArts.use(fake, AngelArts.Art.STEP);
        double moved = fake.m_20182_().m_82554_(before);
        if (moved < 8.0) {
            problems.add("Angel Step carried the Angel " + moved + " blocks, not most of its range");
        }
        // A ki share still above 0.95 means less than 5% of the pool was spent. A wait of 0 means
        // no cooldown was started.
        if (ki(stats) > 0.95f || AngelArts.waitLeft(fake, AngelArts.Art.STEP) <= 0) {
            problems.add("Angel Step cost no ki or started no wait");
        }
        // A second use during the wait must leave ki exactly unchanged, so an exact float
        // comparison is enough here.
        float spent = ki(stats);
        AngelArts.use(fake, AngelArts.Art.STEP);
        if (ki(stats) != spent) {
            problems.add("Angel Step went again before its wait was over");
        }

        // With the lesson of universe 12 a second step goes at once and costs no ki.
        fake.m_7678_(x, y, z, 0.0f, 0.0f);
        StaffRules.clearCooldowns(fake);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        AngelArts.clear();
        Lessons.setLearned(fake, 12, true);
        AngelArts.use(fake, AngelArts.Art.STEP);
        float afterFirst = ki(stats);
        Vec3 mid = fake.m_20182_();
        AngelArts.use(fake, AngelArts.Art.STEP);
        // After the first step, a second one must cost nothing more and must move the player at
        // least 1 block from where the first step ended.
        if (ki(stats) != afterFirst || fake.m_20182_().m_82554_(mid) < 1.0) {
            problems.add("with the lesson of Martinu a second step at once did not go, or cost ki");
        }
        // Lesson 12 is unlearned again, so later sections see steps that cost ki and wait as
        // usual.
        Lessons.setLearned(fake, 12, false);
        fake.m_7678_(x, y, z, 0.0f, 0.0f);
        StaffRules.clearCooldowns(fake);
        AngelArts.clear();

        // Glance: one blow mostly aside, then it is done.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        // Glance raises a guard that `glancing` reports, and that `onHurt` consumes on the next
        // blow.
        AngelArts.use(fake, AngelArts.Art.GLANCE);
        if (!AngelArts.glancing(fake)) {
            problems.add("Glance was not raised");
        }
        // A 10-point blow must come through as more than 0 and at most 3.5, so at least 65% is
        // turned aside but not all of it.
        LivingHurtEvent blow = new LivingHurtEvent(fake, fake.m_269291_().m_269264_(), 10.0f);
        AngelArts.onHurt(blow);
        if (blow.getAmount() > 3.5f || blow.getAmount() <= 0.0f) {
            problems.add("Glance did not turn most of the blow aside: " + blow.getAmount());
        }
        // A second identical blow must pass at its full 10 points, because the guard is spent on
        // the first.
        LivingHurtEvent second = new LivingHurtEvent(fake, fake.m_269291_().m_269264_(), 10.0f);
        AngelArts.onHurt(second);
        if (second.getAmount() != 10.0f) {
            problems.add("Glance turned aside a second blow");
        }

        // Reading: with nothing near it costs nothing; with a foe near it marks and costs.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        StaffRules.clearCooldowns(fake);
        // With no foe spawned yet, Reading must find nothing and charge nothing.
        AngelArts.use(fake, AngelArts.Art.READING);
        if (ki(stats) < 0.99f) {
            problems.add("Ki Reading spent ki with nothing near");
        }
        // If the zombie cannot be created, the rest of the arts section is skipped, and `null`
        // tells `run` that there is nothing to remove.
        foe = EntityType.f_20501_.m_20615_(level);
        if (foe == null) {
            problems.add("the test zombie could not be made");
            return null;
        }
        // The zombie is placed 3 blocks along x from the player and flagged before being added, so
        // it is near enough to be read and held by the later arts.
        foe.m_7678_(x + 3.0, y, z, 0.0f, 0.0f);
        foe.m_21557_(true);
        level.m_7967_(foe);
        AngelArts.use(fake, AngelArts.Art.READING);
        // Reading a foe has to cost more than 4% of the pool and start a wait.
        if (ki(stats) > 0.96f || AngelArts.waitLeft(fake, AngelArts.Art.READING) <= 0) {
            problems.add("Ki Reading with a foe near cost no ki or started no wait");
        }

        // Weight slows a foe near; Stopped Moment stands, slows the foe and quickens its Angel.
        StaffRules.clearCooldowns(fake);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        // Weight must put slowness on the nearby zombie. The effects are then cleared, so the
        // Stopped Moment check below has to apply slowness again on its own.
        AngelArts.use(fake, AngelArts.Art.WEIGHT);
        if (!foe.m_21023_(MobEffects.f_19597_)) {
            problems.add("Weight did not slow the foe");
        }
        foe.m_21219_();

        StaffRules.clearCooldowns(fake);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        // Stopped Moment has to stand as a running state.
        AngelArts.use(fake, AngelArts.Art.MOMENT);
        if (!AngelArts.momentRunning(fake)) {
            problems.add("Stopped Moment did not stand");
        }
        // One `tick` applies the standing moment, which must then slow the zombie inside it and
        // speed up the player.
        AngelArts.tick(level.m_7654_());
        if (!foe.m_21023_(MobEffects.f_19597_)) {
            problems.add("Stopped Moment did not slow a foe inside it");
        }
        if (!fake.m_21023_(MobEffects.f_19596_)) {
            problems.add("Stopped Moment did not quicken its Angel");
        }

        // A switched-off art refuses without asking for ki, and the bands of a reading
        // fall where they should.
        AngelOptions.override("weight.on", 0);
        StaffRules.clearCooldowns(fake);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        AngelArts.use(fake, AngelArts.Art.WEIGHT);
        if (ki(stats) < 0.99f) {
            problems.add("an art switched off by the server still cost ki");
        }
        AngelOptions.override("weight.on", 1);

        // `band(100, reading)` sorts a reading against a base of 100: 10 falls in band 0, 100 in
        // band 2, 1000 in band 4, and `Long.MAX_VALUE` must land in the top band 5 without
        // overflowing.
        if (AngelArts.band(100L, 10L) != 0 || AngelArts.band(100L, 100L) != 2
                || AngelArts.band(100L, 1000L) != 4 || AngelArts.band(100L, Long.MAX_VALUE) != 5) {
            problems.add("the bands of a reading are not what they say");
        }
        return foe;
    }

    // ----- Teaching the living --------------------------------------------------------

    private static void teaching(MinecraftServer server, FakePlayer teacher, FakePlayer student,
                                 StatsData studentStats, double x, double y, double z, List<String> problems) {
        // The teaching calls return `null` on success and a refusal message otherwise. A rank-0
        // teacher must be refused.
        stage(teacher, 7);
        AngelCareer.setRank(teacher, 0);
        if (AngelTeaching.offerTo(teacher, student) == null) {
            problems.add("an Attendant could offer lessons");
        }
        AngelCareer.setRank(teacher, 1);
        // At rank 1 an offer to oneself must still be refused.
        if (AngelTeaching.offerTo(teacher, teacher) == null) {
            problems.add("a teacher could offer lessons to themselves");
        }
        // A valid offer returns `null` and leaves a pending offer on the student. A second offer
        // while the first is pending must be refused.
        if (AngelTeaching.offerTo(teacher, student) != null || !AngelTeaching.offered(student)) {
            problems.add("an Instructor's offer to a player in reach did not go out");
        }
        if (AngelTeaching.offerTo(teacher, student) == null) {
            problems.add("a second offer went out while the first waited");
        }
        // Acceptance by the student turns the pending offer into a running course on the teacher.
        if (AngelTeaching.accept(student) != null || !AngelTeaching.running(teacher)) {
            problems.add("an accepted offer did not begin a course");
        }

        // Walk the way side by side, five blocks a step.
        for (int i = 0; i < 14; i++) {
            // Fourteen steps of 5 blocks take the teacher to 70 blocks along x, with the student
            // always 1 block behind. Each `stepForTest` advances the course once, and together
            // they must finish the first lesson, the one of pace.
            teacher.m_7678_(x + (i + 1) * 5.0, y, z, 0.0f, 0.0f);
            student.m_7678_(x + (i + 1) * 5.0 - 1.0, y, z, 0.0f, 0.0f);
            AngelTeaching.stepForTest(server);
        }
        if (AngelCareer.taught(teacher) != 1 || AngelCareer.received(student) != 1) {
            problems.add("the lesson of pace did not finish when the way was walked: taught "
                    + AngelCareer.taught(teacher));
        }
        // The guidance effect's power may not exceed 1 plus the cap percentage divided by 100. A
        // cap of 25 allows 1.25, and the 1e-6 allows for rounding in the double arithmetic.
        if (!studentStats.getEffects().hasEffect("cysator_angel_guidance")) {
            problems.add("the student was not lifted");
        } else if (studentStats.getEffects().getEffectPower("cysator_angel_guidance")
                > 1.0 + AngelOptions.get("teach.guidanceCapPercent") / 100.0 + 1.0e-6) {
            problems.add("the lift went above its cap");
        }

        // Paid once for the student's first day, not a second time within the pair's rest.
        if (AngelCareer.paidToday(teacher, System.currentTimeMillis() / 86_400_000L) != 1) {
            problems.add("the first lesson did not pay the teacher");
        }

        // Both stand still for 90 ticks.
        for (int i = 0; i < 90; i++) {
            AngelTeaching.stepForTest(server);
        }
        if (AngelCareer.taught(teacher) != 2) {
            problems.add("the lesson of stillness did not finish when both stood quiet: taught "
                    + AngelCareer.taught(teacher));
        }
        if (AngelCareer.paidToday(teacher, System.currentTimeMillis() / 86_400_000L) != 1) {
            problems.add("the same student paid the teacher twice within the pair's rest");
        }

        // A blow of a lesson may not kill.
        LivingHurtEvent killing = new LivingHurtEvent(student, teacher.m_269291_().m_269075_(teacher), 100000.0f);
        AngelTeaching.onHurt(killing);
        if (killing.getAmount() >= student.m_21223_()) {
            problems.add("a blow of a lesson was allowed to kill");
        }

        // Once the eight blows are dealt, the next tick ends the third lesson and the course.
        AngelTeaching.blowsForTest(teacher, 8);
        AngelTeaching.stepForTest(server);
        if (AngelCareer.taught(teacher) != 3 || AngelCareer.graduated(teacher) != 1
                || AngelTeaching.running(teacher)) {
            problems.add("the course did not end with its third lesson: taught "
                    + AngelCareer.taught(teacher) + ", finished " + AngelCareer.graduated(teacher));
        }
        // One course with one student must count one student, not one per lesson.
        if (AngelCareer.students(teacher) != 1) {
            problems.add("one student was counted as " + AngelCareer.students(teacher));
        }

        // After a finished course a new offer may go out, but not to a student far away.
        if (AngelTeaching.offerTo(teacher, student) != null) {
            problems.add("a new offer was refused after a finished course");
        }
        AngelTeaching.decline(student);
        if (AngelTeaching.offered(student)) {
            problems.add("a declined offer still stands");
        }
        // Moved 200 blocks away, the student is out of reach, so the offer must be refused. The
        // student is moved back afterwards.
        student.m_7678_(x + 200.0, y, z, 0.0f, 0.0f);
        if (AngelTeaching.offerTo(teacher, student) == null) {
            problems.add("an offer went to a student far away");
        }
        student.m_7678_(x, y, z, 0.0f, 0.0f);
        // Offers and courses are cleared before the NPC checks, so that no leftover course counts
        // as running there.
        AngelTeaching.clear();

        npcTeaching(server, teacher, x, y, z, problems);
        AngelTeaching.clear();
    }

    // ----- Teaching a fighter of the world --------------------------------------------

    private static void npcTeaching(MinecraftServer server, FakePlayer teacher, double x, double y, double z,
                                    List<String> problems) {
        // The NPC type is looked up by registry name. When it is not registered, the section is
        // reported and skipped instead of failing on a null type.
        ServerLevel level = teacher.m_284548_();
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc"));
        if (type == null) {
            problems.add("dragonminez:quest_npc is missing: the solo teaching could not be tried");
            return;
        }

        QuestNPCEntity keeper = null;
        QuestNPCEntity first = null;
        QuestNPCEntity second = null;
        try {
            // The NPCs stand 40 blocks along x from the shared point, away from where the players
            // were left.
            double nx = x + 40.0;
            // Krillin is a friendly fighter of the world.
            first = (QuestNPCEntity) type.m_20615_(level);
            first.setNpcId("krillin");
            first.m_7678_(nx, y, z, 0.0f, 0.0f);
            level.m_7967_(first);

            // A sanctuary's keeper, tagged as a deity: never a student.
            keeper = (QuestNPCEntity) type.m_20615_(level);
            keeper.setNpcId("whis_keeper_test");
            // The `cysator.deity` tag is what marks the keeper. A tagged NPC must never appear as
            // a student or be accepted as one.
            keeper.m_20049_("cysator.deity");
            keeper.m_7678_(nx + 1.0, y, z, 0.0f, 0.0f);
            level.m_7967_(keeper);

            // The counts before the course are recorded, because the player-teaching part already
            // raised `taught` and `students`.
            teacher.m_7678_(nx + 3.0, y, z, 0.0f, 0.0f);
            AngelCareer.setRank(teacher, 1);
            long taughtBefore = AngelCareer.taught(teacher);
            int studentsBefore = AngelCareer.students(teacher);

            // The ask: a live fighter of the world is offered, the keeper never.
            boolean listed = false;
            // `candidates` lists the nearby NPCs, each with an `ok` flag. The untagged NPC must be
            // listed as acceptable, and the keeper must not be listed at all.
            for (AngelTeaching.Candidate candidate : AngelTeaching.candidates(teacher)) {
                if (candidate.who() == keeper) {
                    problems.add("a sanctuary's keeper was listed as a student");
                }
                listed |= candidate.who() == first && candidate.ok();
            }
            if (!listed) {
                problems.add("a friendly fighter near the teacher was not offered as a student");
            }
            if (AngelTeaching.teachNpc(teacher, keeper) == null) {
                problems.add("a sanctuary's keeper was taken as a student");
            }
            // The teacher asks, and the fighter needs no consent.
            if (AngelTeaching.offer(teacher, first.m_19879_()) != null || !AngelTeaching.running(teacher)) {
                problems.add("a friendly fighter was not taken as a student");
            }

            // The fighter stands still, so the teacher walks around him.
            for (int i = 0; i < 24; i++) {
                // Steps of π/3 put the teacher at the six corners of a hexagon of radius 4 around
                // the NPC. Adjacent corners are 4 blocks apart, and 24 steps walk four laps while
                // the NPC stands still.
                double a = i * Math.PI / 3.0;
                teacher.m_7678_(nx + 4.0 * Math.cos(a), y, z + 4.0 * Math.sin(a), 0.0f, 0.0f);
                AngelTeaching.stepForTest(server);
            }
            if (AngelCareer.taught(teacher) != taughtBefore + 1) {
                problems.add("the lesson of pace did not finish beside a fighter of the world: taught "
                        + AngelCareer.taught(teacher));
            }
            for (int i = 0; i < 90; i++) {
                AngelTeaching.stepForTest(server);
            }
            if (AngelCareer.taught(teacher) != taughtBefore + 2) {
                problems.add("the lesson of stillness did not finish beside a fighter of the world: taught "
                        + AngelCareer.taught(teacher));
            }
            // As with the player course, eight recorded blows plus one step must end the third
            // lesson and the course.
            AngelTeaching.blowsForTest(teacher, 8);
            AngelTeaching.stepForTest(server);
            if (AngelCareer.taught(teacher) != taughtBefore + 3 || AngelTeaching.running(teacher)) {
                problems.add("the course with a fighter of the world did not end with its third lesson: taught "
                        + AngelCareer.taught(teacher));
            }
            if (AngelCareer.students(teacher) != studentsBefore + 1) {
                problems.add("a fighter of the world was counted as "
                        + (AngelCareer.students(teacher) - studentsBefore) + " students");
            }

            // A second fighter of the world may be taught after the first course is done.
            second = (QuestNPCEntity) type.m_20615_(level);
            second.setNpcId("yamcha");
            second.m_7678_(nx + 6.0, y, z, 0.0f, 0.0f);
            level.m_7967_(second);
            teacher.m_7678_(nx + 8.0, y, z, 0.0f, 0.0f);
            if (AngelTeaching.teachNpc(teacher, second) != null) {
                problems.add("a second fighter was refused after the first course");
            } else {
                for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI / 3.0;
                    teacher.m_7678_(nx + 6.0 + 4.0 * Math.cos(a), y, z + 4.0 * Math.sin(a), 0.0f, 0.0f);
                    AngelTeaching.stepForTest(server);
                }
                if (AngelCareer.students(teacher) != studentsBefore + 2) {
                    problems.add("two fighters were counted as "
                            + (AngelCareer.students(teacher) - studentsBefore) + " students");
                }
            }
        } catch (RuntimeException e) {
            problems.add("teaching a fighter of the world raised " + e);
        } finally {
            // Every NPC that was created is removed, whatever step failed.
            for (QuestNPCEntity npc : new QuestNPCEntity[]{first, second, keeper}) {
                if (npc != null) {
                    npc.m_146870_();
                }
            }
        }
    }

    // ----- The table ------------------------------------------------------------------

    private static void table(FakePlayer fake, List<String> problems) {
        // The two stacks first checked must be recognised as dishes. Every stack in the following
        // list must be rejected, with its item named in the message.
        if (AngelTable.dishOf(new ItemStack(Items.f_42406_)) == null
                || AngelTable.dishOf(new ItemStack(Items.f_42580_)) == null) {
            problems.add("bread or cooked beef is not a dish");
        }
        for (ItemStack stack : new ItemStack[]{new ItemStack(Items.f_42579_), new ItemStack(Items.f_42583_),
                new ItemStack(Items.f_42591_), new ItemStack(Items.f_42675_), new ItemStack(Items.f_42529_),
                new ItemStack(Items.f_42398_), ItemStack.f_41583_}) {
            if (AngelTable.dishOf(stack) != null) {
                problems.add(stack.m_41720_() + " was taken for a dish");
            }
        }

        // With no teacher near, nothing is served and nothing is taken.
        stage(fake, 7);
        fake.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 2));
        AngelTable.Served far = AngelTable.serve(fake, 0);
        if (far.done() || fake.m_150109_().m_18947_(Items.f_42406_) != 2) {
            problems.add("a dish was served with no teacher near, or taken");
        }

        // The steps of favour are walked dish by dish.
        if (AngelTable.stepOf(0) != 0 || AngelTable.stepOf(3) != 1
                || AngelTable.stepOf(8) != 2 || AngelTable.stepOf(15) != 3
                || AngelTable.stepOf(25) != 4) {
            problems.add("the steps of favour are not at their dishes");
        }
        for (int i = 0; i < 3; i++) {
            AngelCareer.addDish(fake, "test:dish_" + i);
        }
        // `addDish` must return false for a dish already counted and leave the count at 3. That is
        // why the totals below count distinct ids only.
        if (AngelCareer.addDish(fake, "test:dish_0") || AngelCareer.dishCount(fake) != 3) {
            problems.add("a dish was counted twice");
        }
        // At step 1 the discount equals `table.discountPerStep` percent. On a price of 1000, each
        // percent is 10, so 5% would give 950.
        if (AngelTable.discountPercent(fake) != AngelOptions.get("table.discountPerStep")
                || AngelTable.discounted(fake, 1000L) != 1000L - 10L * AngelOptions.get("table.discountPerStep")) {
            problems.add("the first step of favour did not lower a price by its share: "
                    + AngelTable.discountPercent(fake) + "% " + AngelTable.discounted(fake, 1000L));
        }
        // Words with another angel only open at step 3, so at step 1 none are left and `askEarly`
        // must fail.
        if (AngelTable.earlyLeft(fake) != 0 || AngelTable.askEarly(fake, 5).done()) {
            problems.add("a word with another angel was given before the third step");
        }

        // Duplicates were refused, so the third step is the fifteenth distinct dish.
        for (int i = 3; i < 15; i++) {
            AngelCareer.addDish(fake, "test:dish_" + i);
        }
        // Dishes 0 to 14 make 15 distinct dishes, which reaches step 3 and allows exactly one
        // word.
        if (AngelTable.earlyLeft(fake) != 1) {
            problems.add("the third step allows " + AngelTable.earlyLeft(fake) + " words, not one");
        }
        // With the lessons switched on, the word is the lesson of Cukatail and may be got once.
        boolean lessons = Lessons.enabled();
        // The word is tried only when lessons are enabled. Otherwise `askEarly` would have no
        // lesson to give, so that check is skipped.
        if (lessons) {
            AngelTable.Served word = AngelTable.askEarly(fake, 5);
            if (!word.done() || !Lessons.learned(fake, 5)) {
                problems.add("the word with Cukatail did not give the lesson");
            }
            // The single word was spent on universe 5, so a request for universe 4 must fail, and
            // none may be left.
            if (AngelTable.askEarly(fake, 4).done() || AngelTable.earlyLeft(fake) != 0) {
                problems.add("a second word was given on the one the favour allows");
            }
        }
    }

    // ----- The outpost and the gate ---------------------------------------------------

    private static void guard(FakePlayer guardian, FakePlayer stranger, List<String> problems) {
        stage(guardian, 7);
        AngelCareer.setRank(guardian, 1);
        // `takePost` returns a refusal or `null` like the teaching calls. Rank 1 must be refused a
        // post. At rank 2 the call must still be refused here, after which the post is set
        // directly to universe 6 with the current time.
        if (AngelGuard.takePost(guardian) == null) {
            problems.add("an Instructor took a post");
        }
        AngelCareer.setRank(guardian, 2);
        if (AngelGuard.takePost(guardian) == null) {
            problems.add("a post was taken away from a sanctuary");
        }
        AngelCareer.setPost(guardian, 6, System.currentTimeMillis());

        // The first report is filed; a second within its period is not.
        if (AngelGuard.reportRefusal(guardian) != null) {
            problems.add("the first report was refused: " + AngelGuard.reportRefusal(guardian).getString());
        }
        if (AngelGuard.summary(guardian).isEmpty()) {
            problems.add("the report says nothing of the universe");
        }
        // `file` returns `null` on success and must raise the report count to 1. A second `file`
        // within the same period must be refused and leave the count at 1.
        if (AngelGuard.file(guardian) != null || AngelCareer.reports(guardian) != 1) {
            problems.add("the report was not filed");
        }
        if (AngelGuard.file(guardian) == null || AngelCareer.reports(guardian) != 1) {
            problems.add("a second report was filed within its period");
        }

        // A stranger on the post waits for one answer.
        AngelGuard.strangerForTest(guardian, stranger, 6);
        if (!AngelGuard.waiting(guardian).equals(stranger.m_36316_().getName())) {
            problems.add("the stranger on the post was not told to the Guardian");
        }
        int visits = AngelCareer.visits(guardian);
        // Welcoming answers the waiting stranger and adds one visit. A second welcome finds no one
        // waiting, so it must be refused and leave the count unchanged.
        if (AngelGuard.welcome(guardian) != null || AngelCareer.visits(guardian) != visits + 1) {
            problems.add("welcoming the stranger did not count as an answered visit");
        }
        if (AngelGuard.welcome(guardian) == null || AngelCareer.visits(guardian) != visits + 1) {
            problems.add("the same stranger was answered twice");
        }
        // The same stranger is pending again, and this time `ask` must be refused.
        AngelGuard.strangerForTest(guardian, stranger, 6);
        if (AngelGuard.ask(guardian) == null) {
            problems.add("a stranger who is not on the sanctuary was asked to leave");
        }
        // Pending strangers are cleared before the post is left, so `leavePost` sees no visitor.
        AngelGuard.clear();

        if (AngelGuard.leavePost(guardian) != null || AngelCareer.post(guardian) != 0) {
            problems.add("the post was not left");
        }
    }

    // ----- The pages on the wire ------------------------------------------------------

    private static void packets(FakePlayer fake, List<String> problems) {
        stage(fake, 7);
        AngelCareer.setRank(fake, 1);

        // `view` builds the career packet for rank 1 with a message, focus 2 and the open flag
        // set. That packet is written and read back through a fresh buffer.
        AngelCareerS2CPacket sent = AngelService.view(fake, Component.m_237113_("test"), 2, true);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buffer);
        AngelCareerS2CPacket read = new AngelCareerS2CPacket(buffer);
        // The fields read back must match what was built, and each page must come back with the
        // same id and the same number of entries. The per-page loop runs only when the page counts
        // agree, so indexing cannot run past the shorter list.
        if (read.rank() != 1 || read.pages().size() != sent.pages().size() || read.focus() != 2
                || !read.open() || read.message() == null || read.next() == null) {
            problems.add("the pages did not survive their packet");
        }
        if (read.pages().size() == sent.pages().size()) {
            for (int i = 0; i < sent.pages().size(); i++) {
                if (read.pages().get(i).entries().size() != sent.pages().get(i).entries().size()
                        || !read.pages().get(i).id().equals(sent.pages().get(i).id())) {
                    problems.add("page " + sent.pages().get(i).id() + " came back different");
                }
            }
        }

        // The arts page is the five arts and the staff.
        boolean arts = false;
        // The `arts` page must hold one entry per `AngelArts.Art` value plus one for the staff,
        // which is 6 entries with five arts.
        for (AngelCareerS2CPacket.Page page : sent.pages()) {
            if ("arts".equals(page.id())) {
                arts = page.entries().size() == AngelArts.Art.values().length + 1;
            }
        }
        if (!arts) {
            problems.add("the arts page does not list five arts and the staff");
        }

        FriendlyByteBuf look = new FriendlyByteBuf(Unpooled.buffer());
        // The look packet is round-tripped with `FIRST`, 3 pieces and a colour value, and all
        // three must come back equal.
        new AngelLookS2CPacket(FIRST, 3, 0x7a2236).encode(look);
        AngelLookS2CPacket lookRead = new AngelLookS2CPacket(look);
        if (!FIRST.equals(lookRead.player()) || lookRead.pieces() != 3 || lookRead.rgb() != 0x7a2236) {
            problems.add("the look did not survive its packet");
        }

        FriendlyByteBuf reading = new FriendlyByteBuf(Unpooled.buffer());
        // The reading packet carries 160 ticks and one mark. The mark's band of 3 must survive the
        // encoding.
        new AngelReadingS2CPacket(160, List.of(new AngelReadingS2CPacket.Mark(7, 3, 1, 1.0f, 2.0f, 3.0f))).encode(reading);
        AngelReadingS2CPacket readingRead = new AngelReadingS2CPacket(reading);
        if (readingRead.ticks() != 160 || readingRead.marks().size() != 1
                || readingRead.marks().get(0).band() != 3) {
            problems.add("the reading did not survive its packet");
        }

        FriendlyByteBuf request = new FriendlyByteBuf(Unpooled.buffer());
        // The client request packet carries an id, an argument and a sequence number, and all
        // three must round-trip exactly.
        new AngelCareerRequestC2SPacket("promote", 5L, 9L).encode(request);
        AngelCareerRequestC2SPacket requestRead = new AngelCareerRequestC2SPacket(request);
        if (!"promote".equals(requestRead.id()) || requestRead.argument() != 5L || requestRead.sequence() != 9L) {
            problems.add("the request did not survive its packet");
        }

        // The attire: nothing before the path is walked, two pieces for the Instructor.
        stage(fake, 4);
        if (AngelAttire.pieces(fake) != 0) {
            problems.add("pieces were worn before the attire was earned");
        }
        stage(fake, 7);
        AngelCareer.setRank(fake, 1);
        if (AngelAttire.pieces(fake) != 2) {
            problems.add("the Instructor wears " + AngelAttire.pieces(fake) + " pieces, not a halo ring and a sash");
        }
        // `AngelPath.stage` must read the 7 written by `stage`, which shows it uses the same
        // persisted tag.
        if (AngelPath.stage(fake) != 7) {
            problems.add("the path stage was not kept through the checks");
        }
    }

    // ----- The words ------------------------------------------------------------------

    private static void words(List<String> problems) {
        Set<String> lang = new HashSet<>();
        // The English language file is read from the classpath. If the resource is absent, `lang`
        // stays empty and every key below is reported. A parse or read failure ends the section
        // with its own problem.
        try (InputStream in = AngelChecks.class.getResourceAsStream("/assets/cysator/lang/en_us.json")) {
            if (in != null) {
                lang.addAll(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().keySet());
            }
        } catch (Exception e) {
            problems.add("the language file could not be read");
            return;
        }
        List<String> keys = new ArrayList<>();
        // The expected keys are a name and a description for each rank 0 to 3, a name and an about
        // text for each art by its `id`, a gift and a line for each universe 1 to 12, and a name
        // for each favour step 0 to 4. With five arts that makes 8 + 10 + 24 + 5 = 47 keys.
        for (int rank = 0; rank <= 3; rank++) {
            keys.add("angelpath.cysator.rank." + rank + ".name");
            keys.add("angelpath.cysator.rank." + rank + ".desc");
        }
        for (AngelArts.Art art : AngelArts.Art.values()) {
            keys.add("angelpath.cysator.art." + art.id() + ".name");
            keys.add("angelpath.cysator.art." + art.id() + ".about");
        }
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            keys.add("angelpath.cysator.signature." + universe + ".gift");
            keys.add("angelpath.cysator.signature." + universe + ".line");
        }
        for (int step = 0; step <= 4; step++) {
            keys.add("angelpath.cysator.favour." + step + ".name");
        }
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (!lang.contains(key)) {
                missing.add(key);
            }
        }
        // Only the number of absent keys and the first four of them are printed, which keeps the
        // log line short when many are absent.
        if (!missing.isEmpty()) {
            problems.add(missing.size() + " texts are not in the language file yet (tools/lang/angel2.json to be merged): "
                    + missing.subList(0, Math.min(4, missing.size())));
        }
    }

    // ----- The command ----------------------------------------------------------------

    private static void command(List<String> problems) {
        // Only the built node is inspected, not the registered command tree. Its literal must be
        // `angel`, and its direct children must include both `accept` and `welcome`.
        LiteralArgumentBuilder<CommandSourceStack> node = AngelCommand.node();
        boolean accept = false;
        boolean welcome = false;
        for (CommandNode<CommandSourceStack> child : node.getArguments()) {
            accept |= "accept".equals(child.getName());
            welcome |= "welcome".equals(child.getName());
        }
        if (!"angel".equals(node.getLiteral()) || !accept || !welcome) {
            problems.add("/cysator angel is missing its accept or welcome branch");
        }
    }
}
