/*
 * The old (v1) arena at the Tenkaichi ring: a host's tournament sent from the setup screen is
 * staged from its locked lobby, fought pairing by pairing as ticks pass and closed with a
 * champion, with the bracket board shown to the host.
 */
package com.cysator.arena;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.TournamentBoardScreen;
import com.cysator.divine.SparkingNetwork;
import com.cysator.tournament.TournamentMatch;
import com.cysator.tournament.TournamentSavedData;
import com.cysator.tournament.TournamentService;
import com.cysator.tournament.TournamentState;

import host.StandInHost;

import java.nio.file.Paths;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class V1TournamentTest {

    private static StandInHost host;

    @BeforeAll
    static void atTheArena() {
        host = StandInHost.shared("Dev", Paths.get("run"));
        host.run("/cysator travel arena");
        host.run("tick 40");
    }

    @Test
    void aHostedTournamentIsFoughtToItsChampion() {
        SparkingNetwork.startTournament("TENKAICHI", false, "EVEN", List.of(),
                List.of("saga_hit", "saga_jiren", "saga_u6_cabba"), List.of(0, 0, 0));
        String shown = host.run("tick 1");
        ServerLevel arena = host.player().m_284548_();
        TournamentState state = TournamentSavedData.of(arena).all().get(0);
        assertNotNull(state.format());
        assertInstanceOf(TournamentBoardScreen.class, host.minecraft().f_91080_, shown);
        // Whoever fights on the right is knocked down as soon as the bell has gone.
        for (int beat = 0; beat < 80 && !TournamentSavedData.of(arena).all().isEmpty(); beat++) {
            host.run("tick 40");
            if (state.phase() == TournamentState.Phase.FIGHTING) {
                Entity right = TournamentMatch.bodyOf(state.right(), arena);
                if (right instanceof LivingEntity body) body.m_6074_();
            }
        }
        assertTrue(TournamentSavedData.of(arena).all().isEmpty());
        assertTrue(state.format().champion() >= 0);
    }

    @Test
    void anEightFieldBoardShowsItsThreeRounds() {
        SparkingNetwork.startTournament("TENKAICHI", true, "EVEN", List.of(), List.of("saga_vegeta", "saga_cui",
                "saga_hit", "saga_jiren", "saga_jiren_fp", "saga_u6_cabba", "saga_u6_frost"), List.of(0, 0, 0, 0, 0, 0, 0));
        String shown = host.run("tick 1");
        assertTrue(shown.contains("ROUND 1 OF 3"), shown);
        ServerLevel arena = host.player().m_284548_();
        TournamentService.abort(TournamentSavedData.of(arena).all().get(0), arena);
        atTheArena();
    }
}
