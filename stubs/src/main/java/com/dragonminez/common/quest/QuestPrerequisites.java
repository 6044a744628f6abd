/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   what a quest needs before it starts: a list of conditions. */
package com.dragonminez.common.quest;

import java.util.List;

public record QuestPrerequisites(List<Condition> conditions) {
    public enum ConditionType { LEVEL, DIMENSION, BIOME, QUEST, SAGA_QUEST, RACE }

    public static class Condition {
        private final ConditionType type;
        private final Integer minLevel;
        private final String value;

        public Condition(ConditionType type, Integer minLevel, String value) { this.type = type; this.minLevel = minLevel; this.value = value; }

        public ConditionType getType() { return type; }
        public Integer getMinLevel() { return minLevel; }
        public String getDimensionId() { return type == ConditionType.DIMENSION ? value : null; }
        public String getBiomeId() { return type == ConditionType.BIOME ? value : null; }
        public String getRace() { return type == ConditionType.RACE ? value : null; }
        /** Whether this condition is a group of conditions (none are in the stand-in). */
        public boolean isNestedGroup() { return false; }
        public String getValue() { return value; }
    }
}
