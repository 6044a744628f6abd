/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   kill a number of an entity (or entity tag). */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

public class KillObjective extends QuestObjective {
    private final String entityId;
    private final boolean tag;
    private final double health;
    private final boolean canTransform;
    private final Double transformTriggerPercent;

    public KillObjective(String entityId, boolean tag, int count, double health, boolean canTransform, Double transformTriggerPercent) {
        super(count);
        this.entityId = entityId; this.tag = tag; this.health = health;
        this.canTransform = canTransform; this.transformTriggerPercent = transformTriggerPercent;
    }

    public String getEntityId() { return entityId; }
    public boolean isTag() { return tag; }
    public double getHealth() { return health; }
    public boolean isCanTransform() { return canTransform; }
    public Double getTransformTriggerPercent() { return transformTriggerPercent; }
}
