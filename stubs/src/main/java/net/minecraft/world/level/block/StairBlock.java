/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = DirectionProperty.create("facing");

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_56841_);
    }
}
