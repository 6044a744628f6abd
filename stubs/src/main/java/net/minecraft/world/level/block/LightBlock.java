/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = IntegerProperty.create("level", 0, 15);

    public LightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_153657_);
    }
}
