/* Stand-in for Minecraft Forge (net.minecraftforge.server), which cannot be had here: the running server, which the host
 * sets (setCurrentServer) when it starts one and clears when it stops. */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** For the host. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
