/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.create("type", SlabType.class);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_56353_);
    }
}
