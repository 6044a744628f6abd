/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   an entity that carries a battle power. */
package com.dragonminez.common.init.entities;

public interface IBattlePower {
    int getBattlePower();
    void setBattlePower(int battlePower);
}
