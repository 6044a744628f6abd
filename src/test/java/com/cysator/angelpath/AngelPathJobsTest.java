/*
 * Drives the angel path and the angel career as a player would, through the DivinePlay helper.
 * Test commands set stage, rank, teacher, drills or dishes, while C2S packets and AngelClient
 * requests stand for the player's actions. Each outcome is read back from AngelPath, AngelCareer,
 * AngelAttire, AngelOptions or the messages told. Path actions carry a rising sequence number kept
 * in a static field, so the server's replay check can be tested. After each test the placed Whis
 * is dealt with and any screen closed. Once all tests finish, the career is reset, the staves
 * tidied and the player sent home.
 */
package com.cysator.angelpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.client.angel.AngelClient;
import com.cysator.dev.AngelChecks;
import com.cysator.divine.AngelStaffBond;
import com.cysator.divine.DivinePlay;
import com.cysator.net.AngelArtUseC2SPacket;
import com.cysator.net.AngelPathActionC2SPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import com.cysator.divine.GodChamberWaves;
import com.cysator.net.DomainActionC2SPacket;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The angel path, career, teaching, table, guard, arts, lessons, attire and options, driven as the player. */
class AngelPathJobsTest {
    /**
     * Seeded from System.nanoTime, not a fixed small value. act pre-increments it, so each request
     * it sends carries a number above the last one sent.
     */
    private static long sequence = System.nanoTime();
    /**
     * Set only by whisBeside and cleared in away. It stays null in tests that need no angel
     * nearby, such as the refused-oath case.
     */
    private QuestNPCEntity whis;

    /**
     * Sends the action's ordinal with the next sequence number and returns what DivinePlay.send
     * returns. Because the ordinal is sent, the packet depends on the enum's declaration order.
     */
    private static String act(AngelPath.Action action) {
        return DivinePlay.send(new AngelPathActionC2SPacket(action.ordinal(), ++sequence));
    }

    /**
     * Keeps the placed NPC in the field so away can call m_146870_ on it after the test.
     */
    private void whisBeside() {
        whis = DivinePlay.npc("master_whis", "Whis");
    }

    /**
     * The null check skips tests that placed no Whis. Clearing the field and closing the screen
     * keep one test's NPC and open menu from reaching the next test.
     */
    @AfterEach
    void away() {
        if (whis != null) whis.m_146870_();
        whis = null;
        DivinePlay.closeScreen();
    }

    /** Leaves the player out of the career, with one working staff in hand. */
    @AfterAll
    static void offThePath() {
        // The career is reset before the staves are tidied and the player goes home.
        DivinePlay.run("/cysator test angel reset");
        DivinePlay.tidyStaves();
        DivinePlay.home();
    }

    @Test
    void oathBeforeWhisBeginsThePathAndHandsTheStaff() {
        // Stage 0 is set first so the result does not depend on an earlier test. The story flag
        // and Whis placed beside the player are what this test supplies before BEGIN.
        DivinePlay.run("/cysator test angelpath stage 0");
        DeepSpaceTravel.setStoryCompleted(DivinePlay.player(), true);
        whisBeside();
        act(AngelPath.Action.BEGIN);
        // BEGIN moves the player to stage 1, and the teacher read back is 7.
        assertEquals(1, AngelPath.stage(DivinePlay.player()));
        assertEquals(7, AngelPath.teacher(DivinePlay.player()));
        assertTrue(AngelStaffBond.currentBond(DivinePlay.player()) > 0, "the oath binds a staff");
    }

    @Test
    void farFromAnyAngelTheOathIsRefused() {
        DivinePlay.run("/cysator test angelpath stage 0");
        DeepSpaceTravel.setStoryCompleted(DivinePlay.player(), true);
        // Same setup as the oath test but with no Whis placed, so BEGIN leaves the stage at 0.
        act(AngelPath.Action.BEGIN);
        assertEquals(0, AngelPath.stage(DivinePlay.player()));
    }

    @Test
    void aReplayedRequestIsIgnored() {
        DivinePlay.run("/cysator test angelpath stage 0");
        DeepSpaceTravel.setStoryCompleted(DivinePlay.player(), true);
        whisBeside();
        // Reuses the current sequence value instead of incrementing it, so the server sees a
        // number it is meant to treat as already seen; the stage staying 0 shows the request was
        // dropped.
        DivinePlay.send(new AngelPathActionC2SPacket(AngelPath.Action.BEGIN.ordinal(), sequence));
        assertEquals(0, AngelPath.stage(DivinePlay.player()), "a sequence number already seen does nothing");
    }

    @Test
    void advanceNeedsTheStageObjectives() {
        DivinePlay.run("/cysator test angelpath stage 1");
        whisBeside();
        // At stage 1 the first ADVANCE is refused. Setting drill 2 by command lets the same action
        // move the player to stage 2.
        act(AngelPath.Action.ADVANCE);
        assertEquals(1, AngelPath.stage(DivinePlay.player()), "the stage-2 drill is not done");
        DivinePlay.run("/cysator test angelpath drill 2");
        act(AngelPath.Action.ADVANCE);
        assertEquals(2, AngelPath.stage(DivinePlay.player()));
    }

    @Test
    void bareAngelCommandTellsTheNextStepAndPromotionChecksTheAsks() {
        // Both resets run before fresh and the bare command, so the next-step hint must be the
        // oath one.
        DivinePlay.run("/cysator test angelpath stage 0", "/cysator test angel reset");
        DivinePlay.fresh();
        DivinePlay.run("/cysator angel");
        assertTrue(DivinePlay.told("angelpath.cysator.next.oath"));
        // Each client request is followed by a tick before career().message() is read, so the
        // server has handled it by then.
        AngelClient.request("promote", 0);
        DivinePlay.run("tick");
        assertTrue(DivinePlay.holds(AngelClient.career().message(), "angelpath.cysator.rank.refuse.stages"));
        // With rank 0 and three dishes set, the refusal key changes from stages to asks, because
        // rank 1 also needs lessons.
        DivinePlay.run("/cysator test angel rank 0", "/cysator test angel dishes 3");
        AngelClient.request("promote", 0);
        DivinePlay.run("tick");
        assertTrue(DivinePlay.holds(AngelClient.career().message(), "angelpath.cysator.rank.refuse.asks"),
                "rank 1 also asks for three lessons");
    }

    @Test
    void anInstructorTeachesAQuestNpcACourse() {
        DivinePlay.run("/cysator test angel rank 1");
        // The student is a quest NPC placed for this test. The finally block calls m_146870_ on it
        // whether or not an assertion fails.
        QuestNPCEntity student = DivinePlay.npc("villager_student", "Student");
        try {
            DivinePlay.fresh();
            // The student's m_19879_ value is passed as the request's number, so the offer names
            // this NPC.
            AngelClient.request("offer", student.m_19879_());
            DivinePlay.run("tick");
            assertTrue(DivinePlay.told("angelpath.cysator.teach.begin"), "the course begins at once with an NPC");
            AngelClient.request("end", 0);
            DivinePlay.run("tick");
            assertTrue(DivinePlay.holds(AngelClient.career().message(), "angelpath.cysator.teach.ended_you"));
            // Flattens every page's entries into their lines' text and joins them into one string.
            // The check below then does not depend on which page or entry holds each phrase.
            String page = AngelClient.career().pages().stream().flatMap(p -> p.entries().stream())
                    .flatMap(e -> e.lines().stream()).map(l -> l.getString()).toList().toString();
            assertTrue(page.contains("You may teach:") && page.contains("lessons received 0."),
                    "the page reads as it is filled: " + page);
        } finally {
            student.m_146870_();
        }
    }

    @Test
    void whisTakesAServedDishOnceAndRefusesRawFood() {
        // Stage 1, teacher 7 and a career reset set the scene. Two of one item go into slot 0: one
        // for the first serve, one left to try the repeat.
        DivinePlay.run("/cysator test angelpath stage 1", "/cysator test angelpath teacher 7", "/cysator test angel reset");
        whisBeside();
        var inventory = DivinePlay.player().m_150109_();
        inventory.m_6836_(0, new ItemStack(Items.f_42580_, 2));
        AngelClient.request("serve", 0);
        DivinePlay.run("tick");
        // After the first serve the dish count is 1 and the slot holds 1 of the 2 items.
        assertEquals(1, AngelCareer.dishCount(DivinePlay.player()), String.valueOf(AngelClient.career().message()));
        assertEquals(1, inventory.m_8020_(0).m_41613_(), "one dish is eaten");
        // Serving the same kind again leaves the count at 1 and answers with the table.known key.
        AngelClient.request("serve", 0);
        DivinePlay.run("tick");
        assertEquals(1, AngelCareer.dishCount(DivinePlay.player()), "the same dish counts once");
        assertTrue(DivinePlay.holds(AngelClient.career().message(), "angelpath.cysator.table.known"));
        // Slot 0 is set to ItemStack.f_41583_, so the leftover item does not carry into later
        // tests.
        inventory.m_6836_(0, ItemStack.f_41583_);
    }

    @Test
    void theStepArtMovesTheAngelAndThenWaits() {
        DivinePlay.character("human");
        DivinePlay.run("/cysator test angelpath stage 2");
        // Only x and z are compared through hypot, so a change in height does not count as a move.
        // The STEP reply is appended to the failure text.
        double x = DivinePlay.player().m_20185_(), z = DivinePlay.player().m_20189_();
        String said = DivinePlay.send(new AngelArtUseC2SPacket(AngelArts.Art.STEP.ordinal()));
        double moved = Math.hypot(DivinePlay.player().m_20185_() - x, DivinePlay.player().m_20189_() - z);
        assertTrue(moved > 1, "the step carries the player forward, moved " + moved + said);
        // fresh comes before the second STEP, so told checks only that step's answer.
        DivinePlay.fresh();
        DivinePlay.send(new AngelArtUseC2SPacket(AngelArts.Art.STEP.ordinal()));
        assertTrue(DivinePlay.told("angelpath.cysator.art.refuse.wait"), "a second step waits for the cooldown");
    }

    @Test
    void attireTogglesOnlyOnceUnlockedAtStageSeven() {
        // At stage 6 the toggle is refused and the attire stays off.
        DivinePlay.run("/cysator test angelpath stage 6");
        act(AngelPath.Action.TOGGLE_ATTIRE);
        assertTrue(!AngelAttire.worn(DivinePlay.player()), "locked before stage 7");
        // After the bare angelpath test command the toggle works. The worn state is read first,
        // because the test only requires it to flip, not to start off.
        DivinePlay.run("/cysator test angelpath");
        boolean before = AngelAttire.worn(DivinePlay.player());
        act(AngelPath.Action.TOGGLE_ATTIRE);
        assertEquals(!before, AngelAttire.worn(DivinePlay.player()));
        // The hue is only required to differ after ATTIRE_HUE_NEXT, not to reach a set value.
        int hue = AngelAttire.hue(DivinePlay.player());
        act(AngelPath.Action.ATTIRE_HUE_NEXT);
        assertTrue(hue != AngelAttire.hue(DivinePlay.player()), "the hue moves on");
    }

    @Test
    void optionsFileIsWrittenWithDefaults() throws Exception {
        // A single get is followed by the check that config/cysator/angel.json exists and holds
        // _about.
        AngelOptions.get("career.on");
        Path file = FMLPaths.CONFIGDIR.get().resolve("cysator/angel.json");
        assertTrue(Files.exists(file));
        assertTrue(Files.readString(file).contains("_about"));
    }

    /** The Angel checks a start runs leave angel.json in force: its dayCap is on the Teaching page. */
    @Test
    void angelJsonHoldsAfterTheStartsChecks() throws Exception {
        DivinePlay.host();
        // The file is written before AngelChecks.run, the checks a start also runs. A dayCap of 9
        // then showing on the Teaching page means the checks did not replace it.
        Path file = Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("cysator")).resolve("angel.json");
        Files.writeString(file, "{\"teach.dayCap\": 9}");
        AngelChecks.run(DivinePlay.host().server());
        String shown = DivinePlay.run("/cysator test angel rank 1", "key key.cysator.angel_path", "tick", "click Teaching");
        // The file is deleted and override(null, null) called before asserting, so a failure does
        // not leave the custom value for later tests.
        Files.delete(file);
        AngelOptions.override(null, null);
        assertTrue(shown.contains("Paid today: 0 of 9"), shown);
    }

    /** An angel.json that does not parse is left as it was, not replaced by the defaults. */
    @Test
    void aBrokenAngelJsonIsLeftAsItWas() throws Exception {
        DivinePlay.host();
        Path file = Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("cysator")).resolve("angel.json");
        // The text ends in a comma, so it does not parse. After get, the file's text must come
        // back exactly as written.
        Files.writeString(file, "{\"teach.dayCap\": 9,");
        AngelOptions.override(null, null);
        AngelOptions.get("teach.dayCap");
        String kept = Files.readString(file);
        Files.delete(file);
        AngelOptions.override(null, null);
        assertEquals("{\"teach.dayCap\": 9,", kept);
    }

    @Test
    void anAngelKeeperOffersALessonAndTheSecondAskStartsTheTrial() {
        DivinePlay.run("/cysator test angelpath stage 1");
        // The player is placed at sanctuary 6 beside the Vados keeper, and sleepPast runs before
        // each ask.
        DivinePlay.atSanctuary(6);
        QuestNPCEntity vados = DivinePlay.keeper("angel_vados");
        DivinePlay.sleepPast();
        DivinePlay.fresh();
        // The same DomainActionC2SPacket with 5 and the keeper's m_19879_ value is sent twice. The
        // first send must bring the offered message and the second must start GodChamberWaves.
        String said = DivinePlay.send(new DomainActionC2SPacket(5, vados.m_19879_(), 0));
        assertTrue(DivinePlay.told("lesson.cysator.msg.offered"), "the first ask offers the lesson: " + said);
        DivinePlay.sleepPast();
        DivinePlay.send(new DomainActionC2SPacket(5, vados.m_19879_(), 0));
        assertTrue(GodChamberWaves.running(DivinePlay.player()), "the second ask starts the waves");
        // The waves are stopped with false, so they do not run on into later tests.
        GodChamberWaves.stop(DivinePlay.player(), false);
    }

    @Test
    void aGuardianTakesThePostOfTheSanctuaryHeStandsIn() {
        // Going home first puts the first post request outside any sanctuary, so the post stays 0.
        // At sanctuary 6 it becomes 6, and leave_post sets it back to 0.
        DivinePlay.home();
        DivinePlay.run("/cysator test angel reset", "/cysator test angel rank 2");
        AngelClient.request("post", 0);
        DivinePlay.run("tick");
        assertEquals(0, AngelCareer.post(DivinePlay.player()), "no post outside a sanctuary");
        DivinePlay.atSanctuary(6);
        AngelClient.request("post", 0);
        DivinePlay.run("tick");
        assertEquals(6, AngelCareer.post(DivinePlay.player()));
        AngelClient.request("leave_post", 0);
        DivinePlay.run("tick");
        assertEquals(0, AngelCareer.post(DivinePlay.player()));
    }
}
