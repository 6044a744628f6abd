/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: real integer positions and directions. */
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section of the world, by section coordinates. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    /** The section of the chunk at the given section height. */
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }
}
