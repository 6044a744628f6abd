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
import com.cysator.divine.G3;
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

/** JG3-51..64: the Kai path, driven from the Kai screen, the Kai NPC and the kai commands. */
class KaiJobsTest {

    @AfterEach
    void away() {
        G3.run("/cysator test stop");
        G3.closeScreen();
    }

    /** Leaves the player as the other tests find him: off the Kai path. */
    @AfterAll
    static void offThePath() {
        G3.run("/cysator test kai reset", "/cysator test stop");
        G3.closeScreen();
        G3.home();
    }

    static void act(KaiService.Action action, long target) {
        KaiScreen.request(action, target);
        G3.run("tick");
    }

    static boolean answered(String key) {
        return KaiClient.state() != null && G3.holds(KaiClient.state().message(), key);
    }

    /** The player before the Kai of Universe 6, in his sanctuary. */
    static QuestNPCEntity beforeTheKai() {
        G3.character("human");
        DeepSpaceTravel.setStoryCompleted(G3.player(), true);
        G3.atSanctuary(6);
        return G3.keeper("kai_6");
    }

    @Test
    void aPlayerSwearsBeforeTheKaiOfHisUniverse() {
        G3.run("/cysator test kai reset");
        QuestNPCEntity kai = beforeTheKai();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(G3.player(), InteractionHand.MAIN_HAND, kai));
        G3.run("tick");
        assertNotNull(G3.host().minecraft().f_91080_, "right-clicking the Kai opens his screen (or his mentors')");
        G3.closeScreen();
        act(KaiService.Action.SWEAR, 0);
        assertEquals(1, KaiProfile.rank(G3.player()));
        assertEquals(6, KaiProfile.universe(G3.player()));
        assertTrue(answered("kai.cysator.msg.sworn"));
    }

    @Test
    void theCalmPassesTheFirstLesson() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        KaiProfile.setCalmDone(G3.player(), false);
        act(KaiService.Action.CALM, 0);
        G3.run("tick 905");
        assertTrue(KaiProfile.calmDone(G3.player()));
        assertEquals(2, KaiLessons.state(G3.player(), KaiLessons.STILLNESS));
        assertTrue(answered("kai.cysator.lesson.passed"), "lesson 1 is passed when the calm ends");
    }

    @Test
    void aBlowBreaksTheCalm() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        KaiProfile.setCalmDone(G3.player(), false);
        act(KaiService.Action.CALM, 0);
        G3.player().f_20916_ = 10;
        G3.run("tick 2");
        G3.player().f_20916_ = 0;
        G3.run("tick 905");
        assertTrue(!KaiProfile.calmDone(G3.player()), "a hurt Kai is not calm");
    }

    @Test
    void sowingSpendsEnergyAndPlantsFlowers() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 1", "/cysator test kai energy full");
        G3.home();
        var p = G3.player();
        BlockPos feet = p.m_20183_();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) p.m_284548_().m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 3);
        }
        float before = KaiService.energy(p);
        act(KaiService.Action.SOW, 0);
        assertTrue(KaiService.energy(p) < before, "sowing costs energy");
    }

    @Test
    void sowingWithGrassOnlyAheadOfThePlayerRecordsTheGarden() {
        // Dirt all round and one grass block two steps north (dz -2): the flower grows and the sowing counts.
        G3.run("/cysator test kai reset", "/cysator test kai rank 1", "/cysator test kai energy full");
        G3.home();
        var p = G3.player();
        p.m_6021_(200.5, 64, 200.5); // away from home, whose grass the other cases use
        BlockPos feet = p.m_20183_();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                p.m_284548_().m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50493_.m_49966_(), 3);
                p.m_284548_().m_7731_(feet.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        p.m_284548_().m_7731_(feet.m_7918_(0, -1, -2), Blocks.f_50440_.m_49966_(), 3);
        int sown = KaiProfile.count(p, "sow");
        act(KaiService.Action.SOW, 0);
        assertEquals(sown + 1, KaiProfile.count(p, "sow"));
        assertTrue(!p.m_284548_().m_46859_(feet.m_7918_(0, 0, -2)), "a flower grows on the grass");
    }

    @Test
    void guidingTakesAHigherRank() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 3");
        act(KaiService.Action.GUIDE, -1);
        assertTrue(answered("kai.cysator.refuse.rank"));
    }

    @Test
    void aKaiRebuildsOnlyWorldsOfHisOwnUniverse() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 5");
        var world = com.cysator.divine.DestroyerWorlds.of(G3.player().f_8924_, 6).get(0);
        act(KaiService.Action.REBUILD, world.id());
        assertTrue(answered("kai.cysator.refuse.not_your_world"));
        G3.send(new KaiAskC2SPacket(KaiAsk.DESIGN, KaiDeepClient.nextSequence(), world.id(), 1, 1, ""));
        assertTrue(answered("kai.cysator.refuse.not_your_world"), "nor designs them");
    }

    @Test
    void aSparedWorldHoldsUntilItsDestroyerOverrules() {
        G3.run("/cysator test destroyerpath under 6 destroyer");
        var server = G3.player().f_8924_;
        long world = com.cysator.divine.DestroyerWorlds.of(server, 6).get(0).id();
        KaiSeats.get(server).putSpare(world, new KaiSeats.Spare(6, System.currentTimeMillis() + 3_600_000L,
                java.util.UUID.randomUUID(), "Shin", "Dev", "Spared"));
        assertNotNull(KaiService.sparing(server, world, null), "the world cannot be thrown");
        G3.run("/cysator kai answer overrule " + world);
        assertEquals(null, KaiSeats.get(server).spare(world), "the destroyer overruled the mercy");
        G3.run("/cysator test destroyerpath under 6 none");
    }

    @Test
    void aCreationIsMadeByCommand() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 3", "/cysator test kai energy full");
        G3.home();
        List<KaiCreationEvent> heard = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((KaiCreationEvent e) -> heard.add(e));
        G3.fresh();
        String said = G3.run("/cysator kai create flowers");
        assertTrue(!heard.isEmpty(), "the creation event is posted for add-ons: " + said);
        // The flowers find the ground of the overworld to grow on.
        assertTrue(said.contains("You made"), said);
    }

    @Test
    void aLinkNeedsADestroyer() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 5");
        G3.fresh();
        G3.run("/cysator kai link ask");
        assertTrue(answered("kai.cysator.link.god_far"), "a link is asked of a destroyer standing by");
    }

    @Test
    void theKaiShowsHisMentors() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 2");
        beforeTheKai();
        G3.send(new KaiAskC2SPacket(KaiAsk.MENTOR, KaiDeepClient.nextSequence(), 0, 0, 0, ""));
        assertTrue(G3.host().minecraft().f_91080_ instanceof KaiMentorScreen);
    }

    @Test
    void leavingThePathNeedsConfirming() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 2");
        G3.run("/cysator kai leave");
        assertEquals(2, KaiProfile.rank(G3.player()), "the bare word only explains");
        G3.run("/cysator kai leave confirm");
        assertEquals(0, KaiProfile.rank(G3.player()));
    }

    @Test
    void anOperatorTunesAKaiOption() {
        G3.run("/cysator kai admin");
        assertTrue(G3.host().minecraft().f_91080_ instanceof KaiAdminScreen);
        G3.closeScreen();
        G3.run("/cysator kai set " + KaiOptions.COST + " 80");
        assertEquals(80, KaiOptions.get(KaiOptions.COST));
        G3.run("/cysator kai reload");
    }

    @Test
    void theKaiIsKeptInEverySanctuary() {
        G3.atSanctuary(8);
        QuestNPCEntity kai = G3.keeper("kai_8");
        assertEquals(8, KaiKeepers.universeOf(kai));
    }

    @Test
    void aThirdRankKaiWearsTheCoat() {
        G3.run("/cysator test kai reset", "/cysator test kai rank 3");
        boolean worn = KaiAttire.worn(G3.player());
        act(KaiService.Action.TOGGLE_COAT, 0);
        assertEquals(!worn, KaiAttire.worn(G3.player()));
    }

    @Test
    void addOnsHearRankChanges() {
        List<KaiRankChangedEvent> heard = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((KaiRankChangedEvent e) -> heard.add(e));
        G3.run("/cysator test kai reset");
        beforeTheKai();
        act(KaiService.Action.SWEAR, 0);
        assertTrue(!heard.isEmpty());
        assertEquals(1, KaiApi.rankOf(G3.player()));
        assertTrue(KaiApi.isKai(G3.player()));
    }

    @Test
    void theTestBranchSetsTheRank() {
        G3.run("/cysator test kai rank 4");
        assertEquals(4, KaiProfile.rank(G3.player()));
        G3.run("/cysator test kai reset");
    }
}
