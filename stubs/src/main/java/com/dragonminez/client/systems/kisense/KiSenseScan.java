/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.systems.kisense), which cannot be had here: battle-power readings for ki sense. */
package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class KiSenseScan {
    /** A player's battle power from its stats; a carrier's own; else its max health. */
    public static float getEntityBP(LivingEntity entity) {
        if (entity == null) return 0f;
        if (entity instanceof Player p) {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (d != null) return d.getBattlePower();
        }
        if (entity instanceof IBattlePower bp) return bp.getBattlePower();
        return entity.m_21233_();
    }

    public static float getMyBP() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? 0f : getEntityBP(mc.f_91074_);
    }

    /** Whether ki sense shows this entity: any living one. */
    public static boolean canTarget(LivingEntity entity, StatsData data) { return entity != null && entity.m_6084_(); }

    /** Whether the player hides their ki (nobody does here). */
    public static boolean isCloaked(Player player) { return false; }
}
