/* Stand-in for Minecraft (net.minecraft.world.level.entity), which cannot be had here: a level's entities. */
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
