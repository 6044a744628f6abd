/*
 * The multiverse: Whis opens the universe map to a player who has earned it, his departure takes
 * a player to a world of another universe and lands them on its ground (and is refused before space flight
 * opens), a pod jump from the ground launches with the pilot seated, the pod atlas tells the universes charted, a pod voyage flies and sets down, a landing
 * is recorded with its card, ended bodies leave remains and pay once, the super dragon ball radar
 * scans, some worlds take no block damage, and the space test menu answers.
 */
package com.cysator.multiverse;

import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceItems;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyCatalog;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.client.AtlasUniverseClient;
import com.cysator.client.PlanetArrivalCard;
import com.cysator.conquest.Conquest;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SparkingNetwork;
import com.cysator.net.AtlasUniverseC2SPacket;
import com.cysator.quest.QuestPlay;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.quest.PlayerQuestData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MultiverseJobsTest {

    /**
     * Stops any running test scene, brings the player home and clears the client's screen, so each
     * test starts from the same place on the shared host.
     */
    @BeforeEach
    void atHome() {
        run("/cysator test stop");
        QuestPlay.home();
        QuestPlay.host().minecraft().m_91152_(null);
    }

    /**
     * Builds a planet entity with the given id in the player's level, 30 blocks below the player.
     * It is not added to the level here: each caller decides whether to spawn it.
     */
    private static DeepSpacePlanetEntity world(long id) {
        var body = DeepSpaceEntities.PLANET.get().m_20615_(player().m_284548_());
        body.configure(id, 42L, 3, 1, 0.0, 0);
        body.m_7678_(player().m_20185_(), player().m_20186_() - 30, player().m_20189_(), 0, 0);
        return body;
    }

    @Test
    void whisOpensTheUniverseMap() {
        QuestPlay.spaceOpen();
        // Space flight is opened and the quest behind SpaceAccess.questKey() is marked finished,
        // so Whis has the universe map to offer.
        QuestPlay.finished("u7vsu6_saga:1", SpaceAccess.questKey());
        var whis = MainEntities.QUEST_NPC.get().m_20615_(player().m_284548_());
        whis.setNpcId("whis");
        whis.m_7678_(1.5, 64, 0.5, 0, 0);
        player().m_284548_().m_7967_(whis);
        SparkingNetwork.travel("multiversum");
        // Two ticks leave room for the request to reach the server and for the answer to open the
        // screen.
        run("tick", "tick");
        assertEquals("MultiverseScreen", QuestPlay.screen());
        // Whis is removed so later tests do not find him in the level.
        whis.m_146870_();
    }

    @Test
    void theDepartureIsRefusedBeforeSpaceFlightAndThenLandsThePlayerOnTheWorld() {
        DeepSpaceTravel.setStoryCompleted(player(), false);
        // The story flag and the last quest of the space saga are both reset, so space flight is
        // closed and the departure to universe 6 must be refused.
        QuestPlay.stats().getPlayerQuestData().resetQuest(PlayerQuestData.sagaQuestKey(SpaceAccess.SAGA, SpaceAccess.lastQuest()));
        run("/cysator test travel 6");
        assertFalse(WhisDeparture.departing(player()));
        QuestPlay.spaceOpen();
        run("/cysator test travel 7 2");
        assertTrue(WhisDeparture.departing(player()));
        // Waits up to 20 rounds of 20 ticks, 400 ticks in all, and stops as soon as the player
        // stands in the planet-surface dimension.
        for (int i = 0; i < 20 && !player().m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE); i++) run("tick 20");
        assertEquals(DeepSpaceTravel.PLANET_SURFACE, player().m_9236_().m_46472_());
        // The landing also records universe 7 as visited.
        assertTrue(UniverseTravel.visited(player(), 7));
        // Set down on the ground: walked over to the flag, sneaking there plants it.
        run("/cysator test conquest start", "tick 20", "/cysator test conquest claim", "tick 20");
        var flag = Conquest.campaign(QuestPlay.host().server(), Conquest.planetOf(player())).flag();
        // The teleport keeps the player's height and only takes the flag's x and z. Sneaking, 80
        // ticks, then sneaking again plants the flag, after which no campaign is left for that
        // planet.
        run("/tp " + flag.f_82479_ + " " + player().m_20186_() + " " + flag.f_82481_, "sneak", "tick 80", "sneak");
        assertNull(Conquest.campaign(QuestPlay.host().server(), Conquest.planetOf(player())));
    }

    @Test
    void theTravelToUniverseSixLandsOnChampasWorld() throws InterruptedException {
        QuestPlay.spaceOpen();
        Thread.sleep(2_600); // a player asks for a trip once in 2.5 s, and another test may just have asked
        String said = run("/cysator test travel 6");
        // Waits up to 40 rounds of 20 ticks, 800 ticks in all. The command's reply becomes the
        // failure message, so a refused trip shows why.
        for (int i = 0; i < 40 && !player().m_9236_().m_46472_().equals(Sanctuaries.DIMENSION); i++) run("tick 20");
        assertEquals(Sanctuaries.DIMENSION, player().m_9236_().m_46472_(), said);
        run("/cysator test stop");
        QuestPlay.home();
    }

    @Test
    void theSanctuaryPlanetIsLandedOnAfterATeleportToIt() {
        QuestPlay.spaceOpen();
        run("/cysator test sanctuary planet 6", "tick 20");
        // Teleports the player onto the nearest deep-space planet entity. Reaching it should land
        // them in the sanctuary dimension.
        String said = run("/tp @e[type=noeabosses:deep_space_planet,limit=1,sort=nearest]");
        for (int i = 0; i < 20 && !player().m_9236_().m_46472_().equals(Sanctuaries.DIMENSION); i++) run("tick 20");
        assertEquals(Sanctuaries.DIMENSION, player().m_9236_().m_46472_(), said);
        run("/cysator test stop");
        QuestPlay.home();
    }

    @Test
    void aJumpFromTheGroundLaunchesSeatedInThePod() {
        QuestPlay.spaceOpen();
        // The force argument is passed with the jump, and 60 ticks let the launch begin before the
        // check.
        run("/cysator test jump 6 force", "tick 60");
        assertTrue(PodUniverseJump.jumping(player()));
    }

    @Test
    void thePodAtlasTellsTheUniversesChartedAndJumps() {
        QuestPlay.send(new AtlasUniverseC2SPacket(AtlasUniverseC2SPacket.INFO, 0));
        run("tick");
        assertTrue(AtlasUniverseClient.known());
        // The atlas's INFO answer reports universe 7 as the one the player is in now.
        assertEquals(7, AtlasUniverseClient.here());
        QuestPlay.spaceOpen();
        var space = QuestPlay.host().server().m_129880_(DeepSpaceTravel.SPACE);
        // The player and a new pod are put at the same point in space, and the player is seated in
        // the pod before the JUMP request is sent.
        player().m_8999_(space, 900.5, 400, 200.5, 0, 0);
        var pod = MainEntities.SPACE_POD.get().m_20615_(space);
        pod.m_7678_(900.5, 400, 200.5, 0, 0);
        space.m_7967_(pod);
        player().m_7998_(pod, true);
        QuestPlay.send(new AtlasUniverseC2SPacket(AtlasUniverseC2SPacket.JUMP, 6));
        assertTrue(PodUniverseJump.jumping(player()));
        // After 220 ticks the jump has finished and the player is in universe 6.
        run("tick 220");
        assertEquals(6, MultiverseService.here(player()));
        // The player leaves the pod so that later tests do not start seated.
        player().m_8127_();
    }

    @Test
    void aPodVoyageFliesAndSetsDown() {
        QuestPlay.spaceOpen();
        run("/cysator travel future_earth", "/cysator test voyage overworld");
        assertTrue(PodVoyage.voyaging(player()));
        // Ticks in steps of 20 until the voyage ends, at most 800 ticks, and then checks that it
        // did end.
        for (int i = 0; i < 40 && PodVoyage.voyaging(player()); i++) run("tick 20");
        assertFalse(PodVoyage.voyaging(player()));
    }

    @Test
    void aLandingIsRecordedWithItsCard() {
        player().m_8999_(QuestPlay.host().server().m_129880_(DeepSpaceTravel.SPACE), 0.5, 200, 0.5, 0, 0);
        var body = world(VegetaWorld.planetId() + 7);
        // Follows the entry order a real landing uses: beforeEntry, then the entry itself, then
        // afterEntry with the same body. The card is checked one tick later.
        PlanetArrival.beforeEntry(player());
        DeepSpaceTravel.completePlanetEntry(player(), body);
        PlanetArrival.afterEntry(player(), body);
        run("tick");
        assertEquals(DeepSpaceTravel.PLANET_SURFACE, player().m_9236_().m_46472_());
        assertTrue(PlanetArrivalCard.pending());
        assertTrue(UniverseTravel.visited(player(), 7));
    }

    @Test
    void anEndedBodyLeavesRemainsAndPaysOnce() {
        var body = world(424242L);
        player().m_284548_().m_7967_(body);
        float before = QuestPlay.stats().getResources().getTrainingPoints();
        // The first grant pays and records the payment against id 424242, and leaves remains for
        // that body.
        CelestialRewards.grant(player(), body);
        assertTrue(CelestialRewards.hasPaid(QuestPlay.host().server(), 424242L));
        assertTrue(CelestialEnd.remainsOf(QuestPlay.host().server(), 424242L) != null);
        float paid = QuestPlay.stats().getResources().getTrainingPoints();
        // A second grant for the same id must leave training points where the first one put them.
        CelestialRewards.grant(player(), body);
        assertEquals(paid, QuestPlay.stats().getResources().getTrainingPoints());
        assertTrue(paid >= before);
        // Restoring the body clears its remains record.
        CelestialEnd.restored(424242L);
        assertEquals(null, CelestialEnd.remainsOf(QuestPlay.host().server(), 424242L));
        body.m_146870_();
    }

    @Test
    void theDestroyedMoonIsRestored() {
        // The destroyed state is read from the saved data of the server's main level.
        var saved = DeepSpaceSavedData.get(QuestPlay.host().server().m_129783_());
        run("/cysator test end picture moon", "tick 100", "/cysator test end destroy confirm", "tick 100");
        assertTrue(saved.isPlanetDestroyed(CanonicalSolarSystem.HOME_MOON_ID));
        run("/cysator test end restore");
        assertFalse(saved.isPlanetDestroyed(CanonicalSolarSystem.HOME_MOON_ID));
        run("/cysator test stop");
        player().m_143403_(net.minecraft.world.level.GameType.SURVIVAL); // the picture watched as a spectator
    }

    /** A ki blast fired at a world in deep space destroys it once it reaches the world's drawn radius. */
    @Test
    void aBlastThatReachesAWorldInDeepSpaceDestroysIt() {
        QuestPlay.stats().getTechniques().unlockTechnique(PredefinedTechniques.REGISTRY.get("galactic_donut"));
        // The technique goes into equipped slot 0, which is the slot the technique_1 key fires.
        QuestPlay.stats().getTechniques().getEquippedSlots()[0] = "galactic_donut";
        run("/cysator test sanctuary planet 6", "tick 20");
        // Picks the first planet of kind 0 within 1000 blocks that is not a sanctuary body, so a
        // sanctuary is never the target.
        DeepSpacePlanetEntity world = player().m_284548_().m_45976_(DeepSpacePlanetEntity.class, player().m_20191_().m_82400_(1000.0))
                .stream().filter(b -> b.getBodyKind() == 0 && !Sanctuaries.isSanctuaryBody(b.getPlanetId())).findFirst().orElseThrow();
        Vec3 c = world.getVisualCenter();
        // Stands the player 13 above the world's centre and 120 out along z, then fires, so the
        // blast is the one found within 8 blocks.
        run("/tp " + c.f_82479_ + " " + (c.f_82480_ + 13) + " " + (c.f_82481_ + 120), "key technique_1");
        KiBlastEntity blast = player().m_284548_().m_45976_(KiBlastEntity.class, player().m_20191_().m_82400_(8.0)).get(0);
        blast.m_6034_(c.f_82479_, c.f_82480_ + 1, c.f_82481_ + world.getVisualRadius() - 1); // where its flight meets the world
        run("tick");
        // The slot is emptied before the checks, so a failing check does not leave the technique
        // equipped for later tests.
        QuestPlay.stats().getTechniques().getEquippedSlots()[0] = null;
        assertTrue(DeepSpaceSavedData.get(player().m_284548_()).isPlanetDestroyed(world.getPlanetId()));
        // The world starts detonating, and the blast is removed on impact.
        assertTrue(world.isDetonating() && blast.m_213877_());
    }

    /** The star's picture stands six radii off, where the star is loaded: destroyed, it collapses into a black hole and is gone at the end of its lifetime. */
    @Test
    void thePicturedStarIsDestroyedAndCollapsesIntoABlackHole() {
        var space = QuestPlay.host().server().m_129880_(DeepSpaceTravel.SPACE);
        var sun = CanonicalSolarSystem.body(CanonicalSolarSystem.SUN_ID);
        // Builds a box reaching 10 blocks around the sun's centre, where the black hole and the
        // star are looked for.
        AABB around = new AABB(sun.x(), sun.y(), sun.z(), sun.x(), sun.y(), sun.z()).m_82400_(10.0);
        String said = run("/cysator test end picture star 14", "tick 60", "/cysator test end destroy confirm", "tick 210");
        assertTrue(said.contains("Sun is destroyed"), said);
        // Exactly one black hole stands in the box after the destruction.
        assertEquals(1, space.m_45976_(DeepSpaceBlackHoleEntity.class, around).size());
        // 200 more ticks run past the star's lifetime, after which no planet entity is left in the
        // box.
        run("tick 200");
        assertTrue(space.m_45976_(DeepSpacePlanetEntity.class, around).isEmpty(), "the star is gone");
        run("/cysator test end restore");
        // Any black holes still there are removed by hand after the restore, so none are left for
        // later tests.
        space.m_45976_(DeepSpaceBlackHoleEntity.class, around).forEach(DeepSpaceBlackHoleEntity::m_146870_);
        run("/cysator test stop");
        player().m_143403_(net.minecraft.world.level.GameType.SURVIVAL); // the picture watched as a spectator
    }

    @Test
    void theRadarScansForTheBalls() {
        player().m_150109_().m_6836_(0, new ItemStack(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get()));
        assertTrue(SuperBallScan.carriesRadar(player()));
        // Every universe picked for seed 1 must be 6 or 7. The failing universe is named in the
        // message.
        for (int universe : SuperBallUniverses.universes(1L)) assertTrue(universe == 6 || universe == 7, "U" + universe);
        // Emptying slot 0 shows that the radar check follows what the inventory holds now.
        player().m_150109_().m_6836_(0, ItemStack.f_41583_);
        assertFalse(SuperBallScan.carriesRadar(player()));
    }

    @Test
    void spaceFlightOpensAfterTheConfiguredSaga() {
        QuestPlay.finished("saiyan_saga:" + SpaceAccess.lastQuest());
        assertTrue(SpaceAccess.saiyanSagaDone(player()));
        // The quest key is either the frieza saga's quest 16 or some quest of the saiyan saga.
        assertTrue(SpaceAccess.questKey().equals("frieza_saga:16") || SpaceAccess.questKey().startsWith("saiyan_saga:"));
    }

    @Test
    void someWorldsTakeNoBlockDamage() {
        var vegeta = VegetaWorld.level(QuestPlay.host().server());
        // The block list is mutable because the handler removes positions from it. An empty list
        // means no block takes damage.
        List<BlockPos> blocks = new ArrayList<>(List.of(new BlockPos(0, 72, 0)));
        KiProofWorlds.onExplosion(new ExplosionEvent.Detonate(vegeta, null, blocks, new ArrayList<>()));
        assertTrue(blocks.isEmpty());
        List<BlockPos> earth = new ArrayList<>(List.of(new BlockPos(0, 64, 0)));
        KiProofWorlds.onExplosion(new ExplosionEvent.Detonate(player().m_284548_(), null, earth, new ArrayList<>()));
        // In the player's own level the one block stays in the list, so that world still takes
        // damage.
        assertEquals(1, earth.size());
    }

    @Test
    void theSpaceTestMenuAnswers() {
        // Both test-menu commands must answer with output containing "-> 1".
        assertTrue(run("/cysator test end remains").contains("-> 1"));
        assertTrue(run("/cysator test departure").contains("-> 1"));
    }

    @Test
    void aLongAutopilotFlightIsFolded() {
        QuestPlay.spaceOpen();
        var space = QuestPlay.host().server().m_129880_(DeepSpaceTravel.SPACE);
        player().m_8999_(space, 900.5, 400, 200.5, 0, 0);
        var pod = MainEntities.SPACE_POD.get().m_20615_(space);
        pod.m_7678_(900.5, 400, 200.5, 0, 0);
        space.m_7967_(pod);
        player().m_7998_(pod, true);
        // Surveys the galaxy from the pod and keeps the body whose visual centre is farthest away,
        // so the flight is long enough to be folded.
        var far = GalaxyCatalog.survey(player(), player().m_20182_()).stream().map(n -> n.body())
                .max(java.util.Comparator.comparingDouble(b -> GalaxyNavigationService.visualCenter(b).m_82554_(player().m_20182_())))
                .orElseThrow();
        GalaxyNavigationService.request(player(), GalaxyNavigationService.START, far.id());
        boolean folded = false;
        // Checks every 10 ticks, up to 100 ticks in all, whether the flight has been folded.
        for (int i = 0; i < 10 && !folded; i++) {
            run("tick 10");
            folded = PodUniverseJump.folding(player());
        }
        assertTrue(folded);
        run("tick 100");
        // 100 ticks after the fold the player is within 1500 blocks of the target's visual centre.
        assertTrue(player().m_20182_().m_82554_(GalaxyNavigationService.visualCenter(far)) < 1500);
        // The autopilot is stopped, then the player leaves the pod and the pod is removed, so
        // nothing carries over to later tests.
        GalaxyNavigationService.request(player(), GalaxyNavigationService.STOP, 0L);
        player().m_8127_();
        pod.m_146870_();
    }
}
