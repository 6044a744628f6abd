/*
 * Checks the common config file on disk once the host has started: its text holds the
 * compatibility.noea table, a /cysator mastery change is written through to it, and
 * carryOverOldFile leaves its text unchanged while an old server file sits beside it.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The COMMON config cysator-common.toml is written at start; an old cysator-server.toml never overwrites it. */
class SparkingServerConfigTest {

    @Test
    void theFileHoldsTheTablesAndKeepsAChange() throws Exception {
        Play.host();
        Path file = FMLPaths.CONFIGDIR.get().resolve("cysator-common.toml");
        assertTrue(Files.readString(file).contains("[compatibility.noea]"));
        Play.run("/cysator mastery on");
        assertTrue(Files.readString(file).contains("waiveMasteryRequisites = true"), Files.readString(file));
        // Switching back off keeps later tests from running with requisites waived.
        Play.run("/cysator mastery off");
    }

    @Test
    void anOldFileDoesNotReplaceTheCurrentOne() throws Exception {
        Play.host();
        Path dir = FMLPaths.CONFIGDIR.get();
        Path old = Files.writeString(dir.resolve("cysator-server.toml"), "# old\n");
        String current = Files.readString(dir.resolve("cysator-common.toml"));
        // The old file must still exist afterwards and is deleted by the test itself; the check is
        // that the current file's text equals what was read before.
        SparkingServerConfig.carryOverOldFile();
        assertTrue(Files.exists(old));
        assertEquals(current, Files.readString(dir.resolve("cysator-common.toml")));
        Files.delete(old);
    }
}
