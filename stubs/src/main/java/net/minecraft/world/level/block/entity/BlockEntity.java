/* Stand-in for Minecraft (net.minecraft.world.level.block.entity), which cannot be had here. */
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
