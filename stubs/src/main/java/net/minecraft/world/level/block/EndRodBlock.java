/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class EndRodBlock extends Block {
    public static final DirectionProperty f_52588_ = DirectionProperty.create("facing");

    public EndRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_52588_);
    }
}
