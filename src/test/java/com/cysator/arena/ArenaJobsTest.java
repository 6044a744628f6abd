/*
 * The arena, tournament and spar jobs, driven through the stand-in host as a player
 * drives them: the test command's arena and tournament branches, ticks passing, and the spar-list
 * packet sent from the client.
 */
package com.cysator.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.arena.v2.Guard;
import com.cysator.arena.v2.Match;
import com.cysator.client.BattleModeScreen;
import com.cysator.client.TournamentSetupScreen;
import com.cysator.divine.SparkingNetwork;

import host.StandInHost;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaJobsTest {

    private static StandInHost host;

    @BeforeAll
    static void atTheArena() {
        host = StandInHost.shared("Dev", Paths.get("run"));
        // The arena dimension builds its ring on the first ticks after somebody arrives.
        host.run("/cysator travel arena");
        host.run("tick 40");
    }

    @Test
    void pveStartsAMatchAndLeaveEndsIt() {
        assertTrue(host.run("/cysator test arena pve saga_vegeta").contains("You are number 1 in line."));
        host.run("tick 5");
        Match match = Guard.active();
        assertNotNull(match);
        assertEquals(Match.Kind.PVE_1V1, match.kind());
        assertTrue(host.run("/cysator test arena leave").contains("You left the fight."));
        host.run("tick 100");
        assertNull(Guard.active());
    }

    @Test
    void aTournamentRunsThroughItsBracket() {
        assertTrue(host.run("/cysator test tournament open 4").contains("Sign-up is open for 4 places."));
        assertTrue(host.run("/cysator test tournament fill").contains("Added 4 CPU fighters"));
        assertTrue(host.run("/cysator test tournament draw").contains("4 entrants, 2 rounds"));
        java.util.Set<Object> fought = new java.util.HashSet<>();
        String status = "";
        // Each staged pairing is fought by the CPU fighters themselves to a knock-out.
        for (int beat = 0; beat < 300 && !status.contains("No tournament."); beat++) {
            host.run("tick 20");
            Match match = Guard.active();
            if (match != null && match.phase() == Match.Phase.FIGHT) fought.add(match.id());
            status = host.run("/cysator test tournament status");
        }
        // Two semi-finals and the final, then the finished tournament is cleared.
        assertEquals(3, fought.size());
        assertTrue(status.contains("No tournament."), status);
    }

    @Test
    void setupOpensTheHostScreen() {
        host.run("/cysator test tournament setup tenkaichi");
        assertInstanceOf(TournamentSetupScreen.class, host.minecraft().f_91080_);
    }

    @Test
    void theSparListComesBackAsTheBattleMenu() {
        SparkingNetwork.requestSparring("tournament_announcer");
        host.run("tick 1");
        assertInstanceOf(BattleModeScreen.class, host.minecraft().f_91080_);
    }
}
