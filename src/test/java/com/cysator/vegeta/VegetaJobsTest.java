/*
 * Planet Vegeta: its two bodies join Noea's system, a landing is held until the capital's field
 * stands and then welcomed (the capital's people put at their posts on the first visit), the
 * capital guards its ground, a player rising high is carried back to space, the residents offer
 * their services up close only, the Royal Proving begins in the ring, the Throne Hall is a deed,
 * and the test menu reports it all.
 */
package com.cysator.vegeta;

import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.net.VegetaActionC2SPacket;
import com.cysator.quest.QuestPlay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VegetaJobsTest {

    /**
     * Looks up the Vegeta level of the running server on each call.
     */
    private static ServerLevel vegeta() {
        return VegetaWorld.level(QuestPlay.host().server());
    }

    /** The capital stands and the player is in it (the bodies joined Noea's system through its woven hook). */
    @BeforeAll
    static void inTheCapital() {
        // The go field command runs only if the player is outside Vegeta or the capital is not
        // built. Then up to 40 rounds of "tick 50" wait for both, and the assert fails if the
        // capital still is not built.
        if (!VegetaWorld.isIn(player()) || !VegetaCapital.built(vegeta())) run("/cysator test vegeta go field");
        for (int i = 0; i < 40 && !(VegetaWorld.isIn(player()) && VegetaCapital.built(vegeta())); i++) run("tick 50");
        assertTrue(VegetaCapital.built(vegeta()));
    }

    @Test
    void theBodiesJoinNoeasSystem() {
        // Exactly two bodies exist; the planet's own id counts as a body and 0 does not.
        assertEquals(2, VegetaWorld.bodies().size());
        assertTrue(VegetaWorld.isBody(VegetaWorld.planetId()) && !VegetaWorld.isBody(0L));
        assertTrue(VegetaWorld.open());
    }

    @Test
    void aFirstLandingIsWelcomedAndFindsThePeopleAtTheirPosts() {
        // Forgetting the visit and removing the residents makes this a first landing again, so the
        // landing must put the people back, with exactly one Nappa afterwards.
        VegetaWorld.forget(player());
        VegetaResidents.remove(vegeta());
        run("tick");
        player().m_8999_(QuestPlay.host().server().m_129880_(DeepSpaceTravel.SPACE), VegetaWorld.X, VegetaWorld.Y + 80, VegetaWorld.Z, 0, 0);
        // The cooldown key is set to 0 so the landing is not held back by an earlier entry.
        player().getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 0);
        var planet = DeepSpaceEntities.PLANET.get().m_20615_(player().m_284548_());
        planet.configure(VegetaWorld.planetId(), 1L, VegetaWorld.TIER, 0, 0.0, VegetaWorld.PALETTE);
        VegetaWorld.land(player(), planet);
        run("tick");
        assertTrue(VegetaWorld.isIn(player()) && VegetaWorld.visited(player()));
        assertEquals(1, VegetaResidents.count(vegeta(), VegetaResidents.NAPPA));
    }

    @Test
    void theCapitalGuardsItsGround() {
        // Breaking the block at 0, 72, 80 in Vegeta must be canceled by the capital's break
        // handler.
        var breaking = new BlockEvent.BreakEvent(vegeta(), new BlockPos(0, 72, 80),
                vegeta().m_8055_(new BlockPos(0, 72, 80)), player());
        VegetaCapital.onBreak(breaking);
        assertTrue(breaking.isCanceled());
    }

    @Test
    void aResidentServesOnlyUpClose() throws InterruptedException {
        run("/cysator test vegeta go bay", "tick");
        // The resident within 3 of the bay post is used for both requests. After the first tank
        // request, the two asserted values must match and a tank wait must be running.
        var raditz = VegetaResidents.near(player(), 3);
        player().m_21153_(1.0F);
        QuestPlay.send(new VegetaActionC2SPacket(VegetaActions.ACTION_TANK, raditz.m_19879_()));
        assertEquals(player().m_21233_(), player().m_21223_());
        assertTrue(VegetaActions.tankWait(player()) > 0);
        // After a pause the player goes to the throne, away from that resident, and the same
        // request must be refused with the far message.
        Thread.sleep(450);
        run("/cysator test vegeta go throne", "tick");
        QuestPlay.fresh();
        QuestPlay.send(new VegetaActionC2SPacket(VegetaActions.ACTION_TANK, raditz.m_19879_()));
        assertTrue(QuestPlay.told("vegeta.cysator.far"));
    }

    @Test
    void theRoyalProvingBeginsInTheRing() {
        // The character is marked created before the proving command, which must report "-> 1";
        // the stop command must end it.
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        run("/cysator test vegeta go ring", "tick");
        assertTrue(run("/cysator test vegeta proving").contains("-> 1"));
        assertTrue(RoyalProving.running());
        run("/cysator test vegeta stop");
        assertFalse(RoyalProving.running());
    }

    @Test
    void theProvingWithoutThePrincesLeaveSaysSo() {
        run("/cysator test vegeta go ring", "tick");
        // With the leave taken away, refusal must give the Prince's exact words.
        RoyalProving.setGranted(player(), false);
        assertEquals("The Prince has not given you his leave.", RoyalProving.refusal(player()).getString());
    }

    @Test
    void theThroneHallIsADeed() {
        VegetaDeeds.forget(player());
        // The deed is forgotten first. The player is then put at 0.5, 86, -80.5 in Vegeta for 20
        // ticks, long enough to count as having stood in the Throne Hall.
        player().m_8999_(vegeta(), 0.5, 86, -80.5, 0, 0);
        run("tick 20");
        assertTrue(VegetaDeeds.stoodInHall(player()));
    }

    @Test
    void risingHighLeavesForSpace() {
        run("/cysator test vegeta go air");
        // Going to y 310 and running 10 ticks must put the player in the deep-space level. The
        // last step sends the player back to the field for the tests after it.
        player().m_6021_(0.5, 310, 0.5);
        run("tick 10");
        assertEquals(DeepSpaceTravel.SPACE, player().m_9236_().m_46472_());
        run("/cysator test vegeta go field", "tick");
    }

    @Test
    void theTestMenuReports() {
        // The report must show the capital built with all 25 residents present.
        assertTrue(run("/cysator test vegeta").contains("capital stands; 25 of 25 residents"));
    }
}
