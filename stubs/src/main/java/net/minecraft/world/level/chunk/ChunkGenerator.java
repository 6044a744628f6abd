/* Stand-in for Minecraft (net.minecraft.world.level.chunk), which cannot be had here: world generation is not
   rebuilt; the generator answers its level's flat ground with nothing to find. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
    private final BiomeSource biomes = new BiomeSource();
    private final int ground;

    /** A generator of flat ground up to below the given height. */
    public ChunkGenerator(int ground) { this.ground = ground; }

    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return ground; }
    public BiomeSource m_62218_() { return biomes; }
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) { return null; }
}
