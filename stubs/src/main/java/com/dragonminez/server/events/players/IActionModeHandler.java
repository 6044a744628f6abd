/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players), which cannot be had here: what the action key does in one action mode. */
package com.dragonminez.server.events.players;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;

public interface IActionModeHandler {
    void performAction(ServerPlayer player, StatsData data);
}
