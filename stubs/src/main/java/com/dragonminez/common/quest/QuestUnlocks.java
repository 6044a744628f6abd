/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   whether a player has finished a quest, read from the player's quest data. */
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.entity.player.Player;

public class QuestUnlocks {
    public static boolean isCompleted(Player player, String questKey) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData().isQuestCompleted(questKey);
    }
}
