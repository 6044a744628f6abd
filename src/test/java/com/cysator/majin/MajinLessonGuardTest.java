/*
 * Checks that a login strips the Majin lesson tag from a non-Majin character and leaves it on a
 * Majin. Each test picks the character, puts the tag on the player, posts a PlayerLoggedInEvent on
 * the Forge bus and then reads the player's tags.
 */
package com.cysator.majin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Noeabosses' Majin lesson is taken from players who are not Majin (at login and every 200 ticks). */
class MajinLessonGuardTest {

    private static final String LESSON = "noeabosses.majin_mimic_learned";

    @Test
    void aSaiyanLosesTheLessonAtLogin() {
        Play.character("saiyan");
        Play.player().m_20049_(LESSON);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
        assertFalse(Play.player().getTags().contains(LESSON));
    }

    @Test
    void aMajinKeepsIt() {
        Play.character("majin");
        Play.player().m_20049_(LESSON);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
        assertTrue(Play.player().getTags().contains(LESSON));
        // The tag is taken off by hand so that later tests on the same player do not start with
        // it.
        Play.player().removeTag(LESSON);
    }
}
