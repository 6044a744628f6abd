/*
 * The testers' /cysator test tree: the console and housekeeping, and one branch per group, each
 * answering through TestSay (chat and the test plate).
 */
package com.cysator.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Shown;
import com.cysator.multiverse.BlackHoleRift;

import host.StandInHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Each test types /cysator test lines as player Dev on the shared host and checks the answer for
 * the keys or names the command shows.
 */
class TestCommandsTest {

    /**
     * The host is shared with the other test classes, so state left there can change which answer
     * a command gives.
     */
    private static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    private static String run(String line) {
        return host().run(line);
    }

    /**
     * Passes when the answer holds any one of the keys; several keys cover the answers a command
     * may give for the state it finds, and a failure shows the line and its answer.
     */
    private static void says(String line, String... keys) {
        String shown = run(line);
        assertTrue(Shown.any(shown, keys), line + " -> " + shown);
    }

    @Test
    void consoleListWhereStopAndReset() {
        // The bare test command names the console screen in its answer.
        says("/cysator test", "TestConsoleScreen");
        says("/cysator test list", "/cysator test list cinema");
        says("/cysator test where", "test.cysator.where.title");
        // stop and reset may find nothing to undo, so the nothing answers pass too.
        says("/cysator test stop", "test.cysator.stop.title", "test.cysator.stop.nothing");
        says("/cysator test reset", "test.cysator.reset.title", "test.cysator.reset.nothing");
    }

    @Test
    void eventBranch() {
        says("/cysator test event status", "test.cysator.event.status.title");
        says("/cysator test event list", "test.cysator.event.list.title", "test.cysator.event.list.none");
    }

    @Test
    void raidBranch() {
        says("/cysator test raid dmz info", "test.cysator.raid.dmz.info", "test.cysator.raid.dmz.none");
        // Noea's raid arena is one of the server's levels, so a raid lobby is made there.
        says("/cysator test raid noea broly", "test.cysator.raid.noea.created");
        says("/cysator test raid noea leave", "test.cysator.raid.noea.left");
    }

    @Test
    void blackHolePictureAndFall() {
        says("/cysator test blackhole picture full", "test.cysator.blackhole.picture");
        // Stopping a fall picture gives its own stopped key, not the general stop title.
        says("/cysator test stop", "test.cysator.stopped.fall_picture");
        says("/cysator test blackhole fall brief", "test.cysator.blackhole.fall.to");
        // A brief fall puts the player into BlackHoleRift's falling state, which where then
        // reports.
        assertTrue(BlackHoleRift.falling(host().player()));
        says("/cysator test where", "test.cysator.where.fall.to");
        says("/cysator test stop", "test.cysator.stopped.fall");
        // After stop the player is no longer falling and m_20068_ reads false.
        assertTrue(!BlackHoleRift.falling(host().player()) && !host().player().m_20068_());
        // a hole ahead is put down in deep space, else the tester is told to go there
        says("/cysator test blackhole ahead 100", "test.cysator.blackhole.ahead",
                "test.cysator.blackhole.ahead.space");
    }

    @Test
    void cutscenesBranch() {
        says("/cysator test cutscenes", "test.cysator.cutscenes.state");
        says("/cysator test cutscene again", "test.cysator.cutscene.again");
    }

    @Test
    void journalBranch() {
        says("/cysator test journal open", "test.cysator.journal.opened");
    }

    @Test
    void divineBranches() {
        // With no chamber run yet the status says so, and otherwise it shows the record.
        says("/cysator test chamber status", "test.cysator.chamber.no_run", "test.cysator.chamber.status.record");
        says("/cysator test sanctuary status", "test.cysator.sanctuary.status");
        says("/cysator test destroyerpath menu", "test.cysator.destroyerpath.menu");
        says("/cysator test staff", "test.cysator.staff.given", "test.cysator.staff.opened");
    }

    @Test
    void destroyerAndGodsBranches() {
        says("/cysator test destroyer menu", "test.cysator.destroyer.menu");
        says("/cysator test demand status", "test.cysator.demand.status.all");
        says("/cysator test lesson status", "test.cysator.lesson.status");
    }

    @Test
    void conquestAndArenaBranches() {
        says("/cysator test conquest status", "test.cysator.conquest.status");
        says("/cysator test tournament status", "test.cysator.tournament.status");
    }

    @Test
    void cinemaPicturesAndScenes() {
        says("/cysator test jump picture 3", "test.cysator.jump.picture");
        says("/cysator test stop", "test.cysator.stopped.jump_picture");
        says("/cysator test departure", "test.cysator.departure.picture");
        // After the departure picture, stop answers with the general title or nothing, not with a
        // key of its own as the jump picture does.
        says("/cysator test stop", "test.cysator.stop.title", "test.cysator.stop.nothing");
        says("/cysator test arrival forget", "test.cysator.arrival.forgot");
        says("/cysator test cutscene surge", "test.cysator.cutscene.surge", "test.cysator.cutscene.surge.self");
        says("/cysator test cutscenes set hole brief", "test.cysator.cutscenes.set");
        // set hole brief is stored on the player as FALL_BRIEF; reset then puts the cinematics
        // back.
        assertTrue(PlayerSwitches.blackHoleFall(host().player()) == PlayerSwitches.FALL_BRIEF);
        says("/cysator test cutscenes reset", "test.cysator.cutscenes.reset");
    }

    @Test
    void pathBranches() {
        says("/cysator test angelpath menu", "test.cysator.angelpath.menu");
        says("/cysator test kai menu", "test.cysator.kai.menu");
        says("/cysator test angel menu", "test.cysator.angel.menu");
    }

    @Test
    void anEventStartsAndStops() {
        says("/cysator test event invasion", "test.cysator.event.started");
        says("/cysator test event stop", "test.cysator.event.stopped");
    }

    @Test
    void aPictureShieldsTheTesterUntilStopped() {
        var player = host().player();
        says("/cysator test blackhole picture brief", "test.cysator.blackhole.picture");
        // An attack of 4.0 damage on the tester is posted on the Forge event bus while the picture
        // runs.
        var blow = new net.minecraftforge.event.entity.living.LivingAttackEvent(player,
                player.m_269291_().m_269264_(), 4.0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(blow);
        // The picture shields the tester, so the attack is canceled.
        assertTrue(blow.isCanceled());
        says("/cysator test stop", "test.cysator.stop.title", "test.cysator.stop.nothing");
        // A new event is built because the first one is already canceled.
        var after = new net.minecraftforge.event.entity.living.LivingAttackEvent(player,
                player.m_269291_().m_269264_(), 4.0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(after);
        // Once stopped, the shield is gone and the same attack goes through.
        assertTrue(!after.isCanceled());
    }

    @Test
    void abilityRaceLookAndVegetaBranches() {
        says("/cysator test racial ready", "test.cysator.racial.ready");
        // The answer names a hard or a soft dummy.
        says("/cysator test dummy", "test.cysator.dummy.hard", "test.cysator.dummy.soft");
        says("/cysator test clear", "test.cysator.clear.done", "test.cysator.clear.nothing");
        // The answer depends on whether the player has a character and on the race it already has.
        says("/cysator test race saiyan", "test.cysator.race.no_character", "test.cysator.race.set",
                "test.cysator.race.same");
        says("/cysator test menu stats", "test.cysator.menu.opened");
        says("/cysator test look toggle", "test.cysator.look.toggle");
        // Stopping Vegeta answers whether one fell or none did.
        says("/cysator test vegeta stop", "test.cysator.vegeta.fell.none", "test.cysator.vegeta.fell");
    }
}
