/* Stand-in for Minecraft Forge (net.minecraftforge.event.server), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) {
        super();
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
