/*
 * Client jobs, driven as the player: keys with no screen open and packets from the
 * server; then what opens, what the action bar and HUD say and what the client keeps.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.testconsole.TestPlate;
import com.cysator.client.tree.AscensionClient;
import com.cysator.client.tree.AscensionScreen;
import com.cysator.net.AscensionCardS2CPacket;
import com.cysator.net.TestPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

/** The pictured jump and end move the player away until the test stops, so they run last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TreeAndConsoleJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    static String fromServer(Object packet) {
        UltraNetwork.toPlayer(Play.player(), packet);
        // A card is laid out at the frame after it arrives, so two lines are read.
        return Play.run("tick") + Play.run("tick");
    }

    @AfterEach
    void closeScreen() {
        // A test picture keeps the player's place (as a spectator) until the test stops.
        Play.run("/cysator test stop");
        mc().m_91152_(null);
    }

    /** The ascension key asks the server for the tree, which opens. */
    @Test
    void ascensionKeyOpensTheTree() {
        String seen = Play.press("key.cysator.ascension") + Play.run("tick 2");
        assertInstanceOf(AscensionScreen.class, mc().f_91080_, seen);
    }

    /** AscensionCardS2CPacket: a card from the tree goes up while the cards are on. */
    @Test
    void anAscensionCardGoesUpWhileCardsAreOn() {
        assertTrue(AscensionClient.cards());
        com.cysator.client.notify.UltraNotices.clear();
        String seen = fromServer(new AscensionCardS2CPacket(new UltraNoticeS2CPacket("asc_p9", UltraNoticeS2CPacket.SUCCESS,
                UltraNoticeS2CPacket.SEAL_COMPLETE, Component.m_237113_("Ascension card P9"), Component.m_237113_("step"),
                List.of(), -1f, UltraNoticeS2CPacket.LIGHT)));
        // The card is up; the HUD fades it in over the next moments.
        String queue = com.cysator.client.notify.UltraNotices.describe();
        assertTrue(!queue.startsWith("0 shown") || seen.toLowerCase().contains("ascension card p9"), queue + seen);
    }

    /** The racial key sends the ability to the server; a race without one is told so. */
    @Test
    void racialKeyIsAnsweredByTheServer() {
        Play.character("human");
        Play.player().m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        String seen = Play.press("key.cysator.racial_ability") + Play.run("tick 2");
        assertTrue(Play.told("message.cysator.racial.no_key"), seen);
    }

    /** The test console key runs the test command, whose answer opens the console. */
    @Test
    void testConsoleKeyOpensTheConsole() {
        String seen = Play.press("key.cysator.test_console") + Play.run("tick 2");
        assertInstanceOf(TestConsoleScreen.class, mc().f_91080_, seen);
    }

    /** A test plate from the server is held for the console and shown as a card. */
    @Test
    void testPlateIsHeld() {
        String seen = fromServer(new TestPlateS2CPacket(0, Component.m_237113_("Plate P9")));
        assertEquals("Plate P9", TestPlate.last().title().getString(), seen);
    }

    /** The utilities hub opens on the command; its entries open the form, race and saga editors. */
    @Test
    void utilitiesHubOpensTheEditors() {
        String seen = Play.run("/cysator utilities") + Play.run("tick");
        assertInstanceOf(com.cysator.client.utilities.UtilitiesScreen.class, mc().f_91080_, seen);
        Object[][] entries = {
            {"gui.cysator.utilities.forms", com.cysator.client.utilities.FormBrowserScreen.class},
            {"gui.cysator.utilities.races", com.cysator.client.utilities.RaceBrowserScreen.class},
            {"gui.cysator.utilities.saga", com.cysator.client.utilities.saga.SagaBrowserScreen.class}};
        for (Object[] entry : entries) {
            mc().m_91152_(null);
            Play.run("/cysator utilities");
            String clicked = Play.run("click " + Component.m_237115_((String) entry[0]).getString()) + Play.run("tick");
            assertInstanceOf((Class<?>) entry[1], mc().f_91080_, clicked);
        }
    }

    /** A pictured jump plays the wormhole on the client. */
    @Test
    @Order(100)
    void aPicturedJumpPlaysTheWormhole() {
        String seen = Play.run("/cysator test jump picture 6") + Play.run("tick 5");
        assertTrue(PodJumpClient.playing(), seen);
        Play.run("/cysator test stop");
    }

    /** A pictured end of a moon is staged by the end scenes. */
    @Test
    @Order(101)
    void aPicturedEndIsStaged() {
        String seen = Play.run("/cysator test end picture moon 20") + Play.run("tick 5");
        assertTrue(!com.cysator.client.space.end.EndScenes.state().startsWith("0 scenes"), seen);
        Play.run("/cysator test stop");
    }

    /** The server's Zenkai reading is painted as the fury meter on the HUD. */
    @Test
    void zenkaiMeterIsPainted() {
        String seen = fromServer(new com.cysator.net.ZenkaiMeterS2CPacket(0.5f, 0, 0, false));
        String fury = Component.m_237115_("hud.cysator.zenkai.fury").getString();
        for (long end = System.currentTimeMillis() + 3000; !seen.contains(fury) && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                break;
            }
            seen += Play.run("tick");
        }
        assertTrue(seen.contains(fury), seen);
        com.cysator.client.race.ZenkaiClient.forget();
    }

    /** The sites the server sends give the flag the plant key aims at. */
    @Test
    void conquestSitesGiveTheFlag() {
        fromServer(new com.cysator.net.ConquestSitesS2CPacket(1L, List.of(
                new com.cysator.net.ConquestSitesS2CPacket.Site(com.cysator.net.ConquestSitesS2CPacket.FLAG, 3, 64, 4, 2f, 0, false))));
        assertEquals(new net.minecraft.world.phys.Vec3(3, 64, 4), com.cysator.client.conquest.ConquestMarkers.flag());
        fromServer(new com.cysator.net.ConquestSitesS2CPacket(1L, List.of()));
    }

    /** The staff's sight opens on the client, and a staff word arrives as a plate. */
    @Test
    void staffSightAndWordReachTheClient() {
        Play.run("/cysator test staff");
        mc().m_91152_(null);
        Play.run("/cysator test staff ready");
        String sight = Play.run("/cysator test staff sight") + Play.run("tick 2");
        assertTrue(com.cysator.client.staff.StaffSightClient.watching() || com.cysator.client.staff.StaffSightClient.showing(), sight);
        String seen = Play.run("/cysator test staff word Come at once") + Play.run("tick 2");
        for (long end = System.currentTimeMillis() + 3000; !seen.contains("Come at once") && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                break;
            }
            seen += Play.run("tick");
        }
        assertTrue(seen.contains("Come at once"), seen);
        com.cysator.client.staff.StaffSightClient.clear();
    }

    /** A goal pinned on the tree comes back in the pin view that the goals rail draws. */
    @Test
    void aPinnedGoalComesBackForTheRail() {
        Play.press("key.cysator.ascension");
        Play.run("tick 2");
        // The first open goal the server lets the player pin (some steps are not goals).
        String id = null;
        for (var node : AscensionClient.last().nodes().stream().filter(n -> !n.owned()).limit(40).toList()) {
            waitOutTheServersGap();
            AscensionClient.ask(4, node.id);
            Play.run("tick");
            if (AscensionClient.pinned().stream().anyMatch(n -> n.id.equals(node.id))) {
                id = node.id;
                break;
            }
        }
        assertTrue(id != null, "no goal could be pinned");
        waitOutTheServersGap();
        AscensionClient.ask(5, id);
        Play.run("tick 2");
    }

    /** The server drops a tree request that comes within 120 ms of the last one. */
    private static void waitOutTheServersGap() {
        try {
            Thread.sleep(130);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
