/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: what answers the block at a spot. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);
}
