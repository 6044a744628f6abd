/*
 * The guide: /cysator index opens the index and "index tour" the tour (which counts as taken);
 * on login a player who has not answered is offered the tour, a "later" counts one asking, and
 * after three askings or a skip it is offered no more; its pages name the keys.
 */
package com.cysator.guide;

import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.guide.GuideClient;
import com.cysator.net.GuideAnswerC2SPacket;
import com.cysator.quest.QuestPlay;

import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuideJobsTest {

    @BeforeEach
    void unanswered() {
        GuideRecord.forget(player());
        GuideService.sessionOver(player().m_20148_());
    }

    private static String login() {
        GuideService.onLogin(new PlayerEvent.PlayerLoggedInEvent(player()));
        return run("tick");
    }

    @Test
    void theIndexAndTheTourOpen() {
        run("/cysator index");
        assertEquals("GuideIndexScreen", QuestPlay.screen());
        run("/cysator index tour");
        assertEquals("GuideTourScreen", QuestPlay.screen());
        assertEquals(GuideRecord.TAKEN, GuideRecord.answer(player()));
    }

    @Test
    void theGuideNamesTheJournalsKey() {
        String page = run("/cysator index journal");
        assertTrue(page.contains("[.]"), page);
    }

    /** The other mods' mappings are in the game's options, and a key is named as the game names it. */
    @Test
    void theGuideNamesTheGalaxyMapsAndTheDivineHubsKeys() {
        String atlas = run("/cysator index multiverse");
        assertTrue(atlas.contains("[M]"), atlas);
        String hub = run("/cysator index divinepaths");
        assertTrue(hub.contains("[Home]"), hub);
    }

    @Test
    void theTourIsOfferedOnLoginAndLaterCountsAnAsking() {
        login();
        assertTrue(GuideClient.pending());
        QuestPlay.send(new GuideAnswerC2SPacket(GuideAnswerC2SPacket.LATER));
        assertEquals(1, GuideRecord.asked(player()));
        assertEquals(GuideRecord.NONE, GuideRecord.answer(player()));
    }

    @Test
    void threeAskingsOrASkipEndTheOffers() {
        GuideRecord.setAsked(player(), GuideService.ASKS_MOST);
        assertFalse(GuideService.offer(player()));
        unanswered();
        assertTrue(GuideService.offer(player()));
        QuestPlay.send(new GuideAnswerC2SPacket(GuideAnswerC2SPacket.SKIP));
        GuideService.sessionOver(player().m_20148_());
        assertFalse(GuideService.offerDue(player()));
    }
}
