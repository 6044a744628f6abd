/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space messages to the client; in the one-JVM game they are handed straight to the client-side state. */
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.client.CelestialDestructionClient;
import com.butterjaffa.noeabosses.client.DeepSpaceClientEnvironment;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DeepSpaceNetwork {
    private DeepSpaceNetwork() {}

    /** Tells the client its deep-space state: whether a target is shown, its tier and kind, and the planet id. */
    public static void sync(ServerPlayer player, boolean target, int tier, int kind, long planet) {
        DeepSpaceClientEnvironment.receive(target, tier, kind, planet);
    }

    public static void broadcastMoonState(MinecraftServer server, boolean destroyed) {
        DeepSpaceClientEnvironment.receiveMoonState(destroyed);
    }

    public static void destruction(ServerPlayer viewer, CelestialDestructionPacket packet) {
        if (packet != null && packet.valid()) CelestialDestructionClient.receive(packet);
    }
}
