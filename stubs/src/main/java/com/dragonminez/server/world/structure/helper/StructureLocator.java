/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.world.structure.helper), which cannot be had here: finds the mod's structures (none are generated here). */
package com.dragonminez.server.world.structure.helper;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureLocator {
    /** The nearest such structure to the place; null, as the stand-in generates no structures. */
    public static BlockPos locateStructure(ServerLevel level, ResourceKey<Structure> structure, BlockPos from) { return null; }
}
