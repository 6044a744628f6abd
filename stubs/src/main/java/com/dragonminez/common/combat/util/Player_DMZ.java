/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.util), which cannot be had here: a player taking part in the mod's combat (its current attack). */
package com.dragonminez.common.combat.util;

import com.dragonminez.common.combat.player.AttackHand;

public interface Player_DMZ {
    AttackHand getCurrentAttack();
}
