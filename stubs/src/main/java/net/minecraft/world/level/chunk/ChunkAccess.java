/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: a 16-wide column of a level,
   a view on the level's block map. */
package net.minecraft.world.level.chunk;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    protected final ChunkPos pos;
    private boolean unsaved;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() { return pos; }
    public int m_141937_() { return level.m_141937_(); }
    public int m_151558_() { return level.m_151558_(); }
    @Override public BlockState m_8055_(BlockPos at) { return level.m_8055_(at); }
    @Override public FluidState m_6425_(BlockPos at) { return level.m_6425_(at); }

    /** Sets a block; returns the state that was there. */
    public BlockState m_6978_(BlockPos at, BlockState state, boolean moved) {
        BlockState before = level.m_8055_(at);
        level.m_7731_(at, state, 2);
        unsaved = true;
        return before;
    }

    public int m_5885_(Heightmap.Types type, int localX, int localZ) {
        return level.m_6924_(type, pos.m_45604_() + (localX & 15), pos.m_45605_() + (localZ & 15)) - 1;
    }

    /**
     * Always empty here, unlike Minecraft, which returns the chunk's recorded references to the
     * structure.
     */
    public Set<Long> m_213649_(Structure structure) { return Set.of(); }

    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }

    /**
     * Builds fresh sections that read through to the level on each call, unlike Minecraft, which
     * returns the chunk's stored ones.
     */
    public LevelChunkSection[] m_7103_() {
        int count = (m_151558_() - m_141937_()) >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) sections[i] = new LevelChunkSection(this, m_141937_() + (i << 4));
        return sections;
    }
}
