/* Stand-in for Minecraft (net.minecraft.world.entity.animal), which cannot be had here: a sheep (no AI) and its wool colour. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor colour = DyeColor.WHITE;

    public Sheep(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public DyeColor m_29874_() { return colour; }

    public void m_29855_(DyeColor colour) { this.colour = colour; }
}
