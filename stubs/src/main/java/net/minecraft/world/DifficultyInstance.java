/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: the difficulty at a place. */
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) { this.base = base; }

    @Override
    public String toString() { return "DifficultyInstance[" + base + "]"; }
}
