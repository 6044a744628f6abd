/* Stand-in for Minecraft (net.minecraft.world.level.biome), which cannot be had here: no biomes are generated; every
 * place answers the one unnamed biome of the flat world the stand-in generator makes. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    private static final Biome FLAT = new Biome();

    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return () -> FLAT; }
}
