/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading), which cannot be had here. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    private static final LoadingModList LOADING = new LoadingModList();

    public static LoadingModList getLoadingModList() {
        return LOADING;
    }

    /**
     * Read from FMLEnvironment; in Forge, FMLEnvironment copies this instead.
     */
    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }

    public static Path getGamePath() {
        return FMLPaths.GAMEDIR.get();
    }
}
