/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: a loaded chunk of a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private boolean lightCorrect = true;

    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); }

    public void m_8094_(boolean lightCorrect) { this.lightCorrect = lightCorrect; }
}
