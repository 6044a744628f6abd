/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: where a level's chunks come from. */
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
