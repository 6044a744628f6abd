/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    public static final BooleanProperty f_54419_ = BooleanProperty.create("persistent");

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_54419_);
    }
}
