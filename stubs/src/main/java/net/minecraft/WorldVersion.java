/* Stand-in for Minecraft (net.minecraft.WorldVersion), which cannot be had here: the game version's numbers. */
package net.minecraft;

import net.minecraft.server.packs.PackType;

public class WorldVersion {
    /** The pack format number for the pack type (1.20.1: resources 15, data 15). */
    public int m_264084_(PackType type) { return 15; }

    public String getName() { return "1.20.1"; }
}
