/* Stand-in for Minecraft (net.minecraft.server.network), which cannot be had here: a player's connection. Vanilla
   packets sent to the player are kept in order (there is no network); the mod's own packets go by SimpleChannel. */
package net.minecraft.server.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) { sent.add(packet); }
    /** Vanilla packets sent to this player, oldest first. */
    public List<Packet<?>> sentPackets() { return sent; }

    public SocketAddress m_264262_() { return new InetSocketAddress("127.0.0.1", 25565); }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
        player.setDisconnected(true);
        server.m_6846_().remove(player);
    }

    public Component disconnectReason() { return disconnectReason; }
}
