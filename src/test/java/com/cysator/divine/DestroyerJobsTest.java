/*
 * Plays the Destroyer path as the player does: console test commands set the rank, and packets or
 * direct calls play the requests the ledger, keeper wheel and client screens send, each followed
 * by a tick. Most tests then read the answer the client got from DestroyerClient or DomainClient,
 * or read the server's ledger, decrees and rest state directly. Ledger requests wait 160 ms first
 * so that back-to-back requests pass the ledger's gap. After each test the test run is stopped and
 * the screen closed, and at the end the player is left without a seat under universe 6 and taken
 * home.
 */
package com.cysator.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.V095Network;
import com.butterjaffa.noeabosses.client.V095ClientDestroyerState;
import com.cysator.client.divine.DestroyerClient;
import com.cysator.client.divine.DomainClient;
import com.cysator.net.DestroyerRequestC2SPacket;
import com.cysator.net.DomainActionC2SPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Destroyer path of the other gods and the Destroyer's ledger, driven as the player. */
class DestroyerJobsTest {

    @AfterEach
    void away() {
        // Stops any test run left going, such as a tournament series, before the next test begins.
        DivinePlay.run("/cysator test stop");
        DivinePlay.closeScreen();
    }

    /** Leaves the player as the other tests find him: holding no seat. */
    @AfterAll
    static void offThePath() {
        // Clears the seat that destroyerOf gave, so later test classes start from the rank none.
        DivinePlay.run("/cysator test destroyerpath under 6 none");
        DivinePlay.home();
    }

    /** One ledger request as the ledger screen sends it, past the ledger's request gap. */
    static String ledger(int action, long arg, long arg2, String text) {
        try {
            // The sleep comes before every ledger request, so two requests in one test, such as
            // decree then withdraw, are both handled.
            Thread.sleep(160);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        // DivinePlay.send lets one tick pass, so the reply is already on the client when this
        // returns.
        return DivinePlay.send(new DestroyerRequestC2SPacket(action, arg, arg2, text));
    }

    static boolean answered(String key) {
        Component said = DestroyerClient.message();
        // False while no reply has arrived, instead of failing on a null message.
        return said != null && DivinePlay.holds(said, key);
    }

    /** The player seated as this universe's destroyer. */
    static void destroyerOf(int universe) {
        DivinePlay.run("/cysator test destroyerpath under " + universe + " destroyer");
        // Asserted here so that a seating that failed shows at once and not as a confusing refusal
        // later in the test.
        assertEquals(DestroyerRank.DESTROYER, DestroyerDomains.rank(DivinePlay.player()));
    }

    @Test
    void aGodInHisSanctuaryTakesACandidate() {
        // Resets the rank first so the result does not depend on which test ran before.
        DivinePlay.run("/cysator test destroyerpath under 6 none");
        DivinePlay.character("human");
        DivinePlay.run("quest buu_saga 35");
        DivinePlay.run("/cysator test godki on");
        DivinePlay.atSanctuary(6);
        QuestNPCEntity champa = DivinePlay.keeper("god_champa");
        // Asks the keeper directly on the server; the returned true only means the request was
        // handled, and the rank is checked after the tick.
        assertTrue(DestroyerDomains.handle(DivinePlay.player(), DestroyerAction.BEGIN_CANDIDACY, champa.m_19879_()));
        DivinePlay.run("tick");
        // On failure the path message the client received is shown.
        assertEquals(DestroyerRank.CANDIDATE, DestroyerDomains.rank(DivinePlay.player()), String.valueOf(DomainClient.pathMessage()));
        assertEquals(6, DestroyerDomains.universeOf(DivinePlay.player()));
    }

    @Test
    void noeasRequestOpensThePathAndItsStateFollowsTheView() {
        DivinePlay.run("/cysator test destroyerpath under 6 candidate");
        // The sequence number comes from the client state, as the client's own request would use.
        V095Network.requestDestroyer(DestroyerAction.OPEN, -1, V095ClientDestroyerState.nextSequence());
        DivinePlay.run("tick");
        assertTrue(V095ClientDestroyerState.current().received());
        assertNotNull(DivinePlay.host().minecraft().f_91080_);
        String shown = DivinePlay.run("/cysator test destroyerpath menu 6", "tick", "/cysator test destroyerpath menu 7", "tick");
        // Menus for universes 6 and 7 are both opened; the console output must not report a
        // failure for either.
        assertFalse(shown.contains("failed"), shown);
    }

    @Test
    void aCandidateJudgesOnlyInHisOwnUniverse() {
        DivinePlay.run("/cysator test destroyerpath under 6 candidate");
        var server = DivinePlay.player().f_8924_;
        // The first world of universe 6 lies inside his universe, the first of universe 8 outside
        // it.
        assertFalse(DestroyerDomains.outsideOwnUniverse(DivinePlay.player(), DestroyerWorlds.of(server, 6).get(0).id()));
        assertTrue(DestroyerDomains.outsideOwnUniverse(DivinePlay.player(), DestroyerWorlds.of(server, 8).get(0).id()),
                "a world of Universe 8 is not his to judge");
    }

    @Test
    void aGodSetsADemand() {
        DivinePlay.run("/cysator test destroyerpath under 6 candidate");
        DivinePlay.atSanctuary(6);
        QuestNPCEntity champa = DivinePlay.keeper("god_champa");
        // Waits out the 450 ms gap before the keeper request so that it is not turned away for
        // coming too soon.
        DivinePlay.sleepPast();
        // Action code 4 is sent together with the keeper's entity id.
        DivinePlay.send(new DomainActionC2SPacket(4, champa.m_19879_(), 0));
        assertEquals(Demands.STATE_OPEN, DomainClient.demandState(), "the demand is set before the candidate");
        assertTrue(DivinePlay.holds(DomainClient.demandAsk(), "demand.cysator.6.ask"));
    }

    @Test
    void theLedgerOpensOnTheAskedUniverse() {
        DestroyerClient.open(6);
        DivinePlay.run("tick");
        assertNotNull(DestroyerClient.view());
        // The view the ledger received reports the universe it was opened on, here 6.
        assertEquals(6, DestroyerClient.view().m_128451_("universe"));
    }

    @Test
    void aDestroyerPassesASentenceAndWithdrawsIt() {
        destroyerOf(6);
        List<DestroyerWorlds.World> worlds = DestroyerWorlds.of(DivinePlay.player().f_8924_, 6);
        // Guarded worlds and ruins are left out, so the decree cannot be refused for either
        // reason.
        DestroyerWorlds.World world = worlds.stream().filter(w -> !w.guarded() && !w.ruin()).findFirst().orElseThrow();
        ledger(DestroyerActions.DECREE, world.id(), 0, "");
        assertNotNull(DestroyerLedger.get(DivinePlay.player().f_8924_).liveDecree(world.id()), String.valueOf(DestroyerClient.message()));
        ledger(DestroyerActions.WITHDRAW, world.id(), 0, "");
        assertNull(DestroyerLedger.get(DivinePlay.player().f_8924_).liveDecree(world.id()));
    }

    @Test
    void whereSentencesAreRequiredOnlyASentencedWorldMayBeThrown() {
        destroyerOf(6);
        var server = DivinePlay.player().f_8924_;
        // Forces the decree requirement on; null in the finally block gives the setting back to
        // the options afterwards.
        DestroyerOptions.forceDecreeRequired(true);
        try {
            // A world of his own universe that no sanctuary guards (the sanctuaries are among Noea's bodies).
            long own = DestroyerWorlds.of(server, 6).stream().filter(w -> !DestroyerWorlds.guarded(w.id())).findFirst().orElseThrow().id();
            // His own unsentenced world may not be thrown while sentences are required.
            assertFalse(DestroyerDecrees.allows(server, DivinePlay.player(), own));
            // A world of universe 8 is allowed.
            assertTrue(DestroyerDecrees.allows(server, DivinePlay.player(), DestroyerWorlds.of(server, 8).get(0).id()),
                    "another universe's world is not his to sentence");
        } finally {
            DestroyerOptions.forceDecreeRequired(null);
        }
    }

    @Test
    void onlyASeatedDestroyerPassesSentences() {
        DivinePlay.run("/cysator test destroyerpath under 6 none");
        // World id 1 is sent by someone with no seat; the refusal asserted is the rank one.
        ledger(DestroyerActions.DECREE, 1L, 0, "");
        assertTrue(answered("destroyer.cysator.decree.refuse.rank"), String.valueOf(DestroyerClient.message()));
    }

    @Test
    void aDishOfTheWeeksMenuIsServedAtTheDestroyersTable() {
        destroyerOf(6);
        // Sent home first so the first serve is refused for distance.
        DivinePlay.home();
        ledger(DestroyerActions.SERVE, 0, 0, "");
        assertTrue(answered("destroyer.cysator.table.refuse.far"), "away from the table: " + DestroyerClient.message());
        DivinePlay.atSanctuary(6);
        // Vanilla's items are all registered in the game; here their holder class is loaded on first use.
        assertNotNull(net.minecraft.world.item.Items.f_42406_);
        // The first dish on universe 6's menu for the current time is what the table asks for.
        String dish = DestroyerTable.menu(6, System.currentTimeMillis()).get(0);
        var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(dish));
        DivinePlay.player().m_150109_().m_36054_(new ItemStack(item));
        ledger(DestroyerActions.SERVE, 0, 0, "");
        // The carried count is back to 0, so the one item given was taken.
        assertEquals(0, DestroyerTable.carried(DivinePlay.player(), dish), "the dish was laid on the table: " + DestroyerClient.message());
        // The count, the favour and the god each land in their place in the reply.
        assertEquals("Dishes served to Champa: 1 (+" + DestroyerOptions.favourPerDish() + " favour).",
                DestroyerClient.message().getString());
    }

    @Test
    void aDailyOrderIsTakenAndGivenUp() {
        destroyerOf(6);
        ledger(DestroyerActions.ORDER_TAKE, 0, 0, "");
        // Taking the order answers with done key 6, and giving it up answers with done key 7.
        assertTrue(answered("destroyer.cysator.done.6"), String.valueOf(DestroyerClient.message()));
        ledger(DestroyerActions.ORDER_GIVE_UP, 0, 0, "");
        assertTrue(answered("destroyer.cysator.done.7"), String.valueOf(DestroyerClient.message()));
    }

    @Test
    void aDestroyerCallsOneSeriesAtATime() {
        destroyerOf(6);
        // The same series, argument 9, is called twice; the second call is refused while the first
        // is still running.
        ledger(DestroyerActions.TOURNAMENT, 9, 0, "");
        assertTrue(answered("destroyer.cysator.done.10"), String.valueOf(DestroyerClient.message()));
        ledger(DestroyerActions.TOURNAMENT, 9, 0, "");
        assertTrue(answered("destroyer.cysator.tournament.refuse.running"), String.valueOf(DestroyerClient.message()));
    }

    @Test
    void aNapOnASanctuaryBedIsBrokenByMoving() {
        destroyerOf(6);
        DivinePlay.atSanctuary(6);
        var p = DivinePlay.player();
        BlockPos bed = p.m_20183_().m_7918_(1, 0, 0);
        // The bed block is set one block along x from the player, with update flag 3.
        p.m_284548_().m_7731_(bed, Blocks.f_50066_.m_49966_(), 3);
        String said = DivinePlay.run("tick");
        // The right-click event is posted straight on the bus, as a click on the bed would raise
        // it.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, bed, null));
        // Console output is gathered so a failed assertion shows what the ticks printed.
        said += DivinePlay.run("tick");
        assertTrue(DestroyerRest.resting(p), said);
        // Moving 10 blocks along x and letting 40 ticks pass is enough to end the nap.
        p.m_6021_(p.m_20185_() + 10, p.m_20186_(), p.m_20189_());
        DivinePlay.run("tick 40");
        assertFalse(DestroyerRest.resting(p), "moving away breaks the nap");
    }

    @Test
    void theAwayReportShowsInTheLedgerUntilDismissed() {
        destroyerOf(6);
        // Sets up an away report with the argument 5 before the ledger is opened.
        DivinePlay.run("/cysator test destroyer away 5");
        DestroyerClient.open(6);
        DivinePlay.run("tick");
        assertTrue(DestroyerClient.view().m_128441_("report"), "the report is in the view");
        ledger(DestroyerActions.DISMISS, 0, 0, "");
        // The dismiss request's tick refreshes the client view, and the server no longer holds the
        // report either.
        assertFalse(DestroyerClient.view().m_128441_("report"), "dismissed, it is gone");
        assertNull(DestroyerWatch.report(DivinePlay.player().f_8924_, DivinePlay.player().m_20148_()));
    }
}
