/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a server level's chunks (every
   chunk is there at once: chunk loading is not rebuilt), region tickets kept, the generator and light engine plain. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Object[]> tickets = new ArrayList<>();
    private final RandomState randomState = new RandomState();
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) { this.level = level; this.f_8325_ = new ChunkMap(level); this.generator = new ChunkGenerator(level.groundHeight()); }

    public RandomState m_214994_() { return randomState; }

    @Override public LevelChunk m_7131_(int chunkX, int chunkZ) { return level.m_6325_(chunkX, chunkZ); }
    public ChunkGenerator m_8481_() { return generator; }
    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Object[] {type, pos, distance, value}); }
    public int ticketCount() { return tickets.size(); }
}
