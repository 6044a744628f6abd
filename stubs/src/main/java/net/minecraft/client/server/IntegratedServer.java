/* Stand-in for Minecraft (net.minecraft.client.server), which cannot be had here: the single-player game's own server. */
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    /** Host-facing: the server of the single-player game, its world under runFolder. */
    public IntegratedServer(Path runFolder) {
        super(runFolder);
    }

    /** Host-facing: while the client runs its tick, what runs the server's next tick (with its events); else null. */
    public Runnable besideClient;

    /** A task whose answer is waited for. The game's integrated server runs beside the client on its own thread, so a
     *  client that waits for an answer waits while the server ticks on; here the server's next tick runs first. */
    @Override
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        Runnable tick = besideClient;
        besideClient = null;
        if (tick != null) tick.run();
        besideClient = tick;
        return super.m_18691_(task);
    }

    /** Opening to LAN: there is no network here; it answers true, as the game does when it opened. */
    public boolean m_7386_(GameType gameType, boolean cheats, int port) { return true; }
}
