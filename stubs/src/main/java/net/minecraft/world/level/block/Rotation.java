/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here. */
package net.minecraft.world.level.block;

public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
