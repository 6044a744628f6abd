/*
 * A rule behind one of the server-start self-test findings, mended in the mod: the form creator's
 * self-test looks for the made line's skill under the skill id the line was given.
 */
package com.cysator.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class SelfTestFindingsBTest {

    /** The skill of a line called "Selftest Wrath" is selftest_wrath, and that is what its removal is checked by. */
    @Test
    void theFormCreatorCheckReadsTheMadeLineBySkillId() {
        MinecraftServer server = DevLog.host().server();
        List<String> said = DevLog.lines("[SelfTest] Form creator", () -> FormsChecks.run(server));
        assertEquals(1, said.size(), said.toString());
        assertTrue(said.get(0).contains("INFO"), said.get(0));
    }
}
