/*
 * The /cysator (and /dmzu) children a player or operator types: forms, travel, absorb, the
 * cinematics page and its switches, and the children other packages hang on the tree.
 */
package com.cysator.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Shown;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * Each test types a command as player Dev on the shared host and checks the text it answers with,
 * in which chat lines carry a "[chat]" tag.
 */
class SparkingCommandsTest {

    /**
     * Every call asks for the same shared host, so all tests act on one player and world, and a
     * setting left by one test is seen by the next.
     */
    private static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    private static String run(String line) {
        return host().run(line);
    }

    private static ServerPlayer player() {
        return host().player();
    }

    @Test
    void formsGrantAndClearAnswerForThePlayer() {
        assertTrue(run("/cysator forms grant").contains("skills for Dev ("));
        // /dmzu is taken as a second root for the same children.
        assertTrue(run("/dmzu forms clear").contains("[chat] Cleared "));
    }

    @Test
    void travelRidesTheTimeMachineAndRefusesAnUnknownPlace() {
        // The count reads 1 because the command acts on the single player.
        assertTrue(run("/cysator travel earth").contains("Moved 1 player(s) to earth."));
        assertTrue(run("/cysator travel atlantis").contains("Unknown destination"));
    }

    @Test
    void absorbAddsAndClears() {
        assertTrue(run("/cysator absorb saiyan").contains("Added saiyan absorption for 1 player(s)"));
        // absorb stores a cysator_absorb entry in the player's persistent data, and clear removes
        // it again.
        assertTrue(player().getPersistentData().m_128441_("cysator_absorb"));
        assertTrue(run("/cysator absorb clear").contains("Cleared absorptions"));
        assertTrue(!player().getPersistentData().m_128441_("cysator_absorb"));
    }

    @Test
    void animationsOpensThePageReportsAndSkipsNothing() {
        assertTrue(run("/cysator animations").contains("CutsceneSettingsScreen"));
        String report = run("/cysator animations report");
        // the title, then one line per scene
        String title = Shown.text("message.cysator.switch.report");
        assertTrue(report.contains(title));
        // The answer is read from the title on, with lines starting "[screen" dropped, so 6 means
        // the title plus five scene lines.
        assertEquals(6, report.substring(report.indexOf(title)).lines().filter(l -> !l.startsWith("[screen")).count());
        assertTrue(Shown.any(run("/cysator animations skip"), "message.cysator.switch.skip.nothing"));
        // length flips the transform mode between full and quick, so the mode after differs from
        // the mode before, whichever one it started as.
        int before = PlayerSwitches.transformMode(player());
        assertTrue(Shown.any(run("/cysator animations length"), "message.cysator.switch.transforms.set_full",
                "message.cysator.switch.transforms.set_quick"));
        assertTrue(before != PlayerSwitches.transformMode(player()));
    }

    @Test
    void transformScenesAreStoredWhereTheyAreReadBack() {
        run("/cysator animations transforms quick");
        assertEquals(PlayerSwitches.SCENES_QUICK, PlayerSwitches.transformMode(player()));
        // transforms with no argument reports the mode already stored, here quick.
        assertTrue(Shown.any(run("/cysator animations transforms"), "message.cysator.switch.transforms.is_quick"));
        // The test ends with transform scenes off, a setting the shared player keeps for later
        // tests.
        run("/cysator animations transforms off");
        assertEquals(PlayerSwitches.SCENES_OFF, PlayerSwitches.transformMode(player()));
    }

    @Test
    void conquestSceneSwitchesOffAndOn() {
        assertTrue(Shown.any(run("/cysator animations conquest off"), "message.cysator.switch.conquest.off"));
        // The off switch is stored per player and read back through PlayerSwitches.
        assertTrue(!PlayerSwitches.conquestScene(player()));
        run("/cysator animations conquest on");
        assertTrue(PlayerSwitches.conquestScene(player()));
        assertTrue(Shown.any(run("/cysator animations conquest colour aura"), "message.cysator.switch.conquest.colour.aura"));
    }

    @Test
    void travelCinematicsAreKeptPerPlayer() {
        run("/cysator animations blackhole off");
        assertEquals(PlayerSwitches.FALL_OFF, PlayerSwitches.blackHoleFall(player()));
        run("/cysator animations blackhole first");
        assertEquals(PlayerSwitches.FALL_FIRST, PlayerSwitches.blackHoleFall(player()));
        assertTrue(Shown.any(run("/cysator animations wormhole full"), "message.cysator.switch.wormhole.set_full"));
        // wormhole full is read back from the player as 1.
        assertEquals(1, PlayerSwitches.wormhole(player()));
        run("/cysator animations voyage off");
        assertEquals(PlayerSwitches.VOYAGE_OFF, PlayerSwitches.podVoyage(player()));
    }

    @Test
    void childrenOfOtherPackagesHangOnTheTree() {
        // Known entity names answer with a count, and unknown names answer by name.
        assertTrue(run("/cysator spawn saga_hit").contains("1x saga_hit"));
        assertTrue(run("/cysator spawn nobody").contains("No entity called 'nobody'"));
        assertTrue(run("/cysator journal").contains("JournalScreen"));
        assertTrue(Shown.any(run("/cysator kai"), "kai.cysator.status.none", "kai.cysator.status"));
        assertTrue(Shown.any(run("/cysator angel"), "angelpath.cysator.next.oath", "angelpath.cysator.finished"));
        assertTrue(run("/cysator event stop").contains("No event is running for you."));
        assertTrue(run("/cysator planet unforce").contains("force-loaded chunks released"));
        // Each line reaches a child that another package adds to the /cysator tree, and passes on
        // its answer text alone.
        assertTrue(run("/cysator realistic progression off").contains("Realistic progression is OFF"));
    }
}
