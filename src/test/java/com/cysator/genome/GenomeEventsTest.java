/*
 * Tests the genome events for a bio-android: a quest foe killed by the player must add its quest
 * key to the cysator_genome ledger in the player's PlayerPersisted data, and a held strain skill
 * must bring full mastery of the strain group's forms at login. Each test undoes its setup: the
 * foe is removed afterwards, and the strain skill is dropped in finally.
 */
package com.cysator.genome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.battlepower.BattlePowerApply;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A bio-android's kill of its quest foe is an attempt at that race's strain, logged once per quest. */
class GenomeEventsTest {

    @Test
    void aQuestFoesDeathIsLoggedAsAnAttempt() {
        Play.character("bioandroid");
        Play.run("/cysator spawn saga_hit");
        // The spawned foe is found among nearby living entities by the BattlePowerApply.TAG key in
        // its persistent data; get(0) throws if none is in range.
        LivingEntity foe = Play.player().m_9236_().m_6443_(LivingEntity.class, Play.player().m_20191_().m_82400_(8.0),
                e -> e.getPersistentData().m_128441_(BattlePowerApply.TAG)).get(0);
        // The owner is written as this player's UUID string and the key as test_quest, so the kill
        // belongs to this player's quest.
        foe.getPersistentData().m_128359_("dmz_quest_owner", Play.player().m_20148_().toString());
        foe.getPersistentData().m_128359_("dmz_quest_key", "test_quest");
        // Float.MAX_VALUE damage makes the hit lethal in one call.
        foe.m_6469_(Play.player().m_269291_().m_269075_(Play.player()), Float.MAX_VALUE);
        CompoundTag ledger = Play.player().getPersistentData().m_128469_("PlayerPersisted").m_128469_("cysator_genome");
        // The quests list is read with NBT tag type 8, string tags, and its text must contain
        // test_quest.
        assertTrue(ledger.m_128437_("quests", 8).toString().contains("test_quest"), ledger.toString());
        foe.m_146870_();
    }

    /** A strain held at login comes with its forms mastered: the alien strain group of the extra race forms index. */
    @Test
    void aHeldStrainsFormsAreMasteredAtLogin() {
        StatsData data = Play.character("bioandroid");
        String group = GenomeSources.group("alien");
        FormConfig strain = ConfigManager.getFormGroup("bioandroid", group);
        assertNotNull(strain, "the extra race forms put the strain group into the bio-android's forms");
        data.getSkills().setSkillLevel(group, 1);
        try {
            GenomeEvents.onLogin(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
            String form = strain.getForms().values().iterator().next().getName();
            // Only the group's first form is checked, and it must read 100.0.
            assertEquals(100.0, data.getCharacter().getFormMasteries().getMastery(group, form));
        } finally {
            data.getSkills().removeSkill(group);
        }
    }
}
