/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: data shared by a spawned group. */
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
