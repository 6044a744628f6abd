/* Stand-in for Minecraft (net.minecraft.world.level.levelgen), which cannot be had here: the kinds of column
   height a level answers (from its block map). */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts as the top of the column for this kind. */
        public boolean test(BlockState state) {
            if (state.m_60795_()) return false;
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> true;
                case OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING -> state.m_280555_();
                case MOTION_BLOCKING_NO_LEAVES -> state.m_280555_() && !(state.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
