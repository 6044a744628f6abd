/* Stand-in for Minecraft (net.minecraft.world.entity.animal), which cannot be had here: a bee (no AI). */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bee extends Animal {
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }
}
