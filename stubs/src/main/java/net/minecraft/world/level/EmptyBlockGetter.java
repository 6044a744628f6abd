/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a world of air. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }
    @Override public FluidState m_6425_(BlockPos pos) { return FluidState.EMPTY; }
}
