/* Stand-in for Minecraft (net.minecraft.world.level.material), which cannot be had here. */
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
