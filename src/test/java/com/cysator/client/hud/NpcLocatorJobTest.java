/*
 * The NPC locator: the client asks where an NPC stands and the server answers from the world's
 * placements, here the mod's own Whis on Beerus' planet; an NPC nobody knows is answered as not
 * found.
 */
package com.cysator.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.net.NpcLocateC2SPacket;
import com.cysator.quest.QuestPlay;

import org.junit.jupiter.api.Test;

class NpcLocatorJobTest {

    @Test
    void whisIsFoundWhereHeIsPlacedAndAStrangerIsNot() throws InterruptedException {
        QuestPlay.run("tick"); // the quest tracker's ask for its NPC at the join is answered, then 2 s pass before the next is
        Thread.sleep(2100);
        QuestPlay.send(new NpcLocateC2SPacket("whis"));
        QuestPlay.run("tick");
        var whis = NpcLocations.get("whis");
        assertTrue(whis != null && whis.found());
        assertEquals("cysator:beerus_planet", whis.dimension());
        Thread.sleep(2100);
        QuestPlay.send(new NpcLocateC2SPacket("p5_nobody"));
        QuestPlay.run("tick");
        assertFalse(NpcLocations.get("p5_nobody").found());
    }
}
