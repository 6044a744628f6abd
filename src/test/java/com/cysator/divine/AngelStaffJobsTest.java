/*
 * Drives each Angel Staff function the way the staff screen does, through StaffClient.ask followed
 * by one server tick, then checks the server and client state the request left behind. Before
 * every test the player is made a human character on the angel path with a staff, no screen open
 * and the bonded staff in the main hand, and after every test the screen is closed again. Tests
 * share one host, so state one test leaves, such as a ward, a cooldown or faded staff copies, is
 * cleared inside the test that needs it or by the final tidy-up.
 */
package com.cysator.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.MultiverseScreen;
import com.cysator.client.staff.StaffClient;
import com.cysator.divine.staff.StaffKeeping;
import com.cysator.divine.staff.StaffPassage;
import com.cysator.divine.staff.StaffPocketMenu;
import com.cysator.divine.staff.StaffSight;
import com.cysator.divine.staff.StaffWard;
import com.cysator.net.AngelPathActionC2SPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Angel Staff's functions, asked for as the staff screen does, and its bond. */
class AngelStaffJobsTest {

    @BeforeEach
    void bearer() {
        DivinePlay.character("human");
        // Both commands run before every test, so each starts on the path with a staff whatever an
        // earlier test changed.
        DivinePlay.run("/cysator test angelpath", "/cysator test staff");
        // Closed before the staff is moved into hand, so the screen checks in the tests see only
        // what their own ask opened.
        DivinePlay.closeScreen();
        holdStaff();
    }

    @AfterEach
    void away() {
        DivinePlay.closeScreen();
    }

    /** Leaves the player with one working staff in hand. */
    @AfterAll
    static void offThePath() {
        // The reclaim test leaves faded copies behind; tidying keeps one staff that still passes
        // the bond check and puts it first.
        DivinePlay.tidyStaves();
        DivinePlay.home();
    }

    /** Puts the bonded staff in the main hand. */
    static void holdStaff() {
        var inventory = DivinePlay.player().m_150109_();
        // Takes the first staff found in slot order, so after a reclaim it matters that the old
        // stack is no longer in the inventory.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (AngelStaffBond.isStaff(stack)) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
                inventory.m_6836_(0, stack);
                // Setting f_35977_ to 0 points the held slot at slot 0, where the staff was just
                // placed.
                inventory.f_35977_ = 0;
                return;
            }
        }
        // Fails the whole setup rather than letting a test run with an empty hand.
        throw new AssertionError("no staff in the inventory");
    }

    /** One request as the staff screen sends it, past the staff's request gap. */
    static String ask(String action, String key, long target) {
        try {
            // The sleep comes before every ask, so two asks in one test, as in the healing test,
            // are each accepted and any refusal comes from the function itself.
            Thread.sleep(160);
        } catch (InterruptedException stop) {
            // Restores the interrupt flag instead of swallowing it; the request is still sent.
            Thread.currentThread().interrupt();
        }
        StaffClient.ask(action, key, target);
        return DivinePlay.run("tick");
    }

    /**
     * False while the client has had no reply yet, so a test fails cleanly instead of on a null.
     */
    static boolean said(String key) {
        Component said = StaffClient.said();
        return said != null && DivinePlay.holds(said, key);
    }

    @Test
    void insightWithoutANameOpensTheCharts() {
        ask("insight", "charts", 0);
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof MultiverseScreen);
        assertFalse(StaffSight.watching(DivinePlay.player()));
    }

    @Test
    void passageHomeGathersAndThenCarriesTheBearer() {
        DivinePlay.run("/cysator test angelpath teacher 6", "/cysator test sanctuary chart all");
        ask("passage", "sanctuary", 0);
        // Either outcome passes: still gathering after the first tick, or already moved to some
        // sanctuary.
        assertTrue(StaffPassage.gathering(DivinePlay.player()) || Sanctuaries.siteOf(DivinePlay.player()) != 0,
                "the staff gathers for the way home: " + StaffClient.said());
        // Up to 30 rounds of 50 ticks, that is 1500 ticks, stopping as soon as the bearer stands
        // in sanctuary 6.
        for (int i = 0; i < 30 && Sanctuaries.siteOf(DivinePlay.player()) != 6; i++) DivinePlay.run("tick 50");
        assertFalse(StaffPassage.gathering(DivinePlay.player()));
        assertEquals(6, Sanctuaries.siteOf(DivinePlay.player()), "the bearer arrives at the teacher's sanctuary");
    }

    @Test
    void keepingOpensThePocketWithRoomByTier() {
        ask("keeping", "", 0);
        assertTrue(DivinePlay.player().f_36096_ instanceof StaffPocketMenu, "the pocket menu is open");
        // The pocket's size depends on tier: 27 places at tier 7 against 9 at tier 1.
        assertEquals(27, StaffKeeping.places(7));
        assertEquals(9, StaffKeeping.places(1));
        DivinePlay.player().m_6915_();
    }

    @Test
    void healingMendsTheBearerAndThenCoolsDown() {
        // Dropped to 4 so both effects show: after the first ask the value must reach the maximum,
        // after the second it must still be 4.
        DivinePlay.player().m_21153_(4f);
        ask("healing", "", 0);
        assertEquals(DivinePlay.player().m_21233_(), DivinePlay.player().m_21223_(), 0.01, "tier 7 heals fully");
        DivinePlay.player().m_21153_(4f);
        ask("healing", "", 0);
        assertEquals(4f, DivinePlay.player().m_21223_(), 0.01, "the second heal waits for the cooldown");
    }

    @Test
    void wardRaisesASphereAroundTheBearer() {
        // Forgets any ward an earlier test raised, so a non-null ward afterwards proves this ask
        // raised it.
        StaffWard.forgetForTest(DivinePlay.player().f_8924_, DivinePlay.player().m_20148_());
        ask("ward", "", 0);
        assertNotNull(StaffWard.of(DivinePlay.player().m_20148_()));
        assertTrue(StaffWard.strikeForTest(DivinePlay.player()), "a blow from outside is turned");
    }

    @Test
    void stillnessHoldsTheChosenTarget() {
        QuestNPCEntity target = DivinePlay.npc("bandit", "Bandit");
        try {
            // The entity id goes in as the target number the screen would send.
            ask("stillness", "", target.m_19879_());
            assertTrue(said("message.cysator.angel_staff.still_done"), "the target is held: " + StaffClient.said());
        } finally {
            // Removed in finally so a failed assertion does not leave the bandit standing for
            // later tests.
            target.m_146870_();
        }
    }

    @Test
    void wordNeedsSomeoneOnlineByThatName() {
        // The key carries a name and then the words; no player with that name is online.
        ask("word", "Nobody hello", 0);
        assertTrue(StaffClient.saidRefusal(), "no player of that name: " + StaffClient.said());
    }

    @Test
    void universeOpensTheTravelCharts() {
        ask("universe", "", 0);
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof MultiverseScreen);
    }

    @Test
    void restorationBringsBackADestroyedWorldButNotAStandingOne() {
        var server = DivinePlay.player().f_8924_;
        // The first listed world of universe 6 stands at the start of the test.
        long world = DestroyerWorlds.of(server, 6).get(0).id();
        var data = com.butterjaffa.noeabosses.DeepSpaceSavedData.get(server.m_129783_());
        // The order matters: asked while the world stands, the staff refuses with the intact
        // message; only after it is marked destroyed does the second ask restore it.
        ask("restoration", "", world);
        assertTrue(said("message.cysator.angel_staff.intact"), "a standing world needs no restoring: " + StaffClient.said());
        data.markPlanetDestroyed(world);
        ask("restoration", "", world);
        assertFalse(data.isPlanetDestroyed(world), "the world is restored: " + StaffClient.said());
    }

    @Test
    void theTestHookRestoresTheWorldWhoseIdItIsGiven() {
        var server = DivinePlay.player().f_8924_;
        long world = DestroyerWorlds.of(server, 6).get(0).id();
        var data = com.butterjaffa.noeabosses.DeepSpaceSavedData.get(server.m_129783_());
        data.markPlanetDestroyed(world);
        // The world id travels inside the console line, so this checks the hook's own parsing of
        // it.
        DivinePlay.run("/cysator test staff ready", "/cysator test staff use restoration " + world);
        assertFalse(data.isPlanetDestroyed(world), "the world is restored: " + StaffClient.said());
    }

    @Test
    void rewindReturnsTheBearerToAKeptMoment() {
        var p = DivinePlay.player();
        // A moment is kept at the current spot before the move, so the rewind has a place to
        // return to.
        TemporalRewind.recordForTest(p, 5);
        double x = p.m_20185_();
        p.m_6021_(x + 40, p.m_20186_(), p.m_20189_());
        ask("rewind", "", 0);
        // The bearer was moved 40 blocks along x; a tolerance of 1.0 allows for small shifts on
        // landing.
        assertEquals(x, p.m_20185_(), 1.0, "the bearer is back where the moment was kept: " + StaffClient.said());
    }

    @Test
    void aReclaimedStaffFadesTheLostOne() {
        // The held stack is kept aside and slot 0 emptied, so the reclaimed staff is the only one
        // holdStaff can find afterwards.
        ItemStack lost = DivinePlay.player().m_21205_().m_41777_();
        DivinePlay.player().m_150109_().m_6836_(0, ItemStack.f_41583_);
        DivinePlay.run("/cysator test angelpath teacher 7");
        QuestNPCEntity whis = DivinePlay.npc("master_whis", "Whis");
        try {
            // The action is sent as its ordinal together with a fresh nanoTime value, in the
            // packet form the client uses.
            DivinePlay.send(new AngelPathActionC2SPacket(AngelPath.Action.RECLAIM_STAFF.ordinal(), System.nanoTime()));
            assertEquals(AngelStaffBond.Check.FADED, AngelStaffBond.check(DivinePlay.player(), lost));
            holdStaff();
            assertEquals(AngelStaffBond.Check.OK, AngelStaffBond.check(DivinePlay.player(), DivinePlay.player().m_21205_()));
        } finally {
            whis.m_146870_();
        }
    }
}
