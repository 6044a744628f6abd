/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   kill a number of an entity (or entity tag); its foes' health, melee and ki damage. */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

public class KillObjective extends QuestObjective {
    private final String entityId;
    private final boolean tag;
    private final double health, meleeDamage, kiDamage;
    private final boolean canTransform;
    private final Double transformTriggerPercent;

    public KillObjective(String entityId, boolean tag, int count, double health, boolean canTransform, Double transformTriggerPercent) {
        this(entityId, tag, count, health, 0, 0, canTransform, transformTriggerPercent);
    }

    public KillObjective(String entityId, boolean tag, int count, double health, double meleeDamage, double kiDamage, boolean canTransform,
            Double transformTriggerPercent) {
        super(count);
        this.entityId = entityId; this.tag = tag; this.health = health; this.meleeDamage = meleeDamage; this.kiDamage = kiDamage;
        this.canTransform = canTransform; this.transformTriggerPercent = transformTriggerPercent;
    }

    public String getEntityId() { return entityId; }
    public boolean isTag() { return tag; }
    public double getHealth() { return health; }
    public double getMeleeDamage() { return meleeDamage; }
    public double getKiDamage() { return kiDamage; }
    public boolean isCanTransform() { return canTransform; }
    public Double getTransformTriggerPercent() { return transformTriggerPercent; }
}
