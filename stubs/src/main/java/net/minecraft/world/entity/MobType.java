/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: the kind of a living entity. */
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType();   // undefined
}
