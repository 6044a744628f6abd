/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.utilitymenu), which cannot be had here: a tile of the utility menu. */
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.common.stats.StatsData;

public interface IUtilityMenuSlot {
    ButtonInfo render(StatsData d);
    void handle(StatsData d, boolean rightClick);
    default boolean hasRightClickAction(StatsData d) { return false; }
}
