package com.cysator.progression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.g4.Play;

import org.junit.jupiter.api.Test;

/** J4-54: /cysator realistic progression [on|off] switches the realistic forms and noeabosses' progression together. */
class RealisticProgressionTest {

    @Test
    void onSwitchesBothPartsAndTheReportSaysSo() {
        assertTrue(Play.run("/cysator realistic progression on").contains("Realistic progression is ON."));
        assertTrue(RealisticProgression.active(Play.host().server()));
        assertTrue(Play.run("/cysator realistic progression").contains("Realistic progression: ON"));
        assertTrue(Play.run("/cysator realistic progression off").contains("Realistic progression is OFF."));
        assertFalse(RealisticProgression.active(Play.host().server()));
    }

    @Test
    void onlyOnePartOnReadsPartlyOn() {
        com.butterjaffa.noeabosses.RealisticProgression.set(Play.host().server(), true);
        assertTrue(Play.run("/cysator realistic progression").contains("Realistic progression: PARTLY ON"));
        com.butterjaffa.noeabosses.RealisticProgression.set(Play.host().server(), false);
    }
}
