/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here: which techniques a player may use now. */
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.world.entity.player.Player;

public class TechniqueDispatcher {
    /** A ki attack is held back while the player is stunned or strike-locked. */
    public static boolean isActionRestrictedKiAttack(Player player, StatsData data) {
        return data != null && (data.getStatus().isStunned() || data.getStatus().isStrikeLocked());
    }
}
