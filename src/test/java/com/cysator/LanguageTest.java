/*
 * The language file: typed commands answer in the English of assets/cysator/lang/en_us.json,
 * the families the code builds at run time (cutscene scenes and modes, test groups and marks)
 * resolve, and no reply shows a raw translation key.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInHost;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LanguageTest {

    /** A translation key of the mod left untranslated in what the player sees. */
    private static final Pattern RAW_KEY = Pattern.compile("\\b[a-z_]+\\.cysator\\.[a-z0-9_.]+");

    @Test
    void commandsAnswerInEnglish() {
        StandInHost host = StartTest.host();
        String where = host.run("/cysator test where");
        assertTrue(where.contains("Where Dev stands:"), where);
        assertTrue(where.contains("Nothing is running."), where);

        String core = host.run("/cysator test list core");
        assertTrue(core.contains("Where you stand, stopping and resetting tests."), core);
        assertTrue(core.contains("[changes character]"), core);

        String cutscenes = host.run("/cysator animations transforms quick");
        assertTrue(cutscenes.contains("Transformation cutscenes: now quick."), cutscenes);

        for (String shown : new String[] {where, core, cutscenes}) {
            assertFalse(RAW_KEY.matcher(chat(shown)).find(), shown);
        }
    }

    /** Only the chat lines: the host's own log lines name classes, not texts. */
    private static String chat(String shown) {
        StringBuilder out = new StringBuilder();
        shown.lines().filter(l -> l.startsWith("[chat]")).forEach(l -> out.append(l).append('\n'));
        return out.toString();
    }
}
