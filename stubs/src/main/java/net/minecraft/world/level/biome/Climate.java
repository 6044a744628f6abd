/* Stand-in for Minecraft (net.minecraft.world.level.biome), which cannot be had here. */
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler { }
}
