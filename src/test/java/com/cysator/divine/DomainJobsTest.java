/*
 * Exercises the divine-realm features through the DivinePlay helper: each test sends
 * client-to-server packets, runs lines such as "tick 20", or posts Forge events on
 * MinecraftForge.EVENT_BUS, and then asserts on the player, the open screen, Sanctuaries, the
 * chambers or Beerus's planet. The tests share one player and world, so state that one test leaves
 * behind is seen by the next. away() turns the Beerus-planet config back off, runs the test stop
 * command and closes any screen after each test, and home() returns the player once all tests have
 * run. Tests that move the player to another dimension also call DivinePlay.home() themselves, and
 * tests that place masters remove them in finally blocks.
 */
package com.cysator.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.client.MultiverseScreen;
import com.cysator.item.AngelPothala;
import com.cysator.client.divine.DivineHubScreen;
import com.cysator.client.divine.DomainClient;
import com.cysator.net.AngelPotaraBuyC2SPacket;
import com.cysator.net.DomainActionC2SPacket;
import com.cysator.net.GodChamberActionC2SPacket;
import com.cysator.net.GodChamberRequestC2SPacket;
import com.cysator.net.TimeChamberRequestC2SPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The divine hub, keepers, sanctuaries, chambers, Beerus's planet and the smaller world jobs. */
class DomainJobsTest {

    /**
     * Runs after every test. The planet config is switched off here, so a test sees Beerus's
     * planet enabled only if it turns the config on itself; the stop command and the screen close
     * give the next test the same starting point.
     */
    @AfterEach
    void away() {
        DivinePlay.config("compatibility.noea.beerusPlanet", false);
        DivinePlay.run("/cysator test stop");
        DivinePlay.closeScreen();
    }

    /** Leaves the player at home, as the other tests find him. */
    @AfterAll
    static void home() {
        // Runs once, after the last away() of the class.
        DivinePlay.home();
    }

    @Test
    void theHomeKeyOpensTheDivineHub() {
        // Any open screen is closed first, so a DivineHubScreen found afterwards can only have
        // come from this key press.
        DivinePlay.closeScreen();
        DivinePlay.run("key divine_hub");
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof DivineHubScreen);
    }

    @Test
    void anAngelKeeperOpensTheTravelChartsAndTakesTheVisitorBackToOrbit() {
        DivinePlay.atSanctuary(6);
        QuestNPCEntity vados = DivinePlay.keeper("angel_vados");
        DivinePlay.sleepPast();
        // The first packet argument picks the action: 0 here expects the travel-charts screen, 1
        // in the next test the arena, and 2 below a return to orbit. The middle argument is taken
        // from the keeper entity.
        DivinePlay.send(new DomainActionC2SPacket(0, vados.m_19879_(), 0));
        assertTrue(DivinePlay.host().minecraft().f_91080_ instanceof MultiverseScreen);
        DivinePlay.closeScreen();
        DivinePlay.sleepPast();
        DivinePlay.send(new DomainActionC2SPacket(2, vados.m_19879_(), 0));
        // siteOf yields 0 for orbit, while at a sanctuary it yields the universe number: 6 after
        // atSanctuary(6), 8 after atSanctuary(8).
        assertEquals(0, Sanctuaries.siteOf(DivinePlay.player()), "the angel sets the visitor down in orbit");
    }

    @Test
    void theZenosCarriesTheVisitorToTheArena() {
        DivinePlay.atSanctuary(6);
        QuestNPCEntity vados = DivinePlay.keeper("angel_vados");
        DivinePlay.sleepPast();
        DivinePlay.send(new DomainActionC2SPacket(1, vados.m_19879_(), 0));
        // The player's dimension key must be the ARENA key from the tournament events; home() then
        // brings him back out of the arena.
        assertEquals(com.butterjaffa.noeabosses.TournamentOfPowerEvents.ARENA, DivinePlay.player().m_9236_().m_46472_());
        DivinePlay.home();
    }

    @Test
    void aKeeperTooFarAwayIsNotHeard() {
        DivinePlay.atSanctuary(6);
        QuestNPCEntity vados = DivinePlay.keeper("angel_vados");
        // The player is placed with the first coordinate 30 greater than Vados's and the other two
        // equal, which is meant to be out of a keeper's hearing. fresh() comes before the packet,
        // as it does before each told() check in these files.
        DivinePlay.player().m_6021_(vados.m_20185_() + 30, vados.m_20186_(), vados.m_20189_());
        DivinePlay.sleepPast();
        DivinePlay.fresh();
        DivinePlay.send(new DomainActionC2SPacket(0, vados.m_19879_(), 0));
        assertTrue(DivinePlay.told("message.cysator.sanctuary.far"));
    }

    @Test
    void aVisitorFallingBelowTheSanctuaryIsCaught() {
        DivinePlay.atSanctuary(6);
        var p = DivinePlay.player();
        // The player is dropped to y 10 with the other coordinates kept. After 20 ticks he must be
        // above y 24 and still at sanctuary 6, so the catch returns him to the same sanctuary and
        // not elsewhere.
        p.m_6021_(p.m_20185_(), 10, p.m_20189_());
        DivinePlay.run("tick 20");
        assertTrue(p.m_20186_() > 24, "caught at y " + p.m_20186_());
        assertEquals(6, Sanctuaries.siteOf(p));
    }

    @Test
    void aSanctuaryIsBuiltInTheRealm() {
        DivinePlay.atSanctuary(8);
        assertEquals(8, Sanctuaries.siteOf(DivinePlay.player()));
        ServerLevel realm = DivinePlay.player().m_284548_();
        // The realm's dimension path must be "divine_realms", and the block one below the player's
        // position must not be empty.
        assertEquals("divine_realms", realm.m_46472_().m_135782_().m_135815_());
        assertFalse(realm.m_8055_(DivinePlay.player().m_20183_().m_7495_()).m_60795_(), "the visitor stands on built ground");
    }

    @Test
    void aLostKeeperIsSetDownAgain() {
        DivinePlay.atSanctuary(6);
        QuestNPCEntity champa = DivinePlay.keeper("god_champa");
        // Champa is removed. After 100 ticks, keeper() must return a different entity that passes
        // the live check, so a missing keeper is replaced within that time.
        champa.m_146870_();
        DivinePlay.run("tick 100");
        QuestNPCEntity again = DivinePlay.keeper("god_champa");
        assertTrue(again != champa && again.m_6084_());
    }

    @Test
    void onlyACreativeOperatorEditsTheRealm() {
        DivinePlay.atSanctuary(6);
        var p = DivinePlay.player();
        BlockPos below = p.m_20183_().m_7495_();
        // A break event for the block under the player is built and posted straight to the Forge
        // bus, and the realm's handler is expected to cancel it for this player.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(p.m_9236_(), below, p.m_9236_().m_8055_(below), p);
        MinecraftForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled());
    }

    @Test
    void sanctuaryBodiesJoinNoeaSpace() {
        // There must be eleven bodies, one for each universe except 7 according to the message.
        // bodyId and universeOfBody must round-trip universe 6, and body id 0 must not count as a
        // sanctuary body.
        assertEquals(11, Sanctuaries.bodies().size(), "every universe but 7 has a body");
        assertEquals(6, Sanctuaries.universeOfBody(Sanctuaries.bodyId(6)));
        assertFalse(Sanctuaries.isSanctuaryBody(0L));
    }

    @Test
    void domainStateFollowsThePlayerIntoASanctuary() {
        DivinePlay.atSanctuary(6);
        // A tick is run so the client-side DomainClient can take up the new state; it must then
        // report universe 6 as both current and charted.
        DivinePlay.run("tick");
        assertEquals(6, DomainClient.here());
        assertTrue(DomainClient.charted(6));
    }

    @Test
    void whisLetsAGodKiHolderIntoTheChamberAndOutAgain() {
        DivinePlay.character("human");
        // The player is taken out of any sanctuary and given god ki before Whis is placed, so the
        // chamber request comes from a god-ki holder outside the realm.
        DivinePlay.run("/cysator test sanctuary leave", "/cysator test godki on");
        QuestNPCEntity whis = DivinePlay.npc("master_whis", "Whis");
        try {
            DivinePlay.send(new GodChamberRequestC2SPacket());
            assertTrue(GodChamberRealm.isIn(DivinePlay.player()));
            // Action 1 must take the player out of the chamber; the other arguments are not
            // checked by this test.
            DivinePlay.send(new GodChamberActionC2SPacket(1, false, 1, 1, 0, 100));
            assertFalse(GodChamberRealm.isIn(DivinePlay.player()));
        } finally {
            // Whis is removed whether or not an assertion failed, so later tests do not find an
            // extra Whis near the player.
            whis.m_146870_();
        }
    }

    @Test
    void chamberWavesSpawnFoesUntilStopped() {
        DivinePlay.character("human");
        DivinePlay.run("/cysator test godki on", "/cysator test chamber enter");
        QuestNPCEntity whis = DivinePlay.npc("master_whis", "Whis");
        try {
            // The foes strike back; the player outlasts them, as the waves are the point here.
            DivinePlay.player().m_20331_(true);
            DivinePlay.player().m_21153_(DivinePlay.player().m_21233_());
            // Action 2 starts the waves with the arguments 2, 1, 0 and 50. After 60 ticks the
            // waves must still be running, and action 3 must stop them at once.
            DivinePlay.send(new GodChamberActionC2SPacket(2, false, 2, 1, 0, 50));
            DivinePlay.run("tick 60");
            assertTrue(GodChamberWaves.running(DivinePlay.player()));
            DivinePlay.send(new GodChamberActionC2SPacket(3, false, 0, 0, 0, 0));
            assertFalse(GodChamberWaves.running(DivinePlay.player()));
        } finally {
            // Undoes the setting made at the top of the try block, then removes Whis and leaves
            // the chamber, whatever the outcome of the test.
            DivinePlay.player().m_20331_(false);
            whis.m_146870_();
            DivinePlay.run("/cysator test chamber leave");
        }
    }

    @Test
    void popoTakesThePlayerIntoTheTimeChamber() {
        DivinePlay.character("human");
        DivinePlay.run("/cysator test sanctuary leave");
        var popo = DivinePlay.master("dragonminez:master_popo");
        try {
            // send returns what the game said, and that text is used as the failure message if the
            // player is not in the chamber.
            String said = DivinePlay.send(new TimeChamberRequestC2SPacket());
            assertTrue(TimeChamber.isIn(DivinePlay.player()), said);
            // The chamber's Popo is kept with the world: a server started again on the saved world has him.
            DivinePlay.player().f_8924_.saveAll();
            // A second server is built on the same run folder and its chamber level is loaded from
            // disk. An entity tagged POPO_TAG found there must therefore come from the saved world
            // and not from the running one.
            ServerLevel again = new net.minecraft.server.MinecraftServer(DivinePlay.player().f_8924_.runFolder()).m_129880_(TimeChamber.DIMENSION);
            again.loadEntities();
            assertTrue(java.util.stream.StreamSupport.stream(again.m_8583_().spliterator(), false)
                    .anyMatch(e -> e.m_19880_().contains(TimeChamber.POPO_TAG)));
        } finally {
            // Popo is removed and the player leaves the chamber even if the reload check failed.
            popo.m_146870_();
            DivinePlay.run("/cysator test timechamber leave");
        }
    }

    @Test
    void whisSellsAPairOfAngelPotaraForTrainingPoints() {
        var stats = DivinePlay.character("human");
        DivinePlay.run("/cysator test sanctuary leave");
        QuestNPCEntity whis = DivinePlay.npc("master_whis", "Whis");
        try {
            DivinePlay.fresh();
            DivinePlay.send(new AngelPotaraBuyC2SPacket());
            // Before UNLOCK_QUEST is done, the purchase is refused with the locked message.
            // Completing the quest and setting 3,000,000 training points lets the second request
            // go through.
            assertTrue(DivinePlay.told("message.cysator.angel_potara.locked"), "the Godfall saga comes first");
            stats.getPlayerQuestData().completeQuest(AngelPotaraShop.UNLOCK_QUEST);
            stats.getResources().setTrainingPoints(3_000_000);
            DivinePlay.send(new AngelPotaraBuyC2SPacket());
            // The inventory must hold an item that AngelPothala::isAngel accepts, and the points
            // must now be below 3,000,000, so the purchase is paid in training points.
            assertTrue(DivinePlay.player().m_150109_().m_216874_(AngelPothala::isAngel), "a pair was handed over");
            assertTrue(stats.getResources().getTrainingPoints() < 3_000_000);
        } finally {
            whis.m_146870_();
        }
    }

    @Test
    void finishingTheBeerusSagaUnlocksHisPlanet() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        var p = DivinePlay.player();
        // A quest-completed event for quest 5 of saga "beerus_saga" is posted by hand with an
        // empty last list. One tick later the planet must be unlocked for the player, and the
        // client player must carry the tag "cysator.beerus_planet_unlocked".
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, new Saga("beerus_saga", "Beerus", null),
                new Quest(5, "Quest 5", null), List.of()));
        DivinePlay.run("tick");
        assertTrue(BeerusPlanet.unlocked(p));
        assertTrue(DivinePlay.host().minecraft().f_91074_.m_19880_().contains("cysator.beerus_planet_unlocked"),
                "the client is told through the Sparking channel");
    }

    @Test
    void beerusPlanetIsBuiltFromItsTemplatesAroundAVisitor() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        var p = DivinePlay.player();
        ServerLevel planet = p.f_8924_.m_129880_(BeerusPlanet.dimension());
        // The player is sent to -152.5, 80, -152.5 on the planet. Both that x and z and the
        // probe's -160 fall in chunk -10 (blocks -160 to -145), so the block at y 64 there must be
        // placed within five ticks of his arrival.
        p.m_8999_(planet, -152.5, 80, -152.5, 0f, 0f);
        DivinePlay.run("tick 5");
        assertFalse(planet.m_8055_(new BlockPos(-160, 64, -160)).m_60795_(), "the probe chunk's layer is placed");
        DivinePlay.home();
    }

    @Test
    void thePassageToBeerusPlanetLandsOnTheBuiltPlanet() {
        var p = DivinePlay.player();
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        // Quest 5 of beerus_saga is run before the travel command, as in the other tests that
        // reach the planet through play; five ticks then let the passage finish.
        DivinePlay.run("quest beerus_saga 5", "/cysator travel beerus_planet", "tick 5");
        assertEquals(BeerusPlanet.dimension(), p.m_9236_().m_46472_());
        // The planet is built from y 32 up (Beerus and Whis stand at 39); no flat ground lies below it.
        assertTrue(p.m_20186_() >= 32 && p.m_9236_().m_8055_(new BlockPos(0, -1, 0)).m_60795_(), "at " + p.m_20182_());
        DivinePlay.home();
    }

    @Test
    void theOperatorFreesOldForcedChunksOfBeerusPlanet() {
        DivinePlay.fresh();
        // The reply must contain "-> 1" or "-> 0"; both counts are accepted.
        String said = DivinePlay.run("/cysator planet unforce");
        assertTrue(said.contains("-> 1") || said.contains("-> 0"), said);
    }

    @Test
    void sheepOnBeerusPlanetTakeItsColours() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        ServerLevel planet = DivinePlay.player().f_8924_.m_129880_(BeerusPlanet.dimension());
        int dyed = 0;
        // Ten sheep are created and added to the planet. Each must come out cyan, light blue or
        // white, and at least one of the ten must wear a blue.
        for (int i = 0; i < 10; i++) {
            var sheep = (Sheep) EntityType.f_20510_.m_20615_(planet);
            planet.m_7967_(sheep);
            if (sheep.m_29874_() == DyeColor.CYAN || sheep.m_29874_() == DyeColor.LIGHT_BLUE) dyed++;
            else assertEquals(DyeColor.WHITE, sheep.m_29874_());
            // Each sheep is removed after its check, so the planet does not fill up over repeated
            // runs.
            sheep.m_146870_();
        }
        assertTrue(dyed > 0, "the planet's sheep wear its blues");
    }

    /** A dyed sheep loaded back from disk on Beerus's planet keeps its colour and is never swapped for a fox. */
    @Test
    void aSheepLoadedFromDiskOnBeerusPlanetKeepsItsColour() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        ServerLevel planet = DivinePlay.player().f_8924_.m_129880_(BeerusPlanet.dimension());
        var sheep = (Sheep) EntityType.f_20510_.m_20615_(planet);
        // RED is not one of the planet's colours. The join event is posted thirty times with
        // Forge's loaded-from-disk flag set to true; each post must go uncancelled, and the colour
        // must stay RED.
        sheep.m_29855_(DyeColor.RED);
        for (int i = 0; i < 30; i++) {
            var join = new EntityJoinLevelEvent(sheep, planet, true);
            MinecraftForge.EVENT_BUS.post(join);
            assertFalse(join.isCanceled(), "the sheep joins as it was saved");
        }
        assertEquals(DyeColor.RED, sheep.m_29874_());
    }

    @Test
    void someOfBeerusPlanetsSheepAreSnowFoxes() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        ServerLevel planet = DivinePlay.player().f_8924_.m_129880_(BeerusPlanet.dimension());
        // 200 sheep are created, added and removed at once. The message expects about one in
        // fifteen to become a snow fox, so about 13 are expected over 200 tries and at least one
        // must be found.
        for (int i = 0; i < 200; i++) {
            var sheep = EntityType.f_20510_.m_20615_(planet);
            planet.m_7967_(sheep);
            sheep.m_146870_();
        }
        int snow = 0;
        for (var each : planet.m_8583_()) {
            if (each instanceof net.minecraft.world.entity.animal.Fox fox) {
                // Every fox found is removed after it is counted, whatever its type.
                if (fox.m_28554_() == net.minecraft.world.entity.animal.Fox.Type.SNOW) snow++;
                fox.m_146870_();
            }
        }
        assertTrue(snow > 0, "a sheep in fifteen becomes a snow fox");
    }

    @Test
    void aBuriedPodIsLiftedToTheSurface() {
        ServerLevel level = DivinePlay.player().f_8924_.m_129783_();
        BlockPos at = new BlockPos(300, 60, 300);
        // A column of blocks from y 50 to y 70 fills x 300, z 300. The pod is added at y 60 inside
        // the column and must read above 70 right after it is added, so the lift happens as it
        // joins the level.
        for (int y = 50; y <= 70; y++) level.m_7731_(new BlockPos(300, y, 300), Blocks.f_50069_.m_49966_(), 3);
        var pod = MainEntities.SPACE_POD.get().m_20615_(level);
        pod.m_6034_(300.5, 60, 300.5);
        level.m_7967_(pod);
        double y = pod.m_20186_();
        pod.m_146870_();
        assertTrue(y > 70, "lifted to y " + y);
    }

    @Test
    void ultraInstinctMakesEvasionCheaper() {
        var stats = DivinePlay.character("human");
        // With form "sign" an evasion cost of 100 must drop to 35, and with "mastered" it must
        // drop to 0. The form is cleared at the end so later tests start without it.
        stats.getCharacter().setActiveForm("ultrainstinct", "sign");
        var event = new DMZEvent.PlayerEvasionEvent(DivinePlay.player(), null, 100);
        MinecraftForge.EVENT_BUS.post(event);
        assertEquals(35, event.getKiCost());
        stats.getCharacter().setActiveForm("ultrainstinct", "mastered");
        event = new DMZEvent.PlayerEvasionEvent(DivinePlay.player(), null, 100);
        MinecraftForge.EVENT_BUS.post(event);
        assertEquals(0, event.getKiCost());
        stats.getCharacter().setActiveForm("", "");
    }

    @Test
    void mastersOfferTheGodKiSkills() {
        Map<?, ?> offerings = ConfigManager.getSkillsConfig().getSkillOfferings();
        // The "whis" entry in the skill offerings must mention "ki_infusion"; the whole entry is
        // used as the failure message.
        assertTrue(String.valueOf(offerings.get("whis")).contains("ki_infusion"), String.valueOf(offerings.get("whis")));
    }

    @Test
    void anAngelsPassengerLandsOnTheWorldHeWasBroughtTo() {
        var p = DivinePlay.player();
        ServerLevel space = p.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // The player is put in space at 1000.5, 100, 1000.5, and a planet with id 4242 is placed
        // at 1040, 100, 1000, 40 blocks away on the first axis. The entry cooldown entry is
        // cleared so that it cannot hold him back, and 50 ticks after arrive the stored planet id
        // must be 4242.
        p.m_8999_(space, 1000.5, 100, 1000.5, 0f, 0f);
        DeepSpacePlanetEntity world = DeepSpaceEntities.PLANET.get().m_20615_(space);
        world.configure(4242L, 7L, 1, 0, 0.0, 0);
        world.m_6034_(1040, 100, 1000);
        space.m_7967_(world);
        p.getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
        AngelPassage.arrive(p, 4242L, 1040, 100, 1000, 6);
        DivinePlay.run("tick 50");
        assertEquals(4242L, p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"), "the passenger entered the world");
        // The planet entity is removed and the player is sent home even though no finally block
        // guards these steps.
        world.m_146870_();
        DivinePlay.home();
    }

    @Test
    void anAngelsPassengerWithNoWorldInSightIsToldToTravel() {
        var p = DivinePlay.player();
        // At -3000.5, far from the planet the test above placed, an arrival with id 99 must
        // produce the press_travel message within 210 ticks.
        p.m_8999_(p.f_8924_.m_129880_(DeepSpaceTravel.SPACE), -3000.5, 100, -3000.5, 0f, 0f);
        DivinePlay.fresh();
        AngelPassage.arrive(p, 99L, -3000, 100, -3000, 6);
        DivinePlay.run("tick 210");
        assertTrue(DivinePlay.told("message.cysator.multiverse.press_travel"));
        DivinePlay.home();
    }
}
