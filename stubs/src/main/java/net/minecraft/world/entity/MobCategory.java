/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: the spawn category of an entity kind. */
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;
}
