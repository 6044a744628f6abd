/*
 * Carries one block of JSON text, up to 64 error components and an optional message from server to
 * client, tagged with an int kind whose named values are the constants below. encode and the
 * buffer constructor use the same field order and the same limits, and handle forwards the decoded
 * record to UtilitiesClient only on the client.
 */
package com.cysator.net;

import com.cysator.client.utilities.UtilitiesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Progression Utilities data (server → client): catalogue,
 * one group's settings, a save's errors, a race's data — one JSON
 * pipe in, one view per {@link #kind} out.
 */
public record UtilitiesDataS2CPacket(int kind, String json, List<Component> errors,
                                      Component message) {

    public static final int CATALOGUE = 0;
    public static final int GROUP = 1;
    public static final int ERRORS = 2;
    public static final int RACE = 3;

    /**
     * A single maximum used for both writing and reading the JSON string, so any string the server
     * can encode is also accepted by the client.
     */
    private static final int MAX_JSON = 1_000_000;

    public UtilitiesDataS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130136_(MAX_JSON), readErrors(buf),
                buf.readBoolean() ? buf.m_130238_() : null);
    }

    private static List<Component> readErrors(FriendlyByteBuf buf) {
        // Reads at most 64 errors, the same cap that encode applies.
        int n = Math.min(64, buf.m_130242_());
        List<Component> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130238_());
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.m_130072_(json, MAX_JSON);
        // Only the first 64 errors are sent, so a list of 70 loses its last 6; the count written
        // is the capped one, which keeps the reader aligned.
        int n = Math.min(64, errors.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130083_(errors.get(i));
        // A boolean flag comes before the optional message so that null survives the round trip:
        // false means no message follows, and the reader rebuilds null.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UtilitiesClient.receive(this));
    }
}
