/* Stand-in for Minecraft (net.minecraft.world.level.levelgen), which cannot be had here. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() { return sampler; }
}
