/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: marks entities a player may ride. */
package net.minecraft.world.entity;

public interface PlayerRideable {
}
