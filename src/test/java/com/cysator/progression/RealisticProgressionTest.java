/*
 * Checks the /cysator realistic progression command on the shared host. Turning it on makes
 * RealisticProgression.active true and changes the strength multiplier of a loaded DragonMineZ
 * form, and querying it then reports ON. Turning it off must restore that multiplier exactly.
 * Setting only noeabosses' switch makes the query report PARTLY ON.
 */
package com.cysator.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.config.ConfigManager;

import org.junit.jupiter.api.Test;

/** /cysator realistic progression [on|off] switches the realistic forms and noeabosses' progression together; on rescales the loaded forms, off puts them back. */
class RealisticProgressionTest {

    @Test
    void onSwitchesBothPartsAndRescalesTheFormsUntilOff() {
        Play.host(); // its start loads DragonMineZ' forms
        var sage = ConfigManager.getForm("human", "sageforms", "spiritbombsage");
        double normal = sage.getStrMultiplier();
        assertTrue(Play.run("/cysator realistic progression on").contains("Realistic progression is ON."));
        assertTrue(RealisticProgression.active(Play.host().server()));
        assertNotEquals(normal, sage.getStrMultiplier());
        assertTrue(Play.run("/cysator realistic progression").contains("Realistic progression: ON"));
        assertTrue(Play.run("/cysator realistic progression off").contains("Realistic progression is OFF."));
        assertFalse(RealisticProgression.active(Play.host().server()));
        // The doubles are compared with no tolerance, so off must give back the exact original
        // multiplier, not a near one.
        assertEquals(normal, sage.getStrMultiplier());
    }

    @Test
    void onlyOnePartOnReadsPartlyOn() {
        com.butterjaffa.noeabosses.RealisticProgression.set(Play.host().server(), true);
        assertTrue(Play.run("/cysator realistic progression").contains("Realistic progression: PARTLY ON"));
        // noeabosses' switch is set back off so that later tests on the shared host see both parts
        // off.
        com.butterjaffa.noeabosses.RealisticProgression.set(Play.host().server(), false);
    }
}
