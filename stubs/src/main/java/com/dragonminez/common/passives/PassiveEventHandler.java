/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.passives), which cannot be had here: passive effects' switches. */
package com.dragonminez.common.passives;

public class PassiveEventHandler {
    /** While set, the passive healing bonus is not applied. */
    public static boolean suppressHealingBonus;
}
