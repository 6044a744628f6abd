/*
 * Glass block class that SparkingBlocks uses for its one dome entry; both overrides give fixed
 * answers for every state and position.
 */
package com.cysator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A glass block that lets skylight through and blocks no light.
 */
public class DomeGlass extends HalfTransparentBlock {

    public DomeGlass(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos at) {
        return true;
    }

    /**
     * Returns zero regardless of state or position, with no per-state variation.
     */
    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos at) {
        return 0;
    }
}
