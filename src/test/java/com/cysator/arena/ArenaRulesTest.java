/*
 * The rules the arena jobs rest on: how a v2 bracket handles byes, draws and its champion, how a
 * v1 team relay keeps its winner in the ring, when a lobby is ready or may be closed, and what a
 * roster fighter's power becomes at each tournament power, and the median CPU fillers are picked
 * around.
 */
package com.cysator.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.arena.v2.tournament.Bracket;
import com.cysator.arena.v2.tournament.CpuFill;
import com.cysator.tournament.TeamLineup;
import com.cysator.tournament.TournamentFormat;
import com.cysator.tournament.TournamentPower;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ArenaRulesTest {

    @Test
    void aBracketPassesByesDrawsAreReplayedAndTheFinalCrowns() {
        Bracket bracket = Bracket.draw(List.of(0, 1, 2), 7L);
        assertEquals(2, bracket.roundCount());
        // Three entrants in four places: one pairing is a bye, decided at the draw.
        Bracket.Pairing fight = bracket.next();
        assertEquals(-2, fight.winner());
        bracket.report(fight, -1, true);
        assertEquals(1, fight.replays());
        assertEquals(fight, bracket.next());
        bracket.report(fight, fight.a(), false);
        Bracket.Pairing last = bracket.next();
        assertEquals(1, bracket.currentRound());
        assertTrue(last.has(fight.a()));
        bracket.report(last, last.b(), false);
        assertTrue(bracket.finished());
        assertEquals(last.b(), bracket.champion());
        assertNull(bracket.next());
    }

    @Test
    void aRelayKeepsItsWinnerInTheRing() {
        TournamentFormat relay = TeamLineup.of(List.of(0, 1), List.of(2));
        TournamentFormat.Pairing first = relay.next();
        assertTrue(relay.report(first, 2));
        assertTrue(relay.advance());
        TournamentFormat.Pairing second = relay.next();
        assertEquals(1, second.left());
        assertEquals(2, second.right());
        assertFalse(relay.report(second, 0));
        assertTrue(relay.report(second, 2));
        assertFalse(relay.advance());
        assertEquals(2, relay.champion());
    }

    @Test
    void aLobbyIsReadyOnlyWhenFullAndAFieldNeedsEntrantsToClose() {
        UUID host = UUID.randomUUID(), guest = UUID.randomUUID();
        ArenaLobby duel = ArenaLobby.of("k@0", 0L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        duel.ready(host, true);
        assertEquals(ArenaLobby.Stage.OPEN, duel.stage());
        assertTrue(duel.join(guest));
        duel.ready(guest, true);
        assertEquals(ArenaLobby.Stage.READY, duel.stage());
        duel.part(guest);
        assertEquals(ArenaLobby.Stage.OPEN, duel.stage());

        ArenaLobby field = ArenaLobby.of("k@0", 0L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        field.fieldSize(8);
        assertFalse(field.lock());
        field.addFighter("saga_hit", 0);
        assertTrue(field.lock());
        assertEquals(ArenaLobby.Stage.LOCKED, field.stage());
    }

    @Test
    void powersScaleTheFighterOrMatchThePlayer() {
        assertEquals(700L, TournamentPower.EVEN.scale(1000L, 700L));
        assertEquals(500L, TournamentPower.EASY.scale(1000L, 700L));
        assertEquals(2000L, TournamentPower.HARD.scale(1000L, 700L));
        assertEquals(TournamentPower.EVEN, TournamentPower.named("nonsense"));
    }

    /** With an even count of entrants the median is the mean of the middle two. */
    @Test
    void anEvenFieldsMedianIsTheMeanOfItsMiddleTwo() {
        assertEquals(3L, CpuFill.median(List.of(3L, 3L)));
        assertEquals(6L, CpuFill.median(List.of(7L, 1L, 5L, 9L)));
    }
}
