/*
 * Checks the party settings panel and its server-side rules. One test opens the panel, clicks
 * buttons by their translated labels and reads the stored mode and opt-out. The other sends range
 * values straight to the handler. Each test ends by leaving the party.
 */
package com.cysator.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.PartySettingsScreen;
import com.dragonminez.common.quest.PartyManager;

import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The party settings panel (opened from DragonMineZ' party menu) edits the party's transmission settings. */
class PartySettingsTest {

    /**
     * Resolves a translation key to the text shown on screen, because clicks and lookups find
     * buttons by their visible label.
     */
    private static String label(String key) {
        return Component.m_237115_(key).getString();
    }

    @Test
    void theLeaderSetsTheModeAndOptsOut() {
        Play.host().minecraft().m_91152_(null);
        UUID party = PartyManager.getOrCreateParty(Play.player());
        PartySettingsScreen.request();
        // The request goes to the server, and the tick lets its answer open the panel.
        Play.run("tick");
        assertTrue(Play.host().minecraft().f_91080_ instanceof PartySettingsScreen, "the panel opens");

        // A click on the mode.0 label stores MODE_LEADER, after which the panel shows the mode.1
        // label.
        Play.run("click " + label("gui.cysator.party.mode.0"));
        PartySettings settings = PartySettings.get(Play.host().server());
        assertEquals(PartySettings.MODE_LEADER, settings.mode(party));
        assertNotNull(Play.host().minecraft().f_91080_.hostFind(label("gui.cysator.party.mode.1")), "the panel shows the new mode");

        Play.run("click " + label("gui.cysator.party.on"));
        // A click on the on label opts the player out, so they no longer come along.
        assertFalse(settings.comesAlong(Play.player().m_20148_()));
        Play.host().minecraft().m_91152_(null);
        PartyManager.leaveParty(Play.player());
    }

    @Test
    void aRangeOutsideTheStepsFallsBackToSixteen() {
        UUID party = PartyManager.getOrCreateParty(Play.player());
        PartySettings settings = PartySettings.get(Play.host().server());
        PartySettings.handle(Play.player(), PartySettings.ACTION_RANGE, 32);
        assertEquals(32, settings.range(party));
        PartySettings.handle(Play.player(), PartySettings.ACTION_RANGE, 20);
        // 32 is kept as given. 20 is not one of the allowed steps, so the range falls back to
        // DEFAULT_RANGE.
        assertEquals(PartySettings.DEFAULT_RANGE, settings.range(party));
        PartyManager.leaveParty(Play.player());
    }
}
