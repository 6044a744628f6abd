package com.cysator.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.tree.AscensionScreen;
import com.cysator.g4.Play;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** J4-42: /cysator ascension opens the ascension tree (AscensionViewS2CPacket); pins counts the pinned steps. */
class AscensionCommandTest {

    @Test
    void ascensionOpensTheTree() {
        Play.character("saiyan");
        Play.run("/cysator ascension");
        assertTrue(Play.host().minecraft().f_91080_ instanceof AscensionScreen);
        Play.host().minecraft().m_91152_(null);
    }

    @Test
    void pinsCountsNoPinsAtFirst() {
        assertTrue(Play.run("/cysator ascension pins").contains("(/cysator ascension pins -> 0)"));
        assertTrue(Play.told("gui.cysator.ascension.pins_count"));
    }

    /** J4-43: a DragonMineZ fusion counts one FUSIONS step for its initiator. */
    @Test
    void aFusionCountsForTheInitiator() {
        Play.character("saiyan");
        long before = Journal.of(Play.player()).total(Missions.Trigger.FUSIONS);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(Play.player(), null));
        assertEquals(before + 1, Journal.of(Play.player()).total(Missions.Trigger.FUSIONS));
    }
}
