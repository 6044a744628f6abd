/* Stand-in for Minecraft Forge's SPI (net.minecraftforge.forgespi.language), which cannot be had here. */
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
