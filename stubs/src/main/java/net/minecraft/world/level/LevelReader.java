/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level that can be read. */
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
    /** The light of a layer at a place; no lighting is computed here: full sky light, no block light. */
    default int m_45517_(LightLayer layer, net.minecraft.core.BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }
}
