/*
 * The jobs that the test command starts on the server, which then talks to the client:
 * typed as the player, and what the HUD, the screens and the client state show.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.divine.DestroyerLedgerScreen;
import com.cysator.client.kai.KaiAdminScreen;
import com.cysator.client.kai.KaiMentorScreen;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestCommandJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** Runs the command and a tick; all the player saw. */
    static String type(String command) {
        mc().m_91152_(null);
        return Play.run(command) + Play.run("tick");
    }

    @AfterEach
    void closeScreen() {
        // A test picture keeps the player's place (as a spectator) until the test stops.
        Play.run("/cysator test stop");
        mc().m_91152_(null);
    }

    /** A campaign's begin plate goes up on the conquest HUD. */
    @Test
    @Order(1)
    void conquestBeginPlateShows() {
        String seen = type("/cysator test conquest hud begin frieza");
        // The plate fades in over real time.
        for (long end = System.currentTimeMillis() + 3000; !seen.contains("B E G I N") && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                break;
            }
            seen += Play.run("tick");
        }
        assertTrue(seen.contains("B E G I N"), seen);
        Play.run("/cysator test conquest hud clear");
    }

    /** The Destroyer's ledger opens on the universe the server shows. */
    @Test
    void destroyerLedgerOpens() {
        String seen = type("/cysator test destroyer menu 6");
        assertInstanceOf(DestroyerLedgerScreen.class, mc().f_91080_, seen);
    }

    /** A Kai's mentor speaks, and the admin page opens for an operator. */
    @Test
    void kaiMentorAndAdminOpen() {
        Play.run("/cysator test kai rank 4 6");
        String mentor = type("/cysator test kai menu");
        assertInstanceOf(KaiMentorScreen.class, mc().f_91080_, mentor);
        String admin = type("/cysator test kai admin");
        assertInstanceOf(KaiAdminScreen.class, mc().f_91080_, admin);
        Play.run("/cysator test kai reset");
    }

    /** Renown that lifts the rank comes up as journal cards. */
    @Test
    void renownRanksComeUpAsCards() {
        String seen = type("/cysator test journal renown 1650") + Play.run("tick");
        assertTrue(seen.contains("NEW RANK") || seen.toLowerCase().contains("rank"), seen);
    }

    /** A transformation scene the server starts plays on the client. */
    @Test
    void aTransformationScenePlays() {
        String seen = type("/cysator test cutscene rage full");
        assertTrue(TransformCutsceneClient.playing(), seen);
        TransformCutsceneClient.cancel(mc().f_91074_.m_19879_());
    }

    /** The conquest landing scene films; the skip key closes it and raises the veil. */
    @Test
    void theConquestSceneFilmsAndTheSkipKeyClosesIt() {
        String seen = type("/cysator test conquest scene");
        assertTrue(com.cysator.client.conquest.ConquestScene.filming(), seen);
        Play.press("key.cysator.cutscene_skip");
        Play.run("tick");
        assertTrue(!com.cysator.client.conquest.ConquestScene.filming());
        assertTrue(com.cysator.client.cutscenes.SkipVeil.amount() > 0f);
    }

    /** On the Kai path the path key opens the Kai book and the status key the status card. */
    @Test
    void kaiKeysOpenTheBookAndTheStatus() {
        Play.run("/cysator test kai rank 4 6");
        String path = Play.press("key.cysator.kai_path") + Play.run("tick 2");
        assertInstanceOf(com.cysator.client.kai.KaiScreen.class, mc().f_91080_, path);
        String status = Play.press("key.cysator.kai_status") + Play.run("tick 2");
        assertInstanceOf(com.cysator.client.kai.KaiStatusScreen.class, mc().f_91080_, status);
        Play.run("/cysator test kai reset");
    }

    /** A sample DragonMineZ quest pop-up from the test command is restyled into a card. */
    @Test
    void questPopUpBecomesACard() {
        com.cysator.client.notify.UltraNotices.clear();
        String seen = type("/cysator test notice complete");
        String queue = com.cysator.client.notify.UltraNotices.describe();
        assertTrue(!queue.startsWith("0 shown"), queue + seen);
    }

    /** A system chat line with a known key is taken out of chat and shown as a card. */
    @Test
    void knownChatLineBecomesACard() {
        Play.host();
        String key = com.cysator.client.notify.ChatNotices.keys().stream()
                .filter(k -> com.cysator.client.notify.ChatNotices.cardFor(k, net.minecraft.network.chat.Component.m_237119_()) != null)
                .findFirst().orElseThrow();
        var line = new net.minecraftforge.client.event.ClientChatReceivedEvent.System(
                net.minecraft.network.chat.Component.m_237115_(key), false);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(line);
        assertTrue(line.isCanceled(), key);
    }
}
