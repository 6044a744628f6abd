/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.util), which cannot be had here: the server side of
   the racial skills; here only the Majin absorption the add-on hooks (it ends in finalizeKill, which kills the target
   and counts one more racial skill use). */
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class RacialSkillLogic {
    /** A Majin absorbs the target. */
    public static void handleMajinAbsorption(ServerPlayer player, StatsData data, LivingEntity target) {
        if (player == null || data == null || target == null || !target.m_6084_()) return;
        finalizeKill(player, data, target, target.m_21223_());
    }

    /** Ends the target and counts the use. */
    public static void finalizeKill(ServerPlayer player, StatsData data, LivingEntity target, double damage) {
        target.m_6074_();
        data.getResources().setRacialSkillCount(data.getResources().getRacialSkillCount() + 1);
    }
}
