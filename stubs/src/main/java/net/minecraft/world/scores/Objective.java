/* Stand-in for Minecraft (net.minecraft.world.scores), which cannot be had here: a scoreboard objective. */
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
