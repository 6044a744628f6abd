/*
 * Carries one numeric action and three strings from a client to the server, where all four fields
 * go to FormEditing.handle for the sending player.
 */
package com.cysator.net;

import com.cysator.utilities.FormEditing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UtilitiesRequestC2SPacket(int action, String path, String key, String payload) {
    /**
     * Longest payload string written or read by this packet.
     */
    private static final int MAX_PAYLOAD = 30000;

    public UtilitiesRequestC2SPacket(FriendlyByteBuf buf) {
        // Reads the fields in the order encode writes them, with the same caps: 128 for path, 64
        // for key and MAX_PAYLOAD for payload. Changing one side without the other breaks
        // decoding.
        this(buf.m_130242_(), buf.m_130136_(128), buf.m_130136_(64), buf.m_130136_(MAX_PAYLOAD));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130072_(path, 128);
        buf.m_130072_(key, 64);
        buf.m_130072_(payload, MAX_PAYLOAD);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // getSender is null when no server player sent the packet, and in that case the request is
        // dropped.
        if (player != null)
            FormEditing.handle(player, action, path, key, payload);
    }
}
