/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here. */
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
