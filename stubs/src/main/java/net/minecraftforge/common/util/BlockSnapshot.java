/* Stand-in for Minecraft Forge (net.minecraftforge.common.util), which cannot be had here: the block at a place at the moment it was taken. */
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.state = state;
    }

    /** The block at pos as it is now. */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos));
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return state;
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }
}
