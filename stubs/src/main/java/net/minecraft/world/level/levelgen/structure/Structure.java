/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure), which cannot be had here: a kind of structure. */
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
