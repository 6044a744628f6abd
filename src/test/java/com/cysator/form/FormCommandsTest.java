/*
 * Runs the /cysator formdoctor, formcheck and mastery commands as the test player and matches
 * substrings of the text each returns; the mastery test also reads SparkingServerConfig to see the
 * switch reach the config, and ends with it off.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import org.junit.jupiter.api.Test;

/** /cysator formdoctor, formcheck and mastery. */
class FormCommandsTest {

    @Test
    void formdoctorReportsWhatTheServerSees() {
        String said = Play.run("/cysator formdoctor");
        assertTrue(said.contains("DMZ Ultra form doctor - what THIS server sees"), said);
    }

    @Test
    void formcheckListsTheGroupsOfAHeldFormSkill() {
        // Sets up a Saiyan holding superform at level 1 with the ssgrades group and its ssj1 form,
        // which the three expected lines name.
        OnePressTest.saiyanWithAForm();
        String said = Play.run("/cysator formcheck");
        assertTrue(said.contains("DMZ Ultra form check for Dev - race saiyan"), said);
        assertTrue(said.contains("group ssgrades (skill superform, you hold level 1"), said);
        assertTrue(said.contains("ssj1 (level 1): unlocked, selectable"), said);
    }

    @Test
    void masteryOnWaivesTheRequisitesAndOffKeepsThem() {
        assertTrue(Play.run("/cysator mastery on").contains("Mastery requisites are WAIVED"));
        assertTrue(SparkingServerConfig.waiveMasteryRequisites());
        assertTrue(Play.run("/cysator mastery").contains("Mastery requisites of bought forms: WAIVED"));
        assertTrue(Play.run("/cysator mastery off").contains("Mastery requisites are KEPT"));
        assertFalse(SparkingServerConfig.waiveMasteryRequisites());
    }
}
