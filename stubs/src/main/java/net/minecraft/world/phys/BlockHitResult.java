/* Stand-in for Minecraft (net.minecraft.world.phys), which cannot be had here: a ray hitting (or missing) a block face. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    /**
     * This is stored but has no getter here, while the game's class returns it from isInside().
     */
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, direction, pos, inside); }
    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        super(location);
        this.miss = miss; this.direction = direction; this.blockPos = pos; this.inside = inside;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, direction, pos, false); }

    public BlockPos m_82425_() { return blockPos; }
    public Direction m_82434_() { return direction; }
    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
