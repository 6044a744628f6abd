/* Stand-in for Minecraft (net.minecraft.world.scores), which cannot be had here: one holder's score in an objective. */
package net.minecraft.world.scores;

public class Score {
    private int count;

    public int m_83400_() { return count; }
}
