/*
 * Returns the result of a saga operation to SagaClient on the client: a kind, a JSON string, up to
 * 48 per-field error lines and an optional message. encode clamps the error count before writing
 * it, so reader and writer agree on how many lines follow. The message uses a presence flag, so a
 * null message survives the round trip.
 */
package com.cysator.net;

import com.cysator.client.utilities.saga.SagaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A saga operation's answer to the client: a JSON payload, per-field error
 * lines and an optional message.
 */
public record SagaDataS2CPacket(int kind, String json, List<Line> errors, Component message) {

    /**
     * Values for kind; the record carries it as a plain int.
     */
    public static final int LIST = 0;
    public static final int QUEST = 1;
    public static final int RESULT = 2;
    public static final int IMPACT = 3;

    /**
     * Bound on the JSON string length, passed to both the write call and the read call.
     */
    private static final int MAX_JSON = 1_000_000;

    public record Line(String field, Component text) {}

    public SagaDataS2CPacket(FriendlyByteBuf in) {
        this(in.m_130242_(), in.m_130136_(MAX_JSON), readErrors(in),
                in.readBoolean() ? in.m_130238_() : null);
    }

    private static List<Line> readErrors(FriendlyByteBuf in) {
        // At most 48 lines are read even if the count is larger, matching the clamp in encode;
        // each field name is bounded at 40.
        int n = Math.min(48, in.m_130242_());
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(new Line(in.m_130136_(40), in.m_130238_()));
        return lines;
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130130_(kind);
        out.m_130072_(json, MAX_JSON);
        int n = Math.min(48, errors.size());
        out.m_130130_(n);
        for (int i = 0; i < n; i++) {
            out.m_130072_(errors.get(i).field(), 40);
            out.m_130083_(errors.get(i).text());
        }
        out.writeBoolean(message != null);
        if (message != null) out.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SagaClient.receive(this));
    }
}
