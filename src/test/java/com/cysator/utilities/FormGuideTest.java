/*
 * The form editor's id and strength rules (the rules dev/FormsChecks states).
 */
package com.cysator.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FormGuideTest {

    @Test
    void namesBecomeIdsThatNothingElseHas() {
        // slug drops spaces, punctuation and case and keeps letters and digits, so "Éclair  Noir!
        // 9" becomes "eclairnoir9", with É read as e.
        assertEquals("wrathstate", FormGuide.slug("Wrath State", 32));
        assertEquals("eclairnoir9", FormGuide.slug("Éclair  Noir! 9", 32));
        // The plain slug "wrathstate" is already taken, so unique appends a number and gives
        // "wrathstate2".
        assertEquals("wrathstate2", FormGuide.unique("Wrath State", new HashSet<>(List.of("wrathstate")), 32, "line"));
        // A name with nothing left to slug still yields an id of at least two characters, and
        // "CON" never comes back as bare "con".
        assertTrue(FormGuide.unique("!!!", new HashSet<>(), 32, "line").length() >= 2);
        assertFalse(FormGuide.unique("CON", new HashSet<>(), 32, "line").matches("con"));
    }

    @Test
    void skillIdsAreNeverReadAsDragonMineZOwn() {
        assertTrue(FormGuide.reservedSkillId("xgodformx"));
        // A line's skill has the line's own id unless that is taken or reserved.
        assertEquals("selftestwrath", FormGuide.skillId("Selftest Wrath", Set.of(), 32));
        // For each name, the id skillId returns must avoid both the reserved ids and the taken set
        // and fit [a-z0-9_]{2,32}. The id itself is the failure message.
        Set<String> taken = Set.of("superform", "god_form");
        for (String name : new String[] {"God Form", "Super Form", "Ultra GodForm X"}) {
            String id = FormGuide.skillId(name, taken, 32);
            assertFalse(FormGuide.reservedSkillId(id), id);
            assertTrue(id.matches("[a-z0-9_]{2,32}") && !taken.contains(id), id);
        }
    }

    @Test
    void strengthsReadBackAndPricesRise() {
        // Each preset strength written into an empty form must read back through strengthOf as its
        // own index in STRENGTHS.
        for (int i = 0; i < FormGuide.STRENGTHS.size(); i++) {
            JsonObject form = new JsonObject();
            FormGuide.applyStrength(form, FormGuide.STRENGTHS.get(i));
            assertEquals(i, FormGuide.strengthOf(form));
        }
        JsonObject custom = new JsonObject();
        custom.addProperty("strMultiplier", 7.5);
        // A multiplier that matches no preset reads back as -1.
        assertEquals(-1, FormGuide.strengthOf(custom));
        // For {3, 0, 0} the first three default prices must strictly rise.
        long[] prices = FormGuide.defaultPrices(new int[] {3, 0, 0});
        assertTrue(prices[0] < prices[1] && prices[1] < prices[2]);
    }
}
