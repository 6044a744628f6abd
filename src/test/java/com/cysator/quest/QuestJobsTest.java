/*
 * The quest side: the jar's sagas, quests and sidequests are in the world's DragonMineZ folders
 * (their Beerus planet pointing at the active one), the NPC placements are merged, NPCs stand
 * near their anchors and doubles are swept, a ferryman takes a player where he offers and
 * nobody else does, the op travel command and the fixed NPCs of the far worlds, quest TP is
 * tripled, classic saga foes grow with the owner's sagas, and Buu's lessons come after his saga.
 */
package com.cysator.quest;

import static com.cysator.quest.QuestPlay.host;
import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.divine.SparkingNetwork;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.AcceptQuestC2S;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

/**
 * Every test uses the one shared host and player from QuestPlay. State a test changes (position,
 * quest data, world files, spawned entities) carries into the tests after it unless it is put
 * back. For this reason several tests end by calling home, discarding what they spawned, resetting
 * a quest or deleting a file.
 */
class QuestJobsTest {

    /**
     * Gives the dragonminez folder inside the world directory that the server resolves for
     * LevelResource.f_78182_. Calling it starts the shared host if it is not running yet, because
     * host() starts it on first use.
     */
    private static Path dmz() {
        return host().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez");
    }

    /**
     * Spawns a quest NPC with the given id two blocks along x from the player, in the player's
     * level. It returns the NPC so the caller can discard it.
     */
    private static QuestNPCEntity npc(String npcId) {
        QuestNPCEntity npc = MainEntities.QUEST_NPC.get().m_20615_(player().m_284548_());
        npc.setNpcId(npcId);
        npc.m_7678_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_(), 0, 0);
        player().m_284548_().m_7967_(npc);
        return npc;
    }

    @Test
    void theJarsQuestsAreInstalled() throws Exception {
        // host() is called only to make sure the server has started, so the start-time install has
        // run before any file is read.
        host();
        assertTrue(Files.isRegularFile(dmz().resolve("sagas/beerus_saga.json")));
        assertTrue(Files.isRegularFile(dmz().resolve("sidequests/combat/nappa_alone.json")));
        String quest = Files.readString(dmz().resolve("quests/saga_beerus/01_the_god_of_destruction.json"));
        // The quest file is read whole, and the same text is passed as the failure message so a
        // mismatch shows what was written.
        assertTrue(quest.contains("dmzsuper:beerus_planet"), quest);
    }

    @Test
    void theNpcPlacementsAreMerged() throws Exception {
        host();
        String placements = Files.readString(dmz().resolve("npcs/placements.json"));
        assertTrue(placements.contains("cysator_whis_beerus"));
        // Neither cysator_pod_mechanic nor cysator_arena_announcer may appear in the merged file.
        // The pod mechanic id still reaches an NPC through its persistent data in the sweep test
        // below.
        assertFalse(placements.contains("cysator_pod_mechanic") || placements.contains("cysator_arena_announcer"));
    }

    @Test
    void anNpcComesBesideItsAnchorAndDoublesAreSwept() {
        QuestPlay.home();
        Entity pod = MainEntities.SPACE_POD.get().m_20615_(player().m_284548_());
        pod.m_7678_(100, 64, 100, 0, 0);
        player().m_284548_().m_7967_(pod);
        // 110 ticks pass before exactly one bulma must be found in the pod's box grown by 8.
        run("tick 110");
        long mechanics = player().m_284548_().m_6443_(QuestNPCEntity.class, pod.m_20191_().m_82400_(8),
                n -> "bulma".equals(n.getNpcId())).size();
        assertEquals(1, mechanics);
        // A second bulma tagged with the same placement id stands in for a duplicate. After the
        // sweep, only one living bulma may remain within 200 of the pod.
        QuestNPCEntity twin = npc("bulma");
        twin.getPersistentData().m_128359_("dmz_npc_placement_id", "cysator_pod_mechanic");
        NpcDuplicates.sweep(player().m_284548_());
        assertEquals(1, player().m_284548_().m_6443_(QuestNPCEntity.class, pod.m_20191_().m_82400_(200),
                n -> n.m_6084_() && "bulma".equals(n.getNpcId())).size());
        pod.m_146870_();
    }

    @Test
    void aFerrymanTakesAPlayerOnlyWhereHeOffers() {
        QuestPlay.home();
        // With no ferryman nearby, the travel request must leave the player in f_46428_. Once Whis
        // stands beside him, the same request moves him to TimeMachine.FUTURE after one tick.
        SparkingNetwork.travel("zukunft");
        run("tick");
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        QuestNPCEntity whis = npc("whis");
        SparkingNetwork.travel("zukunft");
        run("tick");
        assertEquals(TimeMachine.FUTURE, player().m_9236_().m_46472_());
        whis.m_146870_();
        // The player is sent home last, because the second travel left him in the future
        // dimension.
        QuestPlay.home();
    }

    /** The mod's own sagas load from its quest files: finishing the wager (quest u7vsu6_saga 1) puts the arena on Whis's travel list. */
    @Test
    void finishingTheWagerPutsTheArenaOnWhisTravel() {
        QuestPlay.home();
        // The wager quest is reset first so the Travel list can be seen without the arena. A
        // completion left in the shared player data would otherwise make the first assert fail.
        QuestPlay.stats().getPlayerQuestData().resetQuest("u7vsu6_saga:1");
        run("npc whis");
        try {
            // run joins the outputs of both lines, so the check covers the dialog that interact
            // opens and the Travel page clicked after it.
            assertFalse(run("interact whis", "click Travel").contains("U7vsU6 Arena"));
            run("esc");
            // esc closes the dialog before the quest command finishes u7vsu6_saga 1. The Travel
            // list is then opened again to find the arena.
            assertTrue(run("quest u7vsu6_saga 1").contains("(completed u7vsu6_saga:1)"));
            String travel = run("interact whis", "click Travel");
            assertTrue(travel.contains("U7vsU6 Arena"), travel);
        } finally {
            run("esc");
            // Whatever the asserts did, the Whis masters within 8 of the player are discarded so
            // that later tests do not meet this one.
            player().m_284548_().m_6443_(MastersEntity.class, player().m_20191_().m_82400_(8),
                    n -> n.m_6095_() == MainEntities.MASTER_WHIS.get()).forEach(Entity::m_146870_);
        }
    }

    /** Future Zeno (zeno_future, beside Zeno) keeps his travel button: a ferryman's id is matched by its part. */
    @Test
    void futureZenoKeepsHisTravelButton() {
        // Only non-emptiness is checked, not which destinations are offered.
        assertFalse(TravelDestinations.targetsFor("zeno_future", player()).isEmpty());
    }

    @Test
    void theOpCommandMovesPlayersAndTheFarWorldsKeepTheirPeople() {
        // After the move, 20 ticks pass before a trunks NPC must be found within 200 of the player
        // in future_earth.
        assertTrue(run("/cysator travel future_earth").contains("Moved 1 player(s) to future_earth."));
        run("tick 20");
        assertFalse(player().m_284548_().m_6443_(QuestNPCEntity.class, player().m_20191_().m_82400_(200),
                n -> "trunks".equals(n.getNpcId())).isEmpty());
        QuestPlay.home();
    }

    @Test
    void questTpIsTripledButPartySharesAreNot() {
        // A gain of 100 posted with the flag false must come out as 300. The same 100 posted with
        // the flag true stays 100.
        var own = new DMZEvent.TPGainEvent(player(), 100, false);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(own);
        assertEquals(300, own.getTpGain());
        var shared = new DMZEvent.TPGainEvent(player(), 100, true);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(shared);
        assertEquals(100, shared.getTpGain());
    }

    @Test
    void aSagaQuestPaysThreeTimesItsTp() {
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        int before = QuestPlay.stats().getResources().getTrainingPoints();
        run("quest gt_saga 1");
        // The difference is compared rather than the total, so points left from earlier tests on
        // the shared player do not change the result.
        assertEquals(before + 30, QuestPlay.stats().getResources().getTrainingPoints());
    }

    /** The foe that accepting Dragon Ball Saga: Part 2 brings is scaled on its first tick to the owner's last saga. */
    @Test
    void classicFoesGrowWithTheOwnersSagas() {
        // All seven Beerus quests and the first Dragon Ball quest are finished, so the owner's
        // sagas reach past Beerus when the foe is scaled.
        QuestPlay.finished("beerus_saga:1", "beerus_saga:2", "beerus_saga:3", "beerus_saga:4", "beerus_saga:5", "beerus_saga:6",
                "beerus_saga:7", "dball_saga:1");
        // The accept packet takes the client-to-server path. Two ticks then let the foe spawn and
        // run its first tick.
        NetworkHandler.sendToServer(new AcceptQuestC2S("dball_saga:2"));
        run("tick 2");
        // The foe is found by its dmz_quest_key tag within 8 of the player. If nothing was
        // spawned, get(0) throws and the test errors.
        LivingEntity foe = player().m_284548_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(8),
                e -> "dball_saga:2".equals(e.getPersistentData().m_128461_("dmz_quest_key"))).get(0);
        try {
            // 100 × 1,425,700 / 830,000 ≈ 171.771. Both the stored dmz_quest_hp and the value of
            // m_21233_ must equal it, within 1e-6 and 1e-3.
            double scaled = 100.0 * 1_425_700.0 / 830_000.0;
            assertEquals(scaled, foe.getPersistentData().m_128459_("dmz_quest_hp"), 1e-6);
            assertEquals(scaled, foe.m_21233_(), 1e-3);
        } finally {
            // The foe is discarded and dball_saga:2 reset even when an assert fails, so the quest
            // can be accepted again.
            foe.m_146870_();
            QuestPlay.stats().getPlayerQuestData().resetQuest("dball_saga:2");
        }
    }

    @Test
    void buusLessonsComeAfterHisSaga() {
        QuestPlay.finished("buu_saga:21");
        // f_19797_ is set to 40 before a single END phase player tick is handed to BuuLessonGrant.
        // With buu_saga:21 done, that tick must set NoeaMajinMimicAdvanced inside the
        // PlayerPersisted compound.
        player().f_19797_ = 40;
        BuuLessonGrant.onTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player()));
        assertTrue(player().getPersistentData().m_128469_("PlayerPersisted").m_128471_("NoeaMajinMimicAdvanced"));
    }

    @Test
    void progressFollowsAQuestWhoseNumberMoved() {
        // Two maps are recorded for p5_saga: first 13 stays at 13, then 13 moves to 14. The login
        // migrator must move a finished 13 to 14 and leave 13 not completed.
        QuestProgressMap.record(host().server(), java.util.Map.of("p5_saga", java.util.Map.of(13, 13)));
        QuestProgressMap.record(host().server(), java.util.Map.of("p5_saga", java.util.Map.of(13, 14)));
        QuestPlay.finished("p5_saga:13");
        QuestProgressMigrator.onLogin(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player()));
        var quests = QuestPlay.stats().getPlayerQuestData();
        assertTrue(quests.isQuestCompleted("p5_saga:14"));
        assertFalse(quests.isQuestCompleted("p5_saga:13"));
    }

    @Test
    void anNpcWaitingForItsStructureStandsInItOnceBuilt() {
        run("/cysator travel arena");
        // Up to 20 rounds of 20 ticks (400 ticks at most) are given for the announcer to appear.
        // The loop stops early as soon as one is counted.
        for (int i = 0; i < 20 && announcers() == 0; i++) run("tick 20");
        assertEquals(1, announcers());
        QuestPlay.home();
    }

    /**
     * Counts living tournament_announcer NPCs within 300 of the player. Only those that also carry
     * the cysator.tournament_announcer tag are counted, so an untagged NPC with the same id does
     * not pass.
     */
    private static int announcers() {
        return player().m_284548_().m_6443_(QuestNPCEntity.class, player().m_20191_().m_82400_(300),
                n -> n.m_6084_() && "tournament_announcer".equals(n.getNpcId())
                        && n.m_19880_().contains("cysator.tournament_announcer")).size();
    }

    @Test
    void aRestartKeepsAnEditedFileAndBringsBackADeletedOne() throws Exception {
        Path edited = dmz().resolve("sidequests/combat/nappa_alone.json");
        Path deleted = dmz().resolve("sidequests/story/a_mothers_worry.json");
        // One installed file is overwritten and another deleted. Running the start handler again
        // must keep the edit and write the deleted file back.
        Files.writeString(edited, "{\"id\":\"nappa_alone\",\"title\":\"Edited\"}");
        Files.delete(deleted);
        QuestInstaller.onServerAboutToStart(new net.minecraftforge.event.server.ServerAboutToStartEvent(host().server()));
        assertTrue(Files.readString(edited).contains("Edited"));
        assertTrue(Files.isRegularFile(deleted));
    }

    /** Two prerequisites on quests of one saga keep their own quests when a start checks the sidequest anchors. */
    @Test
    void twoAnchorsOnOneSagaKeepTheirOwnQuests() throws Exception {
        Path side = dmz().resolve("sidequests/custom/two_beerus_anchors.json");
        Files.createDirectories(side.getParent());
        // Both conditions name beerus_saga, with quest ids 2 and 5. After the start handler has
        // checked the anchors, whitespace is stripped from the file so formatting does not affect
        // the check.
        Files.writeString(side, "{\"id\":\"two_beerus_anchors\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"beerus_saga\",\"questId\":2},"
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"beerus_saga\",\"questId\":5}]}}");
        try {
            QuestInstaller.onServerAboutToStart(new net.minecraftforge.event.server.ServerAboutToStartEvent(host().server()));
            String read = Files.readString(side).replaceAll("\\s", "");
            assertTrue(read.contains("\"questId\":2") && read.contains("\"questId\":5"), read);
        } finally {
            // The custom file is removed even when the assert fails, so later starts do not see
            // it.
            Files.delete(side);
        }
    }
}
