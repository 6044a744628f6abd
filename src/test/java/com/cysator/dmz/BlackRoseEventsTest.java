/*
 * Checks that a Saiyan's selected form is rewritten by alignment when the forms config is on. At
 * alignment 0 with the Rosé group at level 2, a blue form selected in the god group becomes the
 * matching Rosé form and the player is told so. At alignment 100, a selected Rosé is dropped with
 * a message. Each test switches the config back off, and the second also restores alignment 50 and
 * Rosé level 0.
 */
package com.cysator.dmz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.Test;

/** An evil Saiyan's god form selection is swapped for the matching Rosé form; a good one loses Rosé. */
class BlackRoseEventsTest {

    @Test
    void anEvilSaiyanGetsRoseInsteadOfBlue() {
        Play.config("compatibility.noea.forms", true);
        StatsData data = Play.character("saiyan");
        data.getResources().setAlignment(0);
        data.getSkills().setSkillLevel(BlackRoseEvents.ROSE_GROUP, 2);
        data.getCharacter().setSelectedFormGroup(BlackRoseEvents.GOD_GROUP);
        data.getCharacter().setSelectedForm("supersaiyanblueevolved");
        // Ten ticks give the handler time to act on the selection before the group, form and
        // message are checked.
        Play.run("tick 10");
        assertEquals(BlackRoseEvents.ROSE_GROUP, data.getCharacter().getSelectedFormGroup());
        assertEquals("supersaiyanroseevolved", data.getCharacter().getSelectedForm());
        assertTrue(Play.told("message.cysator.blue.rose_instead"));
        Play.config("compatibility.noea.forms", false);
    }

    @Test
    void aGoodSaiyanLosesASelectedRose() {
        Play.config("compatibility.noea.forms", true);
        StatsData data = Play.character("saiyan");
        data.getResources().setAlignment(100);
        data.getCharacter().setSelectedFormGroup(BlackRoseEvents.ROSE_GROUP);
        data.getCharacter().setSelectedForm("supersaiyanrose");
        Play.run("tick 10");
        assertTrue(Play.told("message.cysator.rose.evil_required"));
        // Only leaving the Rosé group is required here; the group the selection moves to is not
        // checked.
        assertTrue(!BlackRoseEvents.ROSE_GROUP.equals(data.getCharacter().getSelectedFormGroup()));
        data.getResources().setAlignment(50);
        data.getSkills().setSkillLevel(BlackRoseEvents.ROSE_GROUP, 0);
        Play.config("compatibility.noea.forms", false);
    }
}
