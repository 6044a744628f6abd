/* Stand-in for Minecraft Forge's SPI (net.minecraftforge.forgespi.locating), which cannot be had here. */
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;
import net.minecraftforge.forgespi.language.ModFileScanData;

public interface IModFile {
    Path findResource(String... path);

    ModFileScanData getScanResult();

    Path getFilePath();

    /** The file's name. */
    default String getFileName() { Path p = getFilePath(); return p == null || p.getFileName() == null ? "" : p.getFileName().toString(); }
}
