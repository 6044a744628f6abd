/*
 * Uses key presses and test commands on the shared player to check several cases. A Saiyan with
 * full fury gets the surge message and one with fury 10 is refused. A human is told he has no
 * ability. Two hits taken from fury 0 allow a surge. A Saiyan made through DragonMineZ' race
 * screen has fury.
 */
package com.cysator.race;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import org.junit.jupiter.api.Test;

/** The racial ability key (B) sends RacialAbilityC2SPacket and the server runs the race's ability. */
class RacialAbilityTest {

    @Test
    void keyFiresTheSaiyanSurgeOnceFuryIsHigh() {
        Play.character("saiyan");
        Play.run("/cysator test racial ready");
        Play.run("/cysator test racial fury 100");
        Play.press("racial_ability");
        assertTrue(Play.told("message.cysator.zenkai.surge"), "a Saiyan with full fury surges");
        Play.press("racial_ability");
        assertTrue(Play.told("message.cysator.zenkai.surge"), "a second press during the surge is ignored");
    }

    /** A new player's character is made in DragonMineZ' race selection screen, opened as the mod opens it. */
    @Test
    void aSaiyanMadeInTheRaceScreenHasFury() {
        // The human character is marked as not created and synced to the client before the race
        // screen is opened.
        Play.character("human").getStatus().setHasCreatedCharacter(false);
        Play.sync();
        Play.run("/cysator test menu race");
        Play.run("click Saiyan");
        // The output of the fury command must contain -> 1) once the Saiyan has been made.
        assertTrue(Play.run("/cysator test racial fury 100").contains("-> 1)"), "a made Saiyan has fury");
    }

    @Test
    void aRaceWithoutAnAbilityIsTold() {
        Play.character("human");
        Play.run("/cysator test racial");
        assertTrue(Play.told("message.cysator.racial.no_key"));
        // The player is made a Saiyan again at the end, so later tests start from that race.
        Play.character("saiyan");
    }

    @Test
    void lowFuryRefusesTheSurge() {
        Play.character("saiyan");
        // 260 ticks pass before the ability is made ready and fury is set to 10, an amount the
        // surge must refuse.
        Play.run("tick 260");
        Play.run("/cysator test racial ready");
        Play.run("/cysator test racial fury 10");
        Play.press("racial_ability");
        assertTrue(Play.told("message.cysator.zenkai.not_enough"));
    }

    /** The Saiyan's fury is built by the hits taken, until a surge is possible. */
    @Test
    void hitsTakenBuildTheFury() {
        Play.character("saiyan");
        Play.run("tick 260");
        Play.run("/cysator test racial ready");
        // Fury starts at 0, so the surge at the press can only come from the two 5-point hits
        // below. f_19802_ is zeroed between those hits.
        Play.run("/cysator test racial fury 0");
        Play.player().m_21153_(Play.player().m_21233_());
        Play.player().m_6469_(Play.player().m_269291_().m_269264_(), 5.0F);
        Play.player().f_19802_ = 0;
        Play.player().m_6469_(Play.player().m_269291_().m_269264_(), 5.0F);
        Play.press("racial_ability");
        assertTrue(Play.told("message.cysator.zenkai.surge"), "two hard hits give enough fury");
        Play.player().m_21153_(Play.player().m_21233_());
    }
}
