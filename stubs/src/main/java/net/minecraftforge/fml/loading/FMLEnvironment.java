/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading), which cannot be had here. The host may change these
 * before loading (the integrated game is the client; production false as in a development run). */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
