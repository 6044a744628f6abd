/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class SweetBerryBushBlock extends Block {
    public static final IntegerProperty f_57244_ = IntegerProperty.create("age", 0, 3);

    public SweetBerryBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_57244_);
    }
}
