/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.wish.wishes), which cannot be had here: the wish that resets passives (a mixin target). */
package com.dragonminez.common.wish.wishes;

public class PassiveResetWish {
}
