/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: the game difficulty. */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
