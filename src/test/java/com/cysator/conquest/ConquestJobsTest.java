/*
 * The conquest of a Noea world: a campaign starts, fills the field with fitted foes and takes
 * over Noea's wave count, runs through its acts to the champion, the flag is planted by holding
 * the plant key beside it, and the claimed world gets its mark in the player's colour; a forced
 * kind of foes leads the next campaign (off a world there is none to set), and the prop entity is
 * registered with its health.
 */
package com.cysator.conquest;

import static com.cysator.quest.QuestPlay.host;
import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.PlanetMissionData;
import com.cysator.net.ConquestPlantC2SPacket;
import com.cysator.quest.QuestPlay;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConquestJobsTest {

    /** A fresh world of Noea's each test, landed on as Noea sets a player down. */
    @BeforeEach
    void onAFreshWorld() {
        run("/cysator test stop");
        QuestPlay.spaceOpen();
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        // The world's foes strike back; the player, whole again, outlasts them, as the acts are the point here.
        player().m_21153_(player().m_21233_());
        player().m_20331_(true);
        player().m_8999_(host().server().m_129880_(DeepSpaceTravel.SPACE), 0.5, 200, 0.5, 0, 0);
        var body = DeepSpaceEntities.PLANET.get().m_20615_(player().m_284548_());
        body.configure(6_000_000L + System.nanoTime() % 1_000_000L, 42L, 3, 0, 0.0, 1);
        body.m_7678_(0.5, 170, 0.5, 0, 0);
        DeepSpaceTravel.completePlanetEntry(player(), body);
    }

    private static Campaign campaign() {
        return Conquest.campaign(host().server(), Conquest.planetOf(player()));
    }


    @Test
    void aCampaignFillsTheFieldAndTakesOverNoeasCount() {
        run("/cysator test conquest start conquest", "tick 100");
        assertNotNull(campaign());
        assertTrue(Conquest.ownsEncounter(Conquest.planetOf(player())));
        assertTrue(Conquest.shownTarget(Conquest.planetOf(player())) > 0);
        assertTrue(Conquest.describe(player()).contains("foes matched to Dev"), Conquest.describe(player()));
    }

    @Test
    void theFlagIsPlantedByHoldingTheKeyBesideIt() {
        // The first claim only jumps to the flag act, which is not the fourth on every world (an elite one has three).
        run("/cysator test conquest start conquest", "tick 20", "/cysator test conquest claim", "tick 20");
        Campaign c = campaign();
        var flag = c.flag();
        player().m_6021_(flag.f_82479_, flag.f_82480_, flag.f_82481_);
        QuestPlay.send(new ConquestPlantC2SPacket(true));
        for (int i = 0; i < 12 && campaign() != null; i++) run("tick 20");
        QuestPlay.send(new ConquestPlantC2SPacket(false));
        assertNull(campaign());
        run("tick 20");
        var mark = ConquestData.get(host().server()).mark(Conquest.planetOf(player()));
        assertEquals("Dev", mark.holder);
    }

    @Test
    void theChampionsFallCountsAsOneKill() {
        // Struck down in his act, the champion adds exactly one to the campaign's kills.
        run("/cysator test conquest start conquest", "tick 20", "/cysator test conquest champion");
        Campaign c = campaign();
        for (int i = 0; i < 30 && c.champion == null; i++) run("tick 20");
        int kills = c.kills;
        run("/cysator test conquest champion");
        for (int i = 0; i < 10 && !c.championFell; i++) run("tick 10");
        assertTrue(c.championFell, Conquest.describe(player()));
        assertEquals(kills + 1, c.kills, Conquest.describe(player()));
    }

    @Test
    void aClaimedWorldBearsTheColourChosen() {
        run("/cysator animations conquest colour 3366ff");
        assertEquals(0x3366FF, ConquestMarks.colourOf(player()));
        run("/cysator test conquest start conquest", "tick 20", "/cysator test conquest claim", "tick 20",
                "/cysator test conquest claim", "tick 40");
        run("tick 20");
        var mark = ConquestData.get(host().server()).mark(Conquest.planetOf(player()));
        assertEquals(0x3366FF, mark.colour);
        assertNotNull(ConquestMarks.spot(player().m_284548_(), Conquest.planetOf(player())));
    }

    @Test
    void aClaimedConquestReadsClaimed() {
        long planet = Conquest.planetOf(player());
        run("/cysator test conquest start conquest", "tick 20", "/cysator test conquest claim", "tick 20",
                "/cysator test conquest claim", "tick 40");
        assertEquals(2, PlanetMissionData.get(player().m_284548_()).mission(planet).status);
    }

    @Test
    void theDefencesArePlacedRoundTheLandingZone() {
        run("/cysator test conquest start conquest", "tick 20");
        int act = java.util.Arrays.stream(campaign().plan).boxed().toList().indexOf(1);
        run("/cysator test conquest act " + (act + 1), "tick 20");
        assertFalse(campaign().sites.isEmpty(), Conquest.describe(player()));
    }

    @Test
    void foesAreFittedAndBlowsOnPlayersCapped() {
        assertTrue(ConquestScaling.cap(3, true) == 0.30 && ConquestScaling.cap(3, false) == ConquestScaling.grade(3).cap);
        run("/cysator test conquest start conquest");
        java.util.Optional<net.minecraft.world.entity.LivingEntity> fitted = java.util.Optional.empty();
        // Foes come in at their own pace: wait up to 400 ticks for the first fitted one.
        for (int i = 0; i < 20 && fitted.isEmpty(); i++) {
            run("tick 20");
            fitted = player().m_284548_().m_6443_(net.minecraft.world.entity.LivingEntity.class,
                    player().m_20191_().m_82400_(120), e -> e.getPersistentData().m_128441_(ConquestScaling.FIT))
                    .stream().findFirst();
        }
        var foe = fitted.orElseThrow();
        var blow = new net.minecraftforge.event.entity.living.LivingHurtEvent(player(),
                player().m_269291_().m_269333_(foe), 1.0E6F);
        ConquestScaling.onHurt(blow);
        assertTrue(blow.getAmount() < 1.0E6F, "blow of " + blow.getAmount());
    }

    @Test
    void aForcedKindLeadsTheNextCampaign() {
        String forced = Conquest.testKind(player(), "saiyan");
        if (forced == null) forced = Conquest.testKind(player(), "elite");
        String started = run("/cysator test conquest start conquest");
        assertNotNull(campaign(), started);
        if (forced != null) assertEquals(forced, Conquest.kindOf(player()));
        QuestPlay.home();
        assertTrue(run("/cysator test conquest kind elite").contains("-> 0"));
    }

    @Test
    void thePropIsRegisteredWithItsHealth() {
        var prop = Conquest.testProp(player(), 0);
        assertNotNull(prop);
        assertEquals(100.0F, prop.m_21233_());
        prop.m_146870_();
    }
}
