/*
 * Drives the ascension command and records through the shared Play host. The command must open
 * AscensionScreen, and pins must report zero. Pins set on a player must survive leaving and
 * rejoining with the same profile. A posted DragonMineZ fusion event must raise the initiator's
 * FUSIONS total by one.
 */
package com.cysator.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.tree.AscensionScreen;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.dragonminez.common.events.DMZEvent;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** /cysator ascension opens the ascension tree (AscensionViewS2CPacket); pins counts the pinned steps. */
class AscensionCommandTest {

    @Test
    void ascensionOpensTheTree() {
        Play.character("saiyan");
        Play.run("/cysator ascension");
        assertTrue(Play.host().minecraft().f_91080_ instanceof AscensionScreen);
        // Closes the screen again so later tests start with none open.
        Play.host().minecraft().m_91152_(null);
    }

    @Test
    void pinsCountsNoPinsAtFirst() {
        // The pin test below uses its own Pinner profile, so it leaves this player's count at
        // zero.
        assertTrue(Play.run("/cysator ascension pins").contains("(/cysator ascension pins -> 0)"));
        assertTrue(Play.told("gui.cysator.ascension.pins_count"));
    }

    /** The pins are kept with the player's data when the player leaves and read back when it joins again. */
    @Test
    void pinsAreKeptWhenThePlayerComesBack() {
        // Both players are built from this one profile, so the rejoining player has the UUID of
        // the one that left and finds its saved pins.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Pinner".getBytes()), "Pinner");
        ServerPlayer leaving = new ServerPlayer(Play.host().server(), Play.player().m_284548_(), profile);
        Play.host().server().m_6846_().placeNewPlayer(leaving);
        AscensionRecord.setPins(leaving, List.of("a", "b"));
        Play.host().server().m_6846_().remove(leaving);
        ServerPlayer back = new ServerPlayer(Play.host().server(), Play.player().m_284548_(), profile);
        Play.host().server().m_6846_().placeNewPlayer(back);
        assertEquals(List.of("a", "b"), AscensionRecord.pins(back));
        Play.host().server().m_6846_().remove(back);
    }

    /** A DragonMineZ fusion counts one FUSIONS step for its initiator. */
    @Test
    void aFusionCountsForTheInitiator() {
        Play.character("saiyan");
        // Comparing against the total read first means fusions counted by earlier tests do not
        // matter.
        long before = Journal.of(Play.player()).total(Missions.Trigger.FUSIONS);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(Play.player(), null));
        assertEquals(before + 1, Journal.of(Play.player()).total(Missions.Trigger.FUSIONS));
    }
}
