/* Stand-in for Minecraft (net.minecraft.world.entity.animal), which cannot be had here: a fox (no AI) and its type. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    /** A fox's coat: red, or white in snowy lands. */
    public enum Type { RED, SNOW }

    private Type type = Type.RED;

    public Fox(EntityType<? extends Fox> type, Level level) { super(type, level); }

    public Type m_28554_() { return type; }

    public void m_28464_(Type type) { this.type = type; }
}
