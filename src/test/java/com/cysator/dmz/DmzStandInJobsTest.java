/*
 * Jobs that rest on the DragonMineZ stand-in, typed as a user types them: Whis's dialogue buttons and his
 * travel, DragonMineZ's own sagas, the quest tracker card, a pod boarded and its voyages, Planet Vegeta's and Beerus'
 * pod destinations, the Instant Transmission screen, the skills that dev_skills raises, the utility menu's stack forms, the ki charge key, and saga quests moved on by a kill and a talk, their foes tagged. A world of its own, since
 * finishing DragonMineZ's sagas opens gates.
 */
package com.cysator.dmz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.moro.ForcedSpiritFission;
import com.cysator.divine.DivinePlay;
import com.cysator.party.PartySettings;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.mojang.authlib.GameProfile;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.extras.ActionMode;

import host.StandInHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.TimeChamber;
import com.cysator.net.GodChamberActionC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Every test runs on the one host from StandInHost.shared, and home() puts the player back in the
 * overworld at 0.5, 64, 0.5 after each test. Because the next test sees the same player, most
 * tests also undo their own quest, skill, setting and entity changes in finally blocks.
 */
class DmzStandInJobsTest {

    /**
     * "Dev" is the player name that the /give commands below target.
     */
    private final StandInHost host = StandInHost.shared("Dev", Path.of("target", "standin"));

    @AfterEach
    void home() {
        // Closes the screen, runs m_8127_ on the player, moves him to the overworld and ticks once
        // so the move is applied before the next test begins.
        host.minecraft().m_91152_(null);
        ServerPlayer player = host.player();
        player.m_8127_();
        player.m_8999_(host.server().m_129783_(), 0.5, 64, 0.5, 0f, 0f);
        host.run("tick");
    }

    private String dimension() {
        // Gives the dimension as namespace:path text, such as "dragonminez:namek", which is the
        // form the assertions compare against.
        return host.player().m_9236_().m_46472_().m_135782_().toString();
    }

    /** Some screens drop a request that comes sooner than 150 ms after the last. */
    private String slowly(String line) {
        try {
            // 300 ms is twice the 150 ms gap, so a request made right after the previous one is
            // still taken. An interrupt ends the wait early, and the interrupt flag is set again
            // before the line runs.
            Thread.sleep(300);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        return host.run(line);
    }

    @Test
    void theClientGetsThePlayersStatsAtLogin() {
        // Training points are set to 3,000,000 on the server player, the login event is posted,
        // and pending network messages are delivered, so the client player's copy must show the
        // same number.
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getResources().setTrainingPoints(3_000_000);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(host.player()));
        net.minecraftforge.network.NetworkRegistry.deliverPending();
        assertEquals(3_000_000, StatsProvider.get(StatsCapability.INSTANCE, host.minecraft().f_91074_).orElse(null).getResources().getTrainingPoints());
    }

    @Test
    void whisOffersHisServicesAndHisTravelTakesThePlayerOn() {
        host.run("npc whis");
        String shown = slowly("interact whis");
        // The dialogue must list all four service buttons. Clicking Travel, Other World and Go in
        // that order, each after the pause, must end in dragonminez:otherworld.
        assertTrue(shown.contains("Travel, God Chamber, Angel Potara, Angel Path]"), shown);
        slowly("click Travel");
        slowly("click Other World");
        slowly("click Go");
        assertEquals("dragonminez:otherworld", dimension());
    }

    @Test
    void theBuuSagasLastQuestIsFinished() {
        String shown = host.run("quest buu_saga 35");
        // The output must report buu_saga:35 as completed.
        assertTrue(shown.contains("(completed buu_saga:35)"), shown);
    }

    @Test
    void theQuestTrackerCardDrawsTheNextSaiyanQuest() {
        String shown = host.run("quest saiyan_saga 1");
        // After quest 1 of the Saiyan saga, the card must show quest 2 of 10.
        assertTrue(shown.contains("[hud] [Saiyan Saga, 2/10"), shown);
    }

    @Test
    void aPodVoyageToNamekLandsThere() {
        String shown = host.run("/cysator test voyage namek");
        assertTrue(shown.contains("Voyage to namek launched."), shown);
        // Pod flights in this class are each given 400 ticks before the dimension is checked.
        host.run("tick 400");
        assertEquals("dragonminez:namek", dimension());
    }

    @Test
    void thePodMenuTakesThePlayerToPlanetVegeta() {
        // The menu's request is sent as the client would send it, with destination id
        // "cysator_vegeta", and one tick lets the server handle it.
        NetworkHandler.sendToServer(new TravelToPlanetC2S("cysator_vegeta"));
        host.run("tick");
        assertEquals("cysator:planet_vegeta", dimension());
    }

    @Test
    void aSummonedPodIsBoardedAndAPlanetClickedOnItsScreenIsFlownTo() {
        // Saiyan saga quest 10 is finished first. After interacting, the player must be riding the
        // pod, and its list must run from Earth and Namek to Planet Vegeta.
        host.run("quest saiyan_saga 10");
        host.run("/summon dragonminez:space_pod");
        String shown = slowly("interact dragonminez:space_pod");
        assertTrue(host.player().m_20202_() instanceof SpacePodEntity, shown);
        assertTrue(shown.contains("[screen draws] [Earth, Namek, ") && shown.contains("Planet Vegeta]"), shown);
        slowly("click Namek");
        host.run("tick 400");
        assertEquals("dragonminez:namek", dimension());
    }

    @Test
    void withOurBeerusPlanetOnItsPodDestinationOpensWithTheSagaAndLandsThere() {
        DivinePlay.config("compatibility.noea.beerusPlanet", true);
        // The registry is reloaded after the config change so the destination list follows the
        // config. The finally block turns the config off and reloads again, so later tests see the
        // usual list.
        SpacePodDestinationRegistry.load();
        try {
            host.run("/summon dragonminez:space_pod");
            String shown = slowly("interact dragonminez:space_pod");
            // Before quest 5 of beerus_saga, Beerus' Planet must be missing from the list; after
            // it, the planet must head the list.
            assertTrue(shown.contains("[screen draws] [Earth, Namek") && !shown.contains("Beerus' Planet"), shown);
            host.run("esc");
            host.run("quest beerus_saga 5");
            shown = slowly("interact dragonminez:space_pod");
            assertTrue(shown.contains("[screen draws] [Beerus' Planet, Earth, Namek"), shown);
            slowly("click Beerus' Planet");
            host.run("tick 400");
            assertEquals("cysator:beerus_planet", dimension());
            // After landing, the player must still be riding a pod.
            assertTrue(host.player().m_20202_() instanceof SpacePodEntity, "landed in a pod");
        } finally {
            DivinePlay.config("compatibility.noea.beerusPlanet", false);
            SpacePodDestinationRegistry.load();
        }
    }

    @Test
    void theTransmissionScreenListsItsTargetsAndTakesThePlayerToTheChosenOne() {
        String shown = host.run("/cysator test menu transmission");
        // The screen must list these four targets in this order before any party member or master
        // is added.
        assertTrue(shown.contains("[screen draws] [The Lookout, Kame House, Dev, Capsule Corp]"), shown);
        host.run("esc");
        // A second player "Friend", with a UUID made from "OfflinePlayer:Friend", is placed on the
        // server, moved to Namek at 40.5, 64, 0.5 and joined to the player's party.
        ServerPlayer friend = new ServerPlayer(host.server(), host.server().m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Friend".getBytes()), "Friend"));
        host.server().m_6846_().placeNewPlayer(friend);
        try {
            friend.m_8999_(host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek"))), 40.5, 64, 0.5, 0f, 0f);
            PartyManager.joinParty(host.player(), friend);
            // dev_skills is given and used before the key is pressed, and Roshi is placed so that
            // he is a target too.
            host.run("/give Dev cysator:dev_skills");
            host.run("use");
            host.run("npc roshi");
            shown = host.run("key instant_transmission") + host.run("tick");
            // Both Friend and Roshi must be offered. Choosing Friend must land the player on Namek
            // within 3 blocks of him.
            assertTrue(shown.contains("Friend") && shown.contains("Roshi"), shown);
            shown = slowly("click Friend") + host.run("tick");
            assertEquals("dragonminez:namek", dimension(), shown);
            assertTrue(host.player().m_20270_(friend) < 3.0F, "beside the friend, at " + host.player().m_20182_());
            // With the party action mode set to everyone and energy refilled, a jump to Roshi must
            // bring the friend along to within 5 blocks.
            PartySettings.handle(host.player(), PartySettings.ACTION_MODE, PartySettings.MODE_EVERYONE);
            var stats = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
            stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
            shown = host.run("key instant_transmission") + host.run("tick") + slowly("click Roshi") + host.run("tick");
            assertEquals("minecraft:overworld", dimension(), shown);
            assertTrue(friend.m_9236_() == host.player().m_9236_() && friend.m_20270_(host.player()) < 5.0F, "the friend came along, at " + friend.m_20182_() + shown);
            var roshi = host.player().m_9236_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(3), e -> e.getNpcId().equals("roshi"));
            assertEquals(1, roshi.size(), "beside Roshi: " + shown);
            // Exactly one Roshi must be within 3 blocks, and the player must stand beside him, not
            // on his block.
            assertTrue(!roshi.get(0).m_20183_().equals(host.player().m_20183_()), "beside Roshi, not on his block: " + host.player().m_20182_());
        } finally {
            // Cleanup turns the mode off, takes both players out of the party, removes the friend
            // and removes any masters within 8 blocks.
            PartySettings.handle(host.player(), PartySettings.ACTION_MODE, PartySettings.MODE_OFF);
            PartyManager.leaveParty(friend);
            PartyManager.leaveParty(host.player());
            host.server().m_6846_().remove(friend);
            friend.m_146870_();
            host.server().m_129783_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(8), e -> true).forEach(Entity::m_146870_);
        }
    }

    @Test
    void devSkillsRaisesTheFissionSkill() {
        host.run("/give Dev cysator:dev_skills");
        host.run("use");
        int level = StatsProvider.get(StatsCapability.INSTANCE, host.player())
                .map(stats -> stats.getSkills().getSkillLevel(ForcedSpiritFission.SKILL)).orElse(0);
        assertEquals(1, level);
    }

    @Test
    void theUtilityMenusStackTilePutsKaiokenOnTheActionKey() {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        host.run("/give Dev cysator:dev_skills");
        host.run("use");
        host.run("key utility_menu");
        // After choosing Stack forms, the action key is pressed with 30 and a tick is run; the
        // active stack form group must then be "kaioken".
        String shown = slowly("click Stack forms") + host.run("esc") + host.run("key action_key 30") + host.run("tick");
        try {
            assertEquals("kaioken", stats.getCharacter().getActiveStackFormGroup(), shown);
        } finally {
            // Clears the stack form, puts the selected action back to FORM and syncs the stats to
            // the client, so later tests start from the usual state.
            stats.getCharacter().clearActiveStackForm();
            stats.getStatus().setSelectedAction(ActionMode.FORM);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(host.player()), host.player());
        }
    }

    @Test
    void aSummonedPopoTakesThePlayerIntoTheTimeChamber() {
        host.run("/summon dragonminez:master_popo");
        String shown = slowly("interact master_popo");
        // Popo's dialogue must offer a Time Chamber button, and clicking it must move the player
        // into dragonminez:time_chamber.
        assertTrue(shown.contains("buttons [Time Chamber]"), shown);
        slowly("click Time Chamber");
        assertEquals("dragonminez:time_chamber", dimension());
        // Masters within 64 blocks are removed; there is no finally block here, so a failed
        // assertion leaves Popo in place.
        host.server().m_129783_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(64), e -> true).forEach(Entity::m_146870_);
    }

    @Test
    void theQuestTrackerCardPointsToTheMasterBesideThePlayer() {
        try {
            String shown = host.run("npc roshi") + host.run("tick");
            // Roshi, placed beside the player, must appear on the card as "Talk to Master Roshi,
            // 2m".
            assertTrue(shown.contains("Talk to Master Roshi, 2m"), shown);
        } finally {
            host.server().m_129783_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(8), e -> true).forEach(Entity::m_146870_);
        }
    }

    /** The foe of GT Saga: Part 1 comes with its accepting at Roshi, beside the player, with the objective's health and the
     *  quest's tags, and gets the boss bar. */
    @Test
    void roshiGivesTheGtSagasFirstQuestWhoseTaggedFoeGetsTheBossBar() {
        var quests = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        // broly_saga:1 is marked done before GT Saga: Part 1 is accepted; the finally block resets
        // it together with gt_saga:1 and the tracked quest.
        quests.completeQuest("broly_saga:1");
        try {
            host.run("npc roshi");
            slowly("interact roshi");
            String accepted = slowly("click GT Saga: Part 1") + host.run("tick");
            // The accept output must show the foe's name, its boss label and 100 / 100 health.
            assertTrue(accepted.contains("SHADOW DUMMY, GT Saga (boss), 100 / 100"), accepted);
            LivingEntity foe = questFoe("gt_saga:1");
            assertEquals(100.0F, foe.m_21233_());
            assertTrue(foe.m_20270_(host.player()) < 6, "beside the player: " + foe.m_20182_());
            var tags = foe.getPersistentData();
            // The foe must carry the saga id, an owner equal to the player's own id, hp 100, melee
            // 1 and a ki entry.
            assertEquals("gt_saga", tags.m_128461_("dmz_saga_id"));
            assertEquals(host.player().m_20149_(), tags.m_128461_("dmz_quest_owner"));
            assertEquals(100.0, tags.m_128459_("dmz_quest_hp"));
            assertEquals(1.0, tags.m_128459_("dmz_quest_melee"));
            assertTrue(tags.m_128441_("dmz_quest_ki"));
        } finally {
            quests.resetQuest("broly_saga:1");
            quests.resetQuest("gt_saga:1");
            quests.setTrackedQuestId("");
            // Every mob within 8 blocks is removed, including the quest foe if it is still alive.
            host.server().m_129783_().m_6443_(Mob.class, host.player().m_20191_().m_82400_(8), e -> true).forEach(Entity::m_146870_);
        }
    }

    /** Play moves saga quests on: the player's kill of GT Saga: Part 1's own foe (not another owner's) finishes it and pays
     *  its TP; Saiyan Saga 1 accepted at Roshi is met by talking to him again. */
    @Test
    void aKillAndATalkFinishTheirSagaQuests() {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        var quests = stats.getPlayerQuestData();
        quests.completeQuest("broly_saga:1");
        // saiyan_saga:1 is reset so it can be accepted again later in the same test.
        quests.resetQuest("saiyan_saga:1");
        try {
            host.run("npc roshi");
            slowly("interact roshi");
            slowly("click GT Saga: Part 1");
            LivingEntity foe = questFoe("gt_saga:1");
            // A second mob of the foe's type is given a random owner and killed with
            // Float.MAX_VALUE damage. The quest's first objective must stay at 0, so only the
            // owner's own foe counts.
            Mob stranger = (Mob) foe.m_6095_().m_20615_(host.player().m_9236_());
            stranger.getPersistentData().m_128359_("dmz_quest_owner", UUID.randomUUID().toString());
            stranger.m_6469_(host.player().m_269291_().m_269075_(host.player()), Float.MAX_VALUE);
            assertEquals(0, quests.getObjectiveProgress("gt_saga:1", 0));
            // Training points are read before the real foe dies, so the payout shows up as a rise.
            int tp = stats.getResources().getTrainingPoints();
            foe.m_6469_(host.player().m_269291_().m_269075_(host.player()), Float.MAX_VALUE);
            assertTrue(quests.isQuestCompleted("gt_saga:1"));
            assertTrue(stats.getResources().getTrainingPoints() > tp);
            host.run("esc");
            slowly("interact roshi");
            assertTrue(slowly("click Saiyan Saga 1").contains("STORY QUEST, Saiyan Saga 1"));
            // Talking to Roshi again must complete Saiyan Saga 1 and offer Saiyan Saga 2.
            String talked = slowly("interact roshi");
            assertTrue(quests.isQuestCompleted("saiyan_saga:1"));
            assertTrue(talked.contains("Accept: Saiyan Saga 2"), talked);
        } finally {
            host.run("esc");
            // All three quests are reset, tracking is cleared and stats are synced, so the
            // client's quest view matches again.
            for (String quest : List.of("broly_saga:1", "gt_saga:1", "saiyan_saga:1")) quests.resetQuest(quest);
            quests.setTrackedQuestId("");
            NetworkHandler.sendToPlayer(new StatsSyncS2C(host.player()), host.player());
            host.server().m_129783_().m_6443_(Mob.class, host.player().m_20191_().m_82400_(8), e -> true).forEach(Entity::m_146870_);
        }
    }

    private LivingEntity questFoe(String questKey) {
        // Finds the entities in the player's box grown by 8 whose dmz_quest_key equals questKey;
        // get(0) throws when none is found, which fails the test.
        return host.player().m_9236_().m_6443_(LivingEntity.class, host.player().m_20191_().m_82400_(8),
                e -> questKey.equals(e.getPersistentData().m_128461_("dmz_quest_key"))).get(0);
    }

    @Test
    void aSummonedMasterTienOffersHisSpar() {
        host.run("/summon cysator:master_tien");
        String shown = slowly("interact master_tien");
        // Masters are removed before the assertion, so a failure does not leave Tien behind.
        host.server().m_129783_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(8), e -> true).forEach(Entity::m_146870_);
        assertTrue(shown.contains("Spar"), shown);
    }

    @Test
    void theKiChargeKeyRaisesTheReleaseAndFillsTheKiSoAMatchedSparWithTienIsWon() {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        // The character-created flag is set for this test only and cleared again in finally.
        stats.getStatus().setHasCreatedCharacter(true);
        try {
            // Holding the charge key for 20 ticks must bring the power release to 100 and the
            // energy to its maximum.
            host.run("key ki_charge 20");
            host.run("tick");
            assertEquals(100, stats.getResources().getPowerRelease());
            assertEquals(stats.getMaxEnergy(), stats.getResources().getCurrentEnergy());
            host.player().m_21153_(host.player().m_21233_());
            host.run("/summon cysator:master_tien");
            // Each setup step goes through the pause. The spar then runs 100 ticks, and the test
            // attacks and ticks for up to 100 rounds until the output reports a win or a defeat.
            for (String line : List.of("interact master_tien", "click Spar", "click Tien", "click EVEN", "click FIGHT")) slowly(line);
            String shown = host.run("tick 100");
            for (int i = 0; i < 100 && !shown.contains("You won the spar") && !shown.contains("defeated"); i++)
                shown = host.run("attack saga_cl_tien") + host.run("tick");
            assertTrue(shown.contains("You won the spar"), shown);
        } finally {
            // Cleanup runs 100 ticks before it sets the release back to 50 and removes masters
            // within 64 blocks.
            host.run("tick 100");
            stats.getStatus().setHasCreatedCharacter(false);
            stats.getResources().setPowerRelease(50);
            host.server().m_129783_().m_6443_(MastersEntity.class, host.player().m_20191_().m_82400_(64), e -> true).forEach(Entity::m_146870_);
        }
    }

    @Test
    void aTimeChamberWaveOfCellJuniorsHasAllItsFoes() {
        host.player().m_8999_(host.server().m_129880_(TimeChamber.DIMENSION), 0.5, 80, 0.5, 0f, 0f);
        host.run("/summon dragonminez:master_popo");
        // Action 2 asks for 3 foes, using saga_cell_jr's position in ENEMIES. After 40 ticks,
        // exactly 3 such mobs must be within 48 blocks.
        UltraNetwork.toServer(new GodChamberActionC2SPacket(2, false, 3, 1, GodChamberWaves.ENEMIES.indexOf("saga_cell_jr"), 100));
        host.run("tick 40");
        try {
            assertEquals(3, host.player().m_9236_().m_6443_(Mob.class, host.player().m_20191_().m_82400_(48),
                    e -> "saga_cell_jr".equals(EntityType.m_20613_(e.m_6095_()).m_135815_())).size());
        } finally {
            // Stops the waves whether or not the count matched.
            GodChamberWaves.stop(host.player(), false);
        }
    }

    @Test
    void aPodVoyageFromNamekLandsOnEarth() {
        // The player starts on Namek at 0.5, 80, 0.5, and a tick is run before launching so the
        // move is applied first.
        host.player().m_8999_(host.server().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation("dragonminez", "namek"))), 0.5, 80, 0.5, 0f, 0f);
        host.run("tick");
        String shown = host.run("/cysator test voyage overworld");
        // The launch reply must name the overworld, and after 400 ticks the player must be in
        // minecraft:overworld.
        assertTrue(shown.contains("Voyage to overworld launched."), shown);
        host.run("tick 400");
        assertEquals("minecraft:overworld", dimension());
    }
}
