/* Stand-in for Minecraft Forge's SPI (net.minecraftforge.forgespi.language), which cannot be had here. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version text (toString gives it). */
    Object getVersion();
}
