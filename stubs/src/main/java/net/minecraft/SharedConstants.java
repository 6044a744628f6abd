/* Stand-in for Minecraft (net.minecraft.SharedConstants), which cannot be had here: the game version. */
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion();

    public static WorldVersion m_183709_() { return VERSION; }
}
