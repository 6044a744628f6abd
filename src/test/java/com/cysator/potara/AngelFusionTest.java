package com.cysator.potara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.g4.Play;

import org.junit.jupiter.api.Test;

/** J4-47: an angel fusion is shown to the clients (AngelFusionS2CPacket) until it ends. */
class AngelFusionTest {

    @Test
    void aBegunFusionReachesTheClientAndEnds() {
        Play.character("human");
        AngelFusionState.begin(Play.player());
        Play.run("tick");
        assertTrue(AngelFusionState.fusedClient(Play.player().m_20148_()));
        AngelFusionState.end(Play.player());
        Play.run("tick");
        assertFalse(AngelFusionState.fusedClient(Play.player().m_20148_()));
    }
}
