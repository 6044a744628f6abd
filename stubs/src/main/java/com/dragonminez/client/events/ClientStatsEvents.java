/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: client-side reactions to the player's stats (nothing is drawn here). */
package com.dragonminez.client.events;

import net.minecraft.world.entity.player.Player;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.client.player.LocalPlayer;

public class ClientStatsEvents {
    /** Dust kicked up around a charging player (no particles are drawn here). */
    private static void spawnGroundDust(Player player, float strength) { }

    /** Rubble floating around a charging player (no particles are drawn here). */
    private static void spawnFloatingRubble(Player player, float strength) { }

    /** Tells the player that the next form waits on mastery (no message in the stand-in). */
    private static void notifyMasteryBlocked(StatsData data, Character character, LocalPlayer player) { }
}
