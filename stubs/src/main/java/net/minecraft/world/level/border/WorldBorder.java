/* Stand-in for Minecraft (net.minecraft.world.level.border), which cannot be had here: a square border around 0,0. */
package net.minecraft.world.level.border;

public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean m_156093_(double x, double z) { return Math.abs(x) < size / 2 && Math.abs(z) < size / 2; }
}
