/*
 * The tracker asks the server where a quest NPC is and keeps the answer
 * (NpcLocateC2SPacket out, NpcLocationS2CPacket back into NpcLocations.receive).
 */
package com.cysator.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cysator.Play;
import com.cysator.net.NpcLocationS2CPacket;

import org.junit.jupiter.api.Test;

class NpcLocationsTest {

    @Test
    void aLookupAsksTheServerAndKeepsItsAnswer() throws InterruptedException {
        // The quest tracker asks for its quest's NPC as it is first drawn; the server answers a player once in 2 s.
        Play.run("tick");
        Thread.sleep(2100);
        // The first lookup has nothing yet and asks; the answer arrives with the next tick.
        assertNull(NpcLocations.get("Nobody_P9"));
        Play.run("tick");
        NpcLocationS2CPacket answer = NpcLocations.get("nobody_p9");
        assertEquals("nobody_p9", answer.npcId());
        assertFalse(answer.found());
    }
}
