/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   reads a quest from its JSON file (id, title, type, parallel_objectives, objectives (a kill's foe health and damage among them),
   prerequisites, requirements, and
   its TPS rewards). */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class QuestParser {
    public static Quest parseQuest(JsonObject json) {
        String type = str(json, "type");
        Quest quest = new Quest(json.has("id") && json.get("id").isJsonPrimitive() && json.get("id").getAsJsonPrimitive().isNumber() ? json.get("id").getAsInt() : 0,
                str(json, "title"), type != null && type.toUpperCase().startsWith("SIDE") ? Quest.QuestType.SIDE : Quest.QuestType.SAGA);
        if (json.has("parallel_objectives")) quest.setParallelObjectives(json.get("parallel_objectives").getAsBoolean());
        if (json.has("objectives") && json.get("objectives").isJsonArray()) for (JsonElement e : json.getAsJsonArray("objectives")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String kind = str(o, "type") == null ? "" : str(o, "type").toUpperCase();
            int count = o.has("count") ? o.get("count").getAsInt() : 1;
            switch (kind) {
                case "KILL" -> quest.getObjectives().add(new KillObjective(str(o, "entity"), o.has("tag") && o.get("tag").getAsBoolean(), count,
                        o.has("health") ? o.get("health").getAsDouble() : 0, o.has("meleeDamage") ? o.get("meleeDamage").getAsDouble() : 0,
                        o.has("kiDamage") ? o.get("kiDamage").getAsDouble() : 0, o.has("canTransform") && o.get("canTransform").getAsBoolean(),
                        o.has("transformTriggerPercent") ? o.get("transformTriggerPercent").getAsDouble() : null));
                case "TALK_TO" -> quest.getObjectives().add(new TalkToObjective(o.has("npcId") ? str(o, "npcId") : str(o, "npc_id")));
                case "ITEM" -> quest.getObjectives().add(new ItemObjective(str(o, "item"), count));
                default -> quest.getObjectives().add(new QuestObjective(count));
            }
        }
        if (json.has("rewards") && json.get("rewards").isJsonArray()) for (JsonElement e : json.getAsJsonArray("rewards"))
            if (e.isJsonObject() && "TPS".equals(str(e.getAsJsonObject(), "type")) && e.getAsJsonObject().has("amount"))
                quest.getRewards().add(new TPSReward(e.getAsJsonObject().get("amount").getAsInt()));
        quest.setPrerequisites(conditions(json, "prerequisites"));
        quest.setStartRequirements(conditions(json, "requirements"));
        return quest;
    }

    private static QuestPrerequisites conditions(JsonObject json, String block) {
        if (!json.has(block) || !json.get(block).isJsonObject()) return null;
        JsonObject b = json.getAsJsonObject(block);
        List<QuestPrerequisites.Condition> out = new ArrayList<>();
        if (b.has("conditions") && b.get("conditions").isJsonArray()) for (JsonElement e : b.getAsJsonArray("conditions")) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            QuestPrerequisites.ConditionType type;
            try { type = QuestPrerequisites.ConditionType.valueOf(String.valueOf(str(c, "type")).toUpperCase()); } catch (IllegalArgumentException ex) { continue; }
            String value = switch (type) {
                case DIMENSION -> str(c, "dimension");
                case BIOME -> str(c, "biome");
                case RACE -> str(c, "race");
                case QUEST -> str(c, "questId");
                case SAGA_QUEST -> str(c, "sagaId") + ":" + str(c, "questId");
                default -> null;
            };
            out.add(new QuestPrerequisites.Condition(type, c.has("minLevel") ? c.get("minLevel").getAsInt() : null, value));
        }
        return new QuestPrerequisites(out);
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
}
