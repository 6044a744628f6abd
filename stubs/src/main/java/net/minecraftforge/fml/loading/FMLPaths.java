/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading), which cannot be had here: the game folder is the run
 * folder the host sets (FMLPaths.setGameDir; the working directory until then), config is its config folder. */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Paths.get("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** For the host: the run folder; its config folder is made if missing. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    public Path relative() {
        return Paths.get(relative);
    }
}
