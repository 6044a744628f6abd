/* Stand-in for Minecraft (net.minecraft.world.entity.animal), which cannot be had here: a parrot (no AI). */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }
}
