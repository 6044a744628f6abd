/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: lighting is not rebuilt; a chunk
   is lit at once. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ThreadedLevelLightEngine {
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lit) { return CompletableFuture.completedFuture(chunk); }
}
