/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: a mob that walks (no path finding). */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
