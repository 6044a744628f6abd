/*
 * Carries a client's saga request to the server: an action code, the saga and file names and a
 * payload string. handle passes it to SagaService.handle together with the sending player.
 */
package com.cysator.net;

import com.cysator.utilities.saga.SagaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A client's saga request, handed to the saga service on the server.
 */
public record SagaRequestC2SPacket(int action, String saga, String file, String payload) {

    /**
     * Payload length bound, shared by encode and the buffer constructor.
     */
    private static final int MAX_PAYLOAD = 40_000;

    public SagaRequestC2SPacket(FriendlyByteBuf in) {
        this(in.m_130242_(), in.m_130136_(96), in.m_130136_(128), in.m_130136_(MAX_PAYLOAD));
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130130_(action);
        out.m_130072_(saga, 96);
        out.m_130072_(file, 128);
        out.m_130072_(payload, MAX_PAYLOAD);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        // When the context has no sending player, the request is ignored and the service is never
        // called.
        if (sender == null) return;
        SagaService.handle(sender, action, saga, file, payload);
    }
}
