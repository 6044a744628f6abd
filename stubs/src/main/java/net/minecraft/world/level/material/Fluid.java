/* Stand-in for Minecraft (net.minecraft.world.level.material), which cannot be had here: a fluid kind. */
package net.minecraft.world.level.material;

public class Fluid {
}
