/* Stand-in for Minecraft (net.minecraft.client.server), which cannot be had here: the single-player game's own server. */
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    /** Host-facing: the server of the single-player game, its world under runFolder. */
    public IntegratedServer(Path runFolder) {
        super(runFolder);
    }

    /** Opening to LAN: there is no network here; it answers true, as the game does when it opened. */
    public boolean m_7386_(GameType gameType, boolean cheats, int port) { return true; }
}
