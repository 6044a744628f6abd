/*
 * A player's life in the host, as the game keeps it: a player killed by foes sees the death screen, and Respawn
 * brings them back whole at spawn with the staff the bond kept; health comes back with time, so a second Time
 * Chamber run fights its waves; a creative player takes no blows, nor one who has left the foe's level; a dead
 * player's clicks and keys do nothing until Respawn, and one killed while riding comes back riding nothing. A world
 * of its own, as the player dies here.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.divine.AngelStaffBond;
import com.cysator.divine.GodChamberWaves;

import host.StandInHost;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class PlayerLifeTest {

    private final StandInHost host = StartTest.host();

    /** A Time Chamber run started from Popo's screen (Popo placed, talked to, the chamber entered); what it shows. */
    private String chamberRun() {
        host.run("npc popo");
        host.run("interact popo");
        host.run("click Time Chamber");
        return host.run("click Start");
    }

    @Test
    void aPlayerKilledByFoesRespawnsWholeAtSpawnWithTheStaffTheBondKept() {
        host.run("/cysator test angelpath");
        String died = host.run("/cysator test event invasion") + host.run("tick 400");
        assertTrue(died.contains("DeathScreen buttons [Respawn]"), died);
        host.run("click Respawn");
        var player = host.player();
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(host.server().m_129783_(), player.m_9236_());
        assertEquals(host.server().m_129783_().m_220360_(), player.m_20183_());
        assertTrue(player.m_150109_().m_216874_(AngelStaffBond::isStaff), "the kept staff came back");
        String landing = host.run("/cysator test event landing 3");
        host.run("/cysator test stop");
        assertTrue(landing.contains("An ambush waits for your landing"), landing);
    }

    @Test
    void afterARunEndsAtTheHealthFloorWaitingLetsASecondRunFightItsWaves() {
        try {
            String first = chamberRun() + host.run("tick 150");
            assertFalse(GodChamberWaves.running(host.player()), "the first run stopped at the health floor: " + first);
            host.run("tick 400");
            String second = host.run("interact popo") + host.run("click Train") + host.run("click Start") + host.run("tick 5");
            assertTrue(GodChamberWaves.running(host.player()), second);
        } finally {
            host.run("/cysator test timechamber leave");
        }
    }

    @Test
    void aCreativePlayerTakesNoBlowsSoTheChamberRunGoesOn() {
        // As the popo audit stages its player.
        host.player().m_143403_(GameType.CREATIVE);
        try {
            float health = host.player().m_21223_();
            String run = chamberRun() + host.run("tick 200");
            assertTrue(host.player().m_21223_() >= health, run);
            assertEquals(3, GodChamberWaves.status(host.player()).alive(), run);
        } finally {
            host.run("/cysator test timechamber leave");
            host.player().m_143403_(GameType.SURVIVAL);
        }
    }

    @Test
    void aFoeStrikesNoPlayerWhoHasLeftItsLevel() {
        var player = host.player();
        var overworld = player.m_284548_();
        host.run("/summon minecraft:zombie");
        Zombie zombie = null;
        for (var e : overworld.m_142646_().m_142273_()) if (e instanceof Zombie z) zombie = z;
        zombie.m_6710_(player);
        player.m_8999_(host.server().m_129880_(DeepSpaceTravel.SPACE), player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0);
        float health = player.m_21223_();
        try {
            String shown = host.run("tick 60");
            assertTrue(player.m_21223_() >= health, shown);
        } finally {
            zombie.m_146870_();
            player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
        }
    }

    @Test
    void aDeadPlayersClicksAndKeysDoNothingUntilRespawn() {
        host.run("/summon minecraft:zombie");
        Zombie zombie = null;
        for (var e : host.player().m_284548_().m_142646_().m_142273_()) {
            if (e instanceof Zombie z && (zombie == null || z.m_19879_() > zombie.m_19879_())) zombie = z;
        }
        try {
            host.player().m_6074_();
            String dead = host.run("tick") + host.run("attack zombie") + host.run("interact zombie") + host.run("use")
                    + host.run("key action_key 30");
            assertEquals(4, dead.split("the death screen takes the input").length - 1, dead);
            assertEquals(zombie.m_21233_(), zombie.m_21223_(), dead);
            host.run("click Respawn");
            String alive = host.run("attack zombie");
            assertTrue(alive.contains("(attacked zombie -> health"), alive);
        } finally {
            zombie.m_146870_();
        }
    }

    @Test
    void aPlayerKilledWhileRidingRespawnsRidingNothing() {
        host.run("/summon dragonminez:space_pod");
        host.run("interact dragonminez:space_pod");
        host.run("esc");
        var pod = host.player().m_20202_();
        assertTrue(pod != null, "seated in the pod");
        host.player().m_6074_();
        host.run("tick");
        host.run("click Respawn");
        pod.m_146870_();
        assertNull(host.player().m_20202_(), host.run("/cysator test where"));
    }
}
