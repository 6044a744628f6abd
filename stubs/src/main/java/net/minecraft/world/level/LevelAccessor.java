/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level that can be changed. */
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
