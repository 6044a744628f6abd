/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   the story difficulty and its multipliers. */
package com.dragonminez.common.quest;

public enum Difficulty {
    EASY(0.75, 0.75, 1.0, 0), NORMAL(1.0, 1.0, 1.0, 1), HARD(1.5, 1.5, 1.5, 2);

    private final double hp, damage, tp;
    private final int aiTier;

    Difficulty(double hp, double damage, double tp, int aiTier) { this.hp = hp; this.damage = damage; this.tp = tp; this.aiTier = aiTier; }

    public double hpMultiplier() { return hp; }
    public double damageMultiplier() { return damage; }
    public double tpMultiplier() { return tp; }
    public int aiTierId() { return aiTier; }
}
