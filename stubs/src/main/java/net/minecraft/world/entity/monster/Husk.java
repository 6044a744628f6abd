/* Stand-in for Minecraft (net.minecraft.world.entity.monster), which cannot be had here: a husk (no AI). */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Husk extends Zombie {
    public Husk(EntityType<? extends Husk> type, Level level) { super(type, level); }
}
