/* Stand-in for Minecraft Forge (net.minecraftforge.api.distmarker), which cannot be had here. */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }

    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
