/*
 * Runs the spawn command through Play and checks both its console reply and the fighters it leaves
 * behind. Spawned bodies are found again near the player by the BattlePowerApply.TAG key in their
 * persistent data. Every test that spawns removes its fighters before it ends, so a later search
 * does not count them. The last test fits a spawned foe to the player with FoeScale, then deals a
 * 1000-point blow to show that the cap leaves the player alive.
 */
package com.cysator.battlepower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** /cysator spawn places a row of fighters, and each one gets its battle power on joining the level. */
class SpawnCommandTest {

    @Test
    void spawnPlacesARowWhoseFightersCarryTheirBattlePower() {
        String said = Play.run("/cysator spawn saga_hit 2");
        // The expected reply is built from BattlePower.of and BattlePowerText.of rather than a
        // literal number, so this test pins only the reply's wording; the two spaces around the
        // dash are part of the matched text.
        assertTrue(said.contains("2x saga_hit  -  battle power " + BattlePowerText.of(BattlePower.of("saga_hit"))), said);
        AABB around = Play.player().m_20191_().m_82400_(8.0);
        List<LivingEntity> hits = Play.player().m_9236_().m_6443_(LivingEntity.class, around,
                e -> e.getPersistentData().m_128441_(BattlePowerApply.TAG));
        // Exactly two tagged bodies must turn up, so a tagged fighter left near the player by
        // another test would break this count.
        assertEquals(2, hits.size());
        assertEquals(BattlePower.of("saga_hit"), hits.get(0).getPersistentData().m_128454_(BattlePowerApply.TAG));
        hits.forEach(e -> e.m_146870_());
    }

    @Test
    void cuisPowerReadsInThousands() {
        String said = Play.run("/cysator spawn saga_cui");
        // The spawned fighter is removed before the assertion runs, so a failed check still leaves
        // no body behind for the next search.
        Play.player().m_9236_().m_6443_(LivingEntity.class, Play.player().m_20191_().m_82400_(8.0),
                e -> e.getPersistentData().m_128441_(BattlePowerApply.TAG)).forEach(e -> e.m_146870_());
        assertTrue(said.contains("battle power 18K"), said);
    }

    @Test
    void anUnknownFighterIsRefused() {
        String said = Play.run("/cysator spawn nobody_at_all");
        assertTrue(said.contains("No entity called 'nobody_at_all' in cysator or dragonminez."), said);
    }

    /** A foe fitted to the player (FoeScale) never takes more than its share of the player's health in one blow. */
    @Test
    void aFittedFoesBlowIsCapped() {
        Play.character("human");
        Play.run("/cysator spawn saga_hit");
        LivingEntity foe = Play.player().m_9236_().m_6443_(LivingEntity.class, Play.player().m_20191_().m_82400_(8.0),
                e -> e.getPersistentData().m_128441_(BattlePowerApply.TAG)).get(0);
        FoeScale.fit(foe, FoeScale.Spec.of(FoeScale.Grade.SOLDIER), FoeScale.measure(Play.player()), 1, 1000);
        assertTrue(FoeScale.owns(foe));
        // The player is set to full health and f_19802_ is zeroed before the blow, so the 1000.0F
        // hit is judged from a full bar.
        Play.player().m_21153_(Play.player().m_21233_());
        Play.player().f_19802_ = 0;
        Play.player().m_6469_(Play.player().m_269291_().m_269333_(foe), 1000.0F);
        assertTrue(Play.player().m_6084_(), "the capped blow leaves the player standing");
        assertTrue(Play.player().m_21223_() < Play.player().m_21233_(), "the blow still lands");
        // Health is restored a second time so that later tests on the shared player start from a
        // full bar.
        Play.player().m_21153_(Play.player().m_21233_());
        foe.m_146870_();
    }
}
