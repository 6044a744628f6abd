/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: a 16x16x16 part of a chunk. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int baseY;

    public LevelChunkSection(ChunkAccess chunk, int baseY) {
        this.chunk = chunk;
        this.baseY = baseY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return chunk.m_8055_(new BlockPos(chunk.m_7697_().m_45604_() + x, baseY + y, chunk.m_7697_().m_45605_() + z));
    }

    public boolean m_188008_() {
        for (int i = 0; i < 4096; i++) if (!m_62982_(i & 15, i >> 8, (i >> 4) & 15).m_60795_()) return false;
        return true;
    }
}
