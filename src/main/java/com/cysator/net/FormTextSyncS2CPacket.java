/*
 * Carries one JSON text of up to 262,144 characters from server to client and passes it to
 * FormText.acceptOnClient.
 */
package com.cysator.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record FormTextSyncS2CPacket(String json) {

    private static final int MAX_JSON = 262_144; // Longest JSON text accepted.

    public FormTextSyncS2CPacket(FriendlyByteBuf buf) {
        // Reading and writing both use MAX_JSON as the length limit.
        this(buf.m_130136_(MAX_JSON));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(json, MAX_JSON);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        com.cysator.utilities.FormText.acceptOnClient(json);
    }
}
