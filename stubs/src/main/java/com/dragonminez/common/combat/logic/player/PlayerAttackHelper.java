/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.logic.player), which cannot be had here: attack checks on players. */
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.entity.player.Player;

public class PlayerAttackHelper {
    /** Whether the player holds a ki weapon: a ki weapon type is set in the player's status. */
    public static boolean isKiWeaponActive(Player player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getStatus().getKiWeaponType() != null && !data.getStatus().getKiWeaponType().isEmpty();
    }
}
