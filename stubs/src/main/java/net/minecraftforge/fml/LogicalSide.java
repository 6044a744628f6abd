/* Stand-in for Minecraft Forge (net.minecraftforge.fml), which cannot be had here. */
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
