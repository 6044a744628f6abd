/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a vanilla block kind with its state properties. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.*;

public class BedBlock extends Block {
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.create("part", BedPart.class);
    public static final DirectionProperty f_54117_ = DirectionProperty.create("facing");

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        declare(f_54117_, f_49440_);
    }
}
