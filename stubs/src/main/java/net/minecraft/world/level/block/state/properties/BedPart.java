/* Stand-in for Minecraft (net.minecraft.world.level.block.state.properties), which cannot be had here. */
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
