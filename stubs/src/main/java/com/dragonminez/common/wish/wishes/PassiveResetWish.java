/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.wish.wishes), which cannot be had here: the wish that resets passives (a mixin target). */
package com.dragonminez.common.wish.wishes;

import net.minecraft.server.level.ServerPlayer;

public class PassiveResetWish {

    /** Grants the wish: the passives are reset (nothing is kept on the player here). */
    public void grant(ServerPlayer player) { }
}
