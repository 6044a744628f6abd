/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.util), which cannot be had here: finds a safe place to teleport to. */
package com.dragonminez.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ITTeleportHelper {
    /** The wanted position (the stand-in has no terrain to search). */
    public static BlockPos findSafeTeleportPos(ServerLevel level, BlockPos want) { return want; }
}
