/*
 * Requests a client sends over the channel and the answers that come back: the pages that open,
 * and the refusals of requests made far from the place that serves them.
 */
package com.cysator.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Shown;

import host.StandInHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PacketJobsTest {

    private static String send(Object packet) {
        StandInHost host = StandInHost.shared("Dev", Path.of("target", "standin"));
        host.run("tick");
        UltraNetwork.toServer(packet);
        return host.run("tick");
    }

    private static void answers(Object packet, String... seen) {
        String shown = send(packet);
        assertTrue(Shown.any(shown, seen), packet + " -> " + shown);
    }

    @Test
    void pagesOpenOnRequest() {
        answers(new DivineHubRequestC2SPacket(), "DivineHubScreen buttons");
        answers(new JournalActionC2SPacket(0, 0), "JournalScreen buttons");
        answers(new DestroyerRequestC2SPacket(0, 0L, 0L, ""), "DestroyerLedgerScreen buttons");
        answers(new AscensionActionC2SPacket(0, ""), "AscensionScreen buttons");
        answers(new PartySettingsC2SPacket(0, 0), "PartySettingsScreen buttons");
    }

    @Test
    void placesRefuseWhoIsFarAway() {
        // one refusal apart, since the two chambers may say the same words
        answers(new GodChamberRequestC2SPacket(), "message.cysator.god_chamber.far");
        answers(new AngelPotaraBuyC2SPacket(), "message.cysator.angel_potara.far");
        answers(new TimeChamberRequestC2SPacket(), "message.cysator.time_chamber.far");
        answers(new MultiverseActionC2SPacket(0, 0, 0, 7, 0L), "message.cysator.multiverse.no_ferry");
        answers(new RacialAbilityC2SPacket(), "message.cysator.racial.no_key");
    }
}
