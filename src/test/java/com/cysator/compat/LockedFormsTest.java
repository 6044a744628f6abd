/*
 * With dmzlockedtransformations, a form skill level is held only once its quest is done: the
 * table shipped on the class path names the quest, and the sweep lowers what was not earned and
 * keeps what was. The table names a skill DragonMineZ has.
 */
package com.cysator.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.StandInHost;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class LockedFormsTest {

    @Test
    void anUnearnedLevelIsTakenBack() throws Exception {
        ServerPlayer player = StandInHost.shared("Dev", Path.of("target", "standin")).player();
        // the first skill of the shipped table and the quest of its first level
        JsonObject table = JsonParser.parseReader(new InputStreamReader(LockedForms.class
                .getResourceAsStream("/cysator/compat/locked_transformations.json"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("skills");
        Map.Entry<String, com.google.gson.JsonElement> first = table.entrySet().iterator().next();
        String skill = first.getKey();
        String quest = first.getValue().getAsJsonArray().get(0).getAsString();
        // a form skill DragonMineZ gives a Saiyan, so the sweep has a level to lower
        assertTrue(com.dragonminez.common.config.ConfigManager.getRaceCharacter("saiyan").hasFormSkill(skill), skill);
        // the saga, as DragonMineZ loads it from the world's saga files
        String[] parts = quest.split(":");
        Saga saga = new Saga(parts[0], parts[0], null);
        saga.getQuests().add(new Quest(Integer.parseInt(parts[1]), "first", Quest.QuestType.SAGA));
        QuestRegistry.registerSaga(saga);

        assertEquals(quest, LockedForms.requirement(skill, 1, "saiyan"));
        assertTrue(LockedForms.governed("saiyan").contains(skill));
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData done = stats.getPlayerQuestData();
        String key = PlayerQuestData.sagaQuestKey(parts[0], Integer.parseInt(parts[1]));
        boolean wasDone = done.isQuestCompleted(key);
        int wasLevel = stats.getSkills().getSkillLevel(skill);
        try {
            done.resetQuest(key);
            stats.getSkills().setSkillLevel(skill, 1);
            assertTrue(LockedForms.enforce(player, stats));
            assertEquals(0, stats.getSkills().getSkillLevel(skill));
            assertFalse(LockedForms.enforce(player, stats));
            // once the quest is done, the level is kept
            done.completeQuest(key);
            stats.getSkills().setSkillLevel(skill, 1);
            assertFalse(LockedForms.enforce(player, stats));
            assertEquals(1, stats.getSkills().getSkillLevel(skill));
        } finally {
            if (!wasDone) done.resetQuest(key);
            stats.getSkills().setSkillLevel(skill, wasLevel);
        }
    }
}
