/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level's height range. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141937_();
    int m_151558_();
}
