/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's game rules. */
package com.dragonminez.common.init;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class MainGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_KI_GRIEFING_MOBS = GameRules.register("allowKiGriefingMobs", true);

    /** Whether ki from this source may break blocks there: players always; mobs and unknown sources by the game rule. */
    public static boolean canKiGrief(ServerLevel level, BlockPos pos, Entity source) {
        if (source instanceof Player) return true;
        return level == null || level.m_46469_().m_46170_(ALLOW_KI_GRIEFING_MOBS).m_46223_();
    }
}
