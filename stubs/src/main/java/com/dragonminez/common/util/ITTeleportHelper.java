/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here: finds a safe place to teleport to. */
package com.dragonminez.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class ITTeleportHelper {
    /** The wanted position when it is free, else the nearest free block beside it on its level (within 3 blocks), else the
     *  wanted position: free is a block where feet and head do not collide and no living entity stands. */
    public static BlockPos findSafeTeleportPos(ServerLevel level, BlockPos want) {
        for (int r = 0; r <= 3; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r && free(level, want.m_7918_(dx, 0, dz))) return want.m_7918_(dx, 0, dz);
        return want;
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_280555_() && !level.m_8055_(pos.m_7494_()).m_280555_()
                && level.m_6443_(LivingEntity.class, new AABB(pos), e -> true).isEmpty();
    }
}
