/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.player), which cannot be had here: the attack a hand is doing. */
package com.dragonminez.common.combat.player;

public record AttackHand(Attack attack, boolean offHand) {
    /** One attack of a combo and its damage multiplier. */
    public record Attack(String id, double damageMultiplier) { }
}
