/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: structure starts of a level
   (world generation is not rebuilt: no structure has started anywhere). */
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> test) { return List.of(); }
    public List<StructureStart> m_220504_(SectionPos pos, Structure structure) { return List.of(); }
}
