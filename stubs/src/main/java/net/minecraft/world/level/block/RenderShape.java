/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here. */
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
