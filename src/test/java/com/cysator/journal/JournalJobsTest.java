/*
 * The journal: its key and command open it, deeds and counted missions enter it, the journal's
 * buttons pledge a regimen, take and drop writs, hunt a bounty's mark, call the nemesis, set out on
 * a voyage and wear a title everyone around sees; its boards keep rankings, and omens and the
 * test menu work on it.
 */
package com.cysator.journal;

import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.journal.RegaliaClient;
import com.cysator.net.JournalActionC2SPacket;
import com.cysator.quest.QuestPlay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JournalJobsTest {

    @BeforeAll
    static void groundUnderfoot() {
        // QuestPlay.home() runs before the floor is laid; the floor is 61 by 61 blocks at y=63,
        // from -30 to 30 on x and z, and is laid once for the whole class.
        QuestPlay.home();
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                player().m_284548_().m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
    }

    /**
     * Wraps one JournalActionC2SPacket, built from an action constant and its argument, and
     * returns whatever QuestPlay.send reports for it.
     */
    private static String act(int action, int arg) {
        return QuestPlay.send(new JournalActionC2SPacket(action, arg));
    }

    @Test
    void theKeyAndTheCommandsOpenIt() {
        // The screen is cleared first, so the next assertion proves the key opened the journal and
        // not a screen left over from an earlier test.
        QuestPlay.host().minecraft().m_91152_(null);
        run("key key.cysator.journal", "tick");
        assertEquals("JournalScreen", QuestPlay.screen());
        // The screen is cleared again, so here the command, not the key, is what must leave the
        // journal open.
        QuestPlay.host().minecraft().m_91152_(null);
        assertTrue(run("/cysator top power").contains("-> 1"));
        assertEquals("JournalScreen", QuestPlay.screen());
    }

    @Test
    void countedMissionsAndDeedsEnterIt() {
        // The character is marked as created before the event is posted, as in the other combat
        // and mission tests here.
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        // Totals are read before and compared after because the shared player's journal keeps
        // counts from earlier tests; >= allows other gains beyond the 10 posted.
        long before = Journal.of(player()).total(Missions.Trigger.TP_GAINED);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new com.dragonminez.common.events.DMZEvent.TPGainEvent(player(), 10, false));
        assertTrue(Journal.of(player()).total(Missions.Trigger.TP_GAINED) >= before + 10);
        long renown = Journal.of(player()).renown;
        // The test command only has to raise renown above the value read just before it.
        run("/cysator test journal renown 500");
        assertTrue(Journal.of(player()).renown > renown);
    }

    @Test
    void aLandedBlowCountsAsAHit() {
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        long before = Journal.of(player()).total(Missions.Trigger.HITS);
        run("/summon minecraft:zombie");
        String hit = run("attack zombie");
        // The attack output is passed as the failure message, so a wrong count shows what the
        // attack printed.
        assertEquals(before + 1, Journal.of(player()).total(Missions.Trigger.HITS), hit);
    }

    @Test
    void aBlowIsBlockedWhileBlockIsHeldAndEvadedInADashForTheKiUltraInstinctLeaves() {
        QuestPlay.host().minecraft().m_91152_(null);
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        Journal.State journal = Journal.of(player());
        long blocks = journal.total(Missions.Trigger.BLOCKS), dashes = journal.total(Missions.Trigger.DASHES),
                evades = journal.total(Missions.Trigger.EVADES);
        run("/summon minecraft:zombie");
        // The search around the player excludes the player and takes the first hit as the summoned
        // zombie; get(0) throws if nothing was found.
        LivingEntity zombie = player().m_9236_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(2.0), e -> e != player()).get(0);
        float health = player().m_21223_();
        String shown = run("key block 5");
        // A 4.0 blow from the zombie while block is held must add exactly one block to the
        // journal.
        player().m_6469_(player().m_269291_().m_269333_(zombie), 4.0F);
        shown += run("tick");
        assertEquals(blocks + 1, journal.total(Missions.Trigger.BLOCKS), shown);
        // Ultra Instinct with full energy before the dash, so the next blow is evaded and not
        // taken.
        QuestPlay.stats().getCharacter().setActiveForm("ultrainstinct", "sign");
        QuestPlay.stats().getResources().setCurrentEnergy(QuestPlay.stats().getMaxEnergy());
        shown += run("key dash", "tick");
        player().m_6469_(player().m_269291_().m_269333_(zombie), 4.0F);
        // The form is cleared right after the blow so it does not carry into later tests.
        QuestPlay.stats().getCharacter().setActiveForm("", "");
        // Health was read before the blocked blow, so this equality shows that neither the blocked
        // blow nor the evaded one cost any health.
        assertEquals(health, player().m_21223_(), shown);
        assertEquals(dashes + 1, journal.total(Missions.Trigger.DASHES), shown);
        assertEquals(evades + 1, journal.total(Missions.Trigger.EVADES), shown);
        // The expected cost truncates max energy times 0.1 to an int, takes 0.35 of it and
        // truncates again: max energy 1000 gives 100, then 35; since energy was filled at the form
        // step, max minus current is what the dash and evasion spent.
        assertEquals((int) (0.35 * (int) (QuestPlay.stats().getMaxEnergy() * 0.1F)), QuestPlay.stats().getMaxEnergy() - QuestPlay.stats().getResources().getCurrentEnergy(), 1e-3);
        // The zombie is removed so that the nearest-entity search in a later test does not pick it
        // up.
        zombie.m_146870_();
    }

    @Test
    void aBlowToACharacterMeetsItsDefenceAsTheModReckonsIt() {
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        run("/summon minecraft:zombie", "tick 20");
        LivingEntity zombie = player().m_9236_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(2.0), e -> e != player()).get(0);
        player().m_21153_(player().m_21233_());
        float health = player().m_21223_();
        player().m_6469_(player().m_269291_().m_269333_(zombie), 3.0F);
        // The expected damage comes from the stats' own mitigation for a 3.0 blow; it must be
        // below 3, match the health lost and match what FoeScale.cost reports.
        float cost = (float) QuestPlay.stats().calculatePostMitigationDamage(3.0, false, 0.0);
        zombie.m_146870_();
        assertTrue(cost < 3.0F, "defence " + QuestPlay.stats().getDefense());
        assertEquals(health - cost, player().m_21223_(), 1e-4);
        assertEquals(cost, com.cysator.battlepower.FoeScale.cost(player(), 3.0F), 1e-4);
    }

    @Test
    void aDashWithNoKiLeftEvadesNothingAndCountsNoEvasion() {
        QuestPlay.host().minecraft().m_91152_(null);
        QuestPlay.stats().getStatus().setHasCreatedCharacter(true);
        run("/summon minecraft:zombie", "tick");
        LivingEntity zombie = player().m_9236_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(2.0), e -> e != player()).get(0);
        player().m_21153_(player().m_21233_());
        float health = player().m_21223_();
        long evades = Journal.of(player()).total(Missions.Trigger.EVADES);
        // With no energy left the dash cannot evade: health must drop, and the evasion total must
        // stay where it was.
        QuestPlay.stats().getResources().setCurrentEnergy(0.0F);
        String shown = run("key dash", "tick");
        player().m_6469_(player().m_269291_().m_269333_(zombie), 4.0F);
        zombie.m_146870_();
        assertTrue(player().m_21223_() < health, shown);
        assertEquals(evades, Journal.of(player()).total(Missions.Trigger.EVADES), shown);
    }

    @Test
    void aRegimenIsPledgedAndForsaken() {
        // Pledging with argument 0 sets some regimen, and forsaking empties it to "".
        act(JournalActionC2SPacket.PLEDGE, 0);
        assertFalse(Journal.of(player()).regimen.isEmpty());
        act(JournalActionC2SPacket.FORSAKE, 0);
        assertEquals("", Journal.of(player()).regimen);
    }

    @Test
    void aWritIsTakenHuntedAndDropped() {
        run("/cysator test journal writ post mark 7 1");
        // The take argument is 7 * 8 + 1 = 57, combining the 7 and the 1 posted above, while
        // dropping later sends only 7.
        act(JournalActionC2SPacket.WRIT_TAKE, 7 * 8 + 1);
        run("tick 40");
        assertTrue(Bounties.hunting(player()));
        // The mark steps out and speaks under its own name; its line names nobody again.
        String spoken = run("/cysator test journal writ mark", "tick");
        // (?s) lets . match newlines, so the pattern finds a [hud] line holding one of the mark's
        // phrases anywhere in the output.
        assertTrue(spoken.matches("(?s).*\\[hud\\].*(Find me!|I am near!|I have been sighted\\.|hiding close by\\.|me nearby\\.).*"), spoken);
        act(JournalActionC2SPacket.WRIT_DROP, 7);
        assertFalse(Bounties.hunting(player()));
    }

    @Test
    void theNemesisComesWhenCalled() {
        act(JournalActionC2SPacket.NEMESIS, 0);
        run("tick 40");
        assertTrue(Rival.fighting(player()));
    }

    @Test
    void aFellingBlowOnANemesisDueASurgeBringsTheSurge() {
        // At grudge 3 a single blow beyond his health brings his surge (back to 60%), not the end of the bout.
        run("/cysator test stop", "/cysator test journal nemesis grudge 3");
        act(JournalActionC2SPacket.NEMESIS, 0);
        run("tick 40");
        LivingEntity rival = player().m_284548_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(64.0),
                e -> e.getPersistentData().m_128403_(Rival.TAG)).get(0);
        rival.f_19802_ = 0;
        // A blow of twice the current health would fell him, but at grudge 3 he must keep fighting
        // at 60% of max: a max of 200 leaves 120.
        rival.m_6469_(player().m_269291_().m_269075_(player()), rival.m_21223_() * 2.0F);
        // Both results are read before the stop command and Rival.ready, so the assertions see the
        // state right after the blow.
        boolean fighting = Rival.fighting(player());
        float health = rival.m_21223_(), max = rival.m_21233_();
        run("/cysator test stop");
        Rival.ready(player());
        assertTrue(fighting);
        assertEquals(max * 0.6F, health, 1e-3);
    }

    @Test
    void aVoyageIsSetOutOnAndTurnedBackFrom() {
        // A voyage with argument 1 must leave a record in voyages; turning back afterwards is only
        // sent, not checked.
        act(JournalActionC2SPacket.VOYAGE, 1);
        assertFalse(Journal.of(player()).voyages.m_128456_());
        act(JournalActionC2SPacket.VOYAGE_BACK, 0);
    }

    @Test
    void aTitleIsWornAndSeenAround() {
        run("/cysator test journal rank 5");
        // TITLE takes a one-based index, hence indexOf plus 1; rank 5 set above makes rank_2
        // available.
        int rank2 = Regalia.TITLES.indexOf(Regalia.title("rank_2")) + 1;
        act(JournalActionC2SPacket.TITLE, rank2);
        assertEquals("rank_2", Journal.of(player()).title);
        run("tick");
        // A name-format event for the client player named "Dev" goes through RegaliaClient.onName,
        // which must leave the title in front of " Dev".
        var name = new PlayerEvent.NameFormat(QuestPlay.host().minecraft().f_91074_, Component.m_237113_("Dev"));
        RegaliaClient.onName(name);
        assertTrue(name.getDisplayname().getString().endsWith(" Dev"), name.getDisplayname().getString());
        // Sending the same title again takes it off, leaving "".
        act(JournalActionC2SPacket.TITLE, rank2);
        assertEquals("", Journal.of(player()).title);
    }

    @Test
    void theBoardsKeepRankings() {
        run("/cysator test journal renown 100");
        // touch then flush, so the ranking view reads the renown just added.
        Journal.of(player()).touch();
        Journal.flush(player());
        var board = Rankings.view(player(), Journal.of(player()), Rankings.Board.RENOWN.ordinal());
        assertTrue(board.toString().contains("Dev"), board.toString());
        assertTrue(run("/cysator top renown").contains("-> 1"));
    }

    @Test
    void omensAndTheTestMenu() {
        assertTrue(run("/cysator test journal omen red_sky").contains("-> 1"));
        // The omen command stores its omen in the static Omens.forced, where the test reads it
        // back.
        assertEquals(Omens.Omen.RED_SKY, Omens.forced);
        assertTrue(run("/cysator test journal dawn").contains("-> 1"));
        assertTrue(run("/cysator test journal open").contains("-> 1"));
    }
}
