/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure), which cannot be had here: a structure
   started at a chunk, with its box. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    private final ChunkPos chunkPos;
    private final BoundingBox box;

    public StructureStart(ChunkPos chunkPos, BoundingBox box) {
        this.chunkPos = chunkPos;
        this.box = box;
    }

    public boolean m_73603_() { return box != null; }
    public BoundingBox m_73601_() { return box; }
    public ChunkPos m_163625_() { return chunkPos; }
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox area, ChunkPos chunk) { }
}
