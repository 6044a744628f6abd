/*
 * Area G8's client jobs, driven as the player: keys with no screen open and packets from the
 * server; then what opens, what the action bar and HUD say and what the client keeps.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.testconsole.TestPlate;
import com.cysator.client.tree.AscensionClient;
import com.cysator.client.tree.AscensionScreen;
import com.cysator.g4.Play;
import com.cysator.net.AscensionCardS2CPacket;
import com.cysator.net.TestPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class G8JobsTest {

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
        mc().m_91152_(null);
    }

    /** J8-8: the ascension key asks the server for the tree, which opens. */
    @Test
    void ascensionKeyOpensTheTree() {
        String seen = Play.press("key.cysator.ascension") + Play.run("tick 2");
        assertInstanceOf(AscensionScreen.class, mc().f_91080_, seen);
    }

    /** AscensionCardS2CPacket: a card from the tree goes up while the cards are on. */
    @Test
    void anAscensionCardGoesUpWhileCardsAreOn() {
        assertTrue(AscensionClient.cards());
        String seen = fromServer(new AscensionCardS2CPacket(new UltraNoticeS2CPacket("asc_p9", UltraNoticeS2CPacket.SUCCESS,
                UltraNoticeS2CPacket.SEAL_COMPLETE, Component.m_237113_("Ascension card P9"), Component.m_237113_("step"),
                List.of(), -1f, UltraNoticeS2CPacket.LIGHT)));
        assertTrue(seen.contains("Ascension card P9"), seen);
    }

    /** J8-1: the racial key sends the ability to the server, which answers on the action bar. */
    @Test
    void racialKeyIsAnsweredByTheServer() {
        Play.character("human");
        String seen = Play.press("key.cysator.racial_ability") + Play.run("tick 2");
        assertTrue(seen.contains("[action bar]"), seen);
    }

    /** J8-10: the test console key runs the test command, whose answer opens the console. */
    @Test
    void testConsoleKeyOpensTheConsole() {
        String seen = Play.press("key.cysator.test_console") + Play.run("tick 2");
        assertInstanceOf(TestConsoleScreen.class, mc().f_91080_, seen);
    }

    /** J8-11: a test plate from the server is held for the console and shown as a card. */
    @Test
    void testPlateIsHeld() {
        String seen = fromServer(new TestPlateS2CPacket(0, Component.m_237113_("Plate P9")));
        assertEquals("Plate P9", TestPlate.last().title().getString());
        assertTrue(seen.contains("Plate P9"), seen);
    }
}
