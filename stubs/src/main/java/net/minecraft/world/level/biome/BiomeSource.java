/* Stand-in for Minecraft (net.minecraft.world.level.biome), which cannot be had here: no biomes are generated. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return null; }
}
