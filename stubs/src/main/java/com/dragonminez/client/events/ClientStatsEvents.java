/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: client-side reactions to the player's stats (nothing is drawn here). */
package com.dragonminez.client.events;

import net.minecraft.world.entity.player.Player;

public class ClientStatsEvents {
    /** Dust kicked up around a charging player (no particles are drawn here). */
    private static void spawnGroundDust(Player player, float strength) { }

    /** Rubble floating around a charging player (no particles are drawn here). */
    private static void spawnFloatingRubble(Player player, float strength) { }
}
