/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FallingBlock extends Block {

    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
