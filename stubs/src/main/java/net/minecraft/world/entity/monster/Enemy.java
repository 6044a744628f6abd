/* Stand-in for Minecraft (net.minecraft.world.entity.monster), which cannot be had here: marks hostile entities. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
