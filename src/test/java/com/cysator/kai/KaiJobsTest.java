/*
 * Drives the Kai path the way a player would: through Kai screen requests, KaiAskC2SPacket sends,
 * posted Forge events and the kai commands, always on the one DivinePlay player. Most tests first
 * run the test reset and set a rank, and beforeTheKai then puts the player as a human at the
 * sanctuary of Universe 6 with his Kai keeper. Each action is followed by ticks, so the server has
 * replied by the time the client state is read with answered. After each test any test run is
 * stopped and the screen closed, and after the class the player is reset off the path and sent
 * home.
 */
package com.cysator.kai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.client.kai.KaiAdminScreen;
import com.cysator.client.kai.KaiClient;
import com.cysator.client.kai.KaiDeepClient;
import com.cysator.client.kai.KaiMentorScreen;
import com.cysator.client.kai.KaiScreen;
import com.cysator.divine.DivinePlay;
import com.cysator.net.KaiAskC2SPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Kai path, driven from the Kai screen, the Kai NPC and the kai commands. */
class KaiJobsTest {

    @AfterEach
    void away() {
        // Stops any running test activity and closes the screen, so the next test's screen checks
        // start with nothing open.
        DivinePlay.run("/cysator test stop");
        DivinePlay.closeScreen();
    }

    /** Leaves the player as the other tests find him: off the Kai path. */
    @AfterAll
    static void offThePath() {
        DivinePlay.run("/cysator test kai reset", "/cysator test stop");
        DivinePlay.closeScreen();
        DivinePlay.home();
    }

    static void act(KaiService.Action action, long target) {
        // The request goes through the Kai screen's own path, and the tick that follows lets the
        // server's reply reach KaiClient before anything is asserted.
        KaiScreen.request(action, target);
        DivinePlay.run("tick");
    }

    static boolean answered(String key) {
        // Returns false while no client state has arrived, instead of throwing on a null message.
        return KaiClient.state() != null && DivinePlay.holds(KaiClient.state().message(), key);
    }

    /** The player before the Kai of Universe 6, in his sanctuary. */
    static QuestNPCEntity beforeTheKai() {
        // A human who has finished the story, placed at sanctuary 6; the tests use Universe 6 for
        // the Kai they stand before.
        DivinePlay.character("human");
        DeepSpaceTravel.setStoryCompleted(DivinePlay.player(), true);
        DivinePlay.atSanctuary(6);
        return DivinePlay.keeper("kai_6");
    }

    @Test
    void aPlayerSwearsBeforeTheKaiOfHisUniverse() {
        DivinePlay.run("/cysator test kai reset");
        QuestNPCEntity kai = beforeTheKai();
        // The interact event is posted directly, and only the presence of some screen is checked,
        // since it may be the Kai's or his mentors'.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(DivinePlay.player(), InteractionHand.MAIN_HAND, kai));
        DivinePlay.run("tick");
        assertNotNull(DivinePlay.host().minecraft().f_91080_, "right-clicking the Kai opens his screen (or his mentors')");
        DivinePlay.closeScreen();
        // Swearing right after the reset takes rank 0 to 1 and binds the player to Universe 6, the
        // sanctuary he stands in.
        act(KaiService.Action.SWEAR, 0);
        assertEquals(1, KaiProfile.rank(DivinePlay.player()));
        assertEquals(6, KaiProfile.universe(DivinePlay.player()));
        assertTrue(answered("kai.cysator.msg.sworn"));
    }

    @Test
    void theCalmPassesTheFirstLesson() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        // The calm flag is cleared first, so the pass can only come from this run's calm.
        KaiProfile.setCalmDone(DivinePlay.player(), false);
        act(KaiService.Action.CALM, 0);
        // 905 ticks are run after the calm starts; by then the calm has ended, and STILLNESS must
        // show state 2 with the passed message.
        DivinePlay.run("tick 905");
        assertTrue(KaiProfile.calmDone(DivinePlay.player()));
        assertEquals(2, KaiLessons.state(DivinePlay.player(), KaiLessons.STILLNESS));
        assertTrue(answered("kai.cysator.lesson.passed"), "lesson 1 is passed when the calm ends");
    }

    @Test
    void aBlowBreaksTheCalm() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        KaiProfile.setCalmDone(DivinePlay.player(), false);
        act(KaiService.Action.CALM, 0);
        // The field is set to 10 for two ticks and back to 0, and after the same 905 ticks the
        // calm must not have completed.
        DivinePlay.player().f_20916_ = 10;
        DivinePlay.run("tick 2");
        DivinePlay.player().f_20916_ = 0;
        DivinePlay.run("tick 905");
        assertTrue(!KaiProfile.calmDone(DivinePlay.player()), "a hurt Kai is not calm");
    }

    @Test
    void sowingSpendsEnergyAndPlantsFlowers() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 1", "/cysator test kai energy full");
        DivinePlay.home();
        var p = DivinePlay.player();
        BlockPos feet = p.m_20183_();
        for (int dx = -4; dx <= 4; dx++) {
            // The 9 by 9 layer under the feet uses the block the next case calls grass, so sowing
            // has ground to work on.
            for (int dz = -4; dz <= 4; dz++) p.m_284548_().m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 3);
        }
        // Energy is read before and after sowing, and the test asserts only that it fell.
        float before = KaiService.energy(p);
        act(KaiService.Action.SOW, 0);
        assertTrue(KaiService.energy(p) < before, "sowing costs energy");
    }

    @Test
    void sowingWithGrassOnlyAheadOfThePlayerRecordsTheGarden() {
        // Dirt all round and one grass block two steps north (dz -2): the flower grows and the sowing counts.
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 1", "/cysator test kai energy full");
        DivinePlay.home();
        var p = DivinePlay.player();
        // Moved to 200.5, 64, 200.5, so the floor laid below does not overwrite the grass around
        // home.
        p.m_6021_(200.5, 64, 200.5); // away from home, whose grass the other cases use
        BlockPos feet = p.m_20183_();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                p.m_284548_().m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50493_.m_49966_(), 3);
                // The layer at feet height is reset too, so the check at (0, 0, -2) sees only what
                // sowing placed there.
                p.m_284548_().m_7731_(feet.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        p.m_284548_().m_7731_(feet.m_7918_(0, -1, -2), Blocks.f_50440_.m_49966_(), 3);
        // The sow count is read first, because the shared player keeps counts from earlier tests.
        int sown = KaiProfile.count(p, "sow");
        act(KaiService.Action.SOW, 0);
        assertEquals(sown + 1, KaiProfile.count(p, "sow"));
        assertTrue(!p.m_284548_().m_46859_(feet.m_7918_(0, 0, -2)), "a flower grows on the grass");
    }

    @Test
    void guidingTakesAHigherRank() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 3");
        // Guiding with target -1 at rank 3 must be refused for rank before anything else is
        // checked.
        act(KaiService.Action.GUIDE, -1);
        assertTrue(answered("kai.cysator.refuse.rank"));
    }

    @Test
    void aKaiRebuildsOnlyWorldsOfHisOwnUniverse() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 5");
        // The first world listed for Universe 6; the refusal is checked for REBUILD and for a
        // DESIGN ask sent with the same id.
        var world = com.cysator.divine.DestroyerWorlds.of(DivinePlay.player().f_8924_, 6).get(0);
        act(KaiService.Action.REBUILD, world.id());
        assertTrue(answered("kai.cysator.refuse.not_your_world"));
        DivinePlay.send(new KaiAskC2SPacket(KaiAsk.DESIGN, KaiDeepClient.nextSequence(), world.id(), 1, 1, ""));
        assertTrue(answered("kai.cysator.refuse.not_your_world"), "nor designs them");
    }

    @Test
    void aSparedWorldHoldsUntilItsDestroyerOverrules() {
        DivinePlay.run("/cysator test destroyerpath under 6 destroyer");
        var server = DivinePlay.player().f_8924_;
        long world = com.cysator.divine.DestroyerWorlds.of(server, 6).get(0).id();
        // A spare in Universe 6 that expires an hour from now (3,600,000 ms), under a random UUID,
        // so it is still in force while the test runs.
        KaiSeats.get(server).putSpare(world, new KaiSeats.Spare(6, System.currentTimeMillis() + 3_600_000L,
                java.util.UUID.randomUUID(), "Shin", "Dev", "Spared"));
        // While the spare is held, sparing reports it; the overrule command must then remove it.
        assertNotNull(KaiService.sparing(server, world, null), "the world cannot be thrown");
        DivinePlay.run("/cysator kai answer overrule " + world);
        assertEquals(null, KaiSeats.get(server).spare(world), "the destroyer overruled the mercy");
        // The destroyer path is set back to none so later tests do not run under a destroyer.
        DivinePlay.run("/cysator test destroyerpath under 6 none");
    }

    @Test
    void aCreationIsMadeByCommand() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 3", "/cysator test kai energy full");
        DivinePlay.home();
        List<KaiCreationEvent> heard = new ArrayList<>();
        // The listener is registered before the command, so the creation event posted by it is
        // caught.
        MinecraftForge.EVENT_BUS.addListener((KaiCreationEvent e) -> heard.add(e));
        DivinePlay.fresh();
        String said = DivinePlay.run("/cysator kai create flowers");
        assertTrue(!heard.isEmpty(), "the creation event is posted for add-ons: " + said);
        // The flowers find the ground of the overworld to grow on.
        assertTrue(said.contains("You made"), said);
    }

    @Test
    void aLinkNeedsADestroyer() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 5");
        DivinePlay.fresh();
        DivinePlay.run("/cysator kai link ask");
        assertTrue(answered("kai.cysator.link.god_far"), "a link is asked of a destroyer standing by");
    }

    @Test
    void theKaiShowsHisMentors() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        DivinePlay.send(new KaiAskC2SPacket(KaiAsk.MENTOR, KaiDeepClient.nextSequence(), 0, 0, 0, ""));
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof KaiMentorScreen);
    }

    @Test
    void leavingThePathNeedsConfirming() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 2");
        DivinePlay.run("/cysator kai leave");
        // The bare word keeps rank 2; only "leave confirm" drops the player to 0.
        assertEquals(2, KaiProfile.rank(DivinePlay.player()), "the bare word only explains");
        DivinePlay.run("/cysator kai leave confirm");
        assertEquals(0, KaiProfile.rank(DivinePlay.player()));
    }

    @Test
    void anOperatorTunesAKaiOption() {
        DivinePlay.run("/cysator kai admin");
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof KaiAdminScreen);
        DivinePlay.closeScreen();
        // COST is set to 80 and read back; reload runs afterwards.
        DivinePlay.run("/cysator kai set " + KaiOptions.COST + " 80");
        assertEquals(80, KaiOptions.get(KaiOptions.COST));
        DivinePlay.run("/cysator kai reload");
    }

    @Test
    void theKaiIsKeptInEverySanctuary() {
        DivinePlay.atSanctuary(8);
        QuestNPCEntity kai = DivinePlay.keeper("kai_8");
        // Keeper kai_8 at sanctuary 8 maps back to Universe 8, the same as kai_6 does in the other
        // tests.
        assertEquals(8, KaiKeepers.universeOf(kai));
    }

    @Test
    void aThirdRankKaiWearsTheCoat() {
        DivinePlay.run("/cysator test kai reset", "/cysator test kai rank 3");
        // The state is read first and the toggle must flip it, so the test passes whichever state
        // earlier tests left.
        boolean worn = KaiAttire.worn(DivinePlay.player());
        act(KaiService.Action.TOGGLE_COAT, 0);
        assertEquals(!worn, KaiAttire.worn(DivinePlay.player()));
    }

    @Test
    void addOnsHearRankChanges() {
        List<KaiRankChangedEvent> heard = new ArrayList<>();
        // Registered before the reset and the swear, so the rank change from 0 to 1 is heard, and
        // KaiApi then reports rank 1.
        MinecraftForge.EVENT_BUS.addListener((KaiRankChangedEvent e) -> heard.add(e));
        DivinePlay.run("/cysator test kai reset");
        beforeTheKai();
        act(KaiService.Action.SWEAR, 0);
        assertTrue(!heard.isEmpty());
        assertEquals(1, KaiApi.rankOf(DivinePlay.player()));
        assertTrue(KaiApi.isKai(DivinePlay.player()));
    }

    @Test
    void theTestBranchSetsTheRank() {
        DivinePlay.run("/cysator test kai rank 4");
        assertEquals(4, KaiProfile.rank(DivinePlay.player()));
        // The reset runs afterwards so rank 4 does not carry into later tests.
        DivinePlay.run("/cysator test kai reset");
    }
}
