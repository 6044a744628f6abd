/*
 * Earth's events: a roll on open Earth starts one, a landing abroad brings an ambush a moment
 * later, the op command starts and stops them, and the test menu wins one; off open Earth, or
 * with the home universe, nothing comes.
 */
package com.cysator.world;

import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.quest.QuestPlay;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Before each test the player is sent home, marked as having a character, and has its event call
 * reset. After each test, any running event is stopped and any pending ambush canceled, so nothing
 * leaks into the next test.
 */
class WorldEventsJobsTest {

    @BeforeEach
    void onOpenEarth() {
        QuestPlay.home();
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        WorldEvents.resetCall(player());
    }

    @AfterEach
    void over() {
        WorldEvents.stop(player());
        WorldEvents.cancelAmbush(player());
    }

    @Test
    void aRollOnOpenEarthStartsAnEvent() {
        // A roll with false must start an event, which after 20 ticks is running in universe 7.
        assertEquals(WorldEvents.Roll.STARTED, WorldEvents.rollNow(player(), false));
        run("tick 20");
        assertTrue(WorldEvents.running(player()));
        assertEquals(7, WorldEvents.describe(player()).universe());
    }

    @Test
    void aLandingAbroadBringsAnAmbush() {
        // A landing in universe 6 arms an ambush, and after 120 ticks the described event is an
        // ambush in universe 6.
        assertTrue(run("/cysator test event landing 6").contains("-> 1"));
        run("tick 120");
        assertEquals(WorldEvents.Kind.AMBUSH, WorldEvents.describe(player()).kind());
        assertEquals(6, WorldEvents.describe(player()).universe());
    }

    @Test
    void theOpCommandStartsAndStops() {
        assertTrue(run("/cysator event invasion").contains("Event started: invasion."));
        // Starting a second event while one runs is refused.
        assertTrue(run("/cysator event raid").contains("An event is already running for you."));
        assertTrue(run("/cysator event stop").contains("The event is over."));
        assertFalse(WorldEvents.running(player()));
    }

    @Test
    void theTestMenuWinsAnEvent() {
        run("/cysator event outbreak");
        // Up to 12 rounds of 40 ticks and the test win command run until the event ends. A win
        // must leave a quiet period above zero.
        for (int i = 0; i < 12 && WorldEvents.running(player()); i++) run("tick 40", "/cysator test event win");
        assertFalse(WorldEvents.running(player()));
        assertTrue(WorldEvents.describe(player()).quietFor() > 0);
    }

    @Test
    void noRollWithoutACharacterAndNoAmbushAtHome() {
        // Without a created character the roll reports NOT_OPEN_EARTH. A landing in universe 7,
        // the home one, leaves no ambush pending, shown as -1.
        QuestPlay.stats().getStatus().setHasCreatedCharacter(false);
        assertEquals(WorldEvents.Roll.NOT_OPEN_EARTH, WorldEvents.rollNow(player(), false));
        WorldEvents.landed(player(), 7);
        assertEquals(-1, WorldEvents.describe(player()).ambushIn());
    }
}
