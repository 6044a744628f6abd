/* Stand-in for Minecraft (net.minecraft.world.entity.animal), which cannot be had here: a fish (no AI). */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractFish extends PathfinderMob {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) { super(type, level); }
}
