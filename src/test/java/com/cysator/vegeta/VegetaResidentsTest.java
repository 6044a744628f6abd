/*
 * The capital's people and its guard: 25 residents, 5 of them named and found by their quest id,
 * and a blow that rouses a guard of 4 to 8 fitted fighters once, until it stands down.
 */
package com.cysator.vegeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class VegetaResidentsTest {

    @Test
    void theTableHasItsNamedPeople() {
        assertEquals(25, VegetaResidents.all().size());
        assertEquals(5, VegetaResidents.all().stream().filter(r -> r.role() != 5).count());
        assertSame(VegetaResidents.NAPPA, VegetaResidents.byNpc("vegeta_nappa"));
        assertEquals(null, VegetaResidents.byNpc("vegeta_warrior_1"));
    }

    @Test
    void aBlowRousesOneGuardUntilItStandsDown() {
        ServerPlayer player = StandInHost.shared("Dev", Path.of("target", "standin")).player();
        assertNotNull(VegetaResidents.type("saga_cl_saiyan1"));
        assertTrue(VegetaResidents.provoke(player, player.m_20182_()));
        int guard = VegetaResidents.guardAgainst(player);
        assertTrue(guard >= 4 && guard <= 8, "guard of " + guard);
        assertFalse(VegetaResidents.provoke(player, player.m_20182_()));
        assertTrue(VegetaResidents.calm(player));
        assertEquals(0, VegetaResidents.guardAgainst(player));
        assertFalse(VegetaResidents.roused(player.m_20148_()));
    }
}
