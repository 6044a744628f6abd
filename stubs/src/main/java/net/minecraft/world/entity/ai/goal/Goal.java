/* Stand-in for Minecraft (net.minecraft.world.entity.ai.goal), which cannot be had here: a mob behaviour (kept, not run; AI is not rebuilt). */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
