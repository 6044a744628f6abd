/*
 * Sends one universe's domain state to the client for DomainClient.receive. encode writes six
 * counters, up to 16 holder names, an optional message, the demand state, four optional demand
 * texts and a final boolean. The buffer constructor reads all of these in the same order. Each
 * optional Component is written as a presence boolean followed by the value only when it is
 * present, so a null value survives the round trip.
 */
package com.cysator.net;

import com.cysator.client.divine.DomainClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A universe's domain state for the client. */
public record DestroyerDomainS2CPacket(int universe, int own, int appointed, int appointedLimit,
                                       int apprentices, int apprenticeLimit, List<String> holders,
                                       Component message, int demandState, Component demandName,
                                       Component demandAsk, Component demandProgress,
                                       Component demandAction, boolean demandLeaves) {
    /** A component that may be absent: a presence flag precedes the value. */
    private static Component optional(FriendlyByteBuf buffer) {
        // Reads the presence flag first. When the flag is false, no component bytes follow and the
        // result is null.
        return buffer.readBoolean() ? buffer.m_130238_() : null;
    }

    /**
     * Writes the presence flag, and then the component only when it is not null, to match the
     * reader above.
     */
    private static void optional(FriendlyByteBuf buffer, Component text) {
        buffer.writeBoolean(text != null);
        if (text != null) buffer.m_130083_(text);
    }

    public DestroyerDomainS2CPacket(FriendlyByteBuf buffer) {
        // The message is read between the holders and demandState, and the four demand texts come
        // after demandState, exactly as encode writes them.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), readHolders(buffer), optional(buffer),
                buffer.m_130242_(), optional(buffer), optional(buffer), optional(buffer),
                optional(buffer), buffer.readBoolean());
    }

    private static List<String> readHolders(FriendlyByteBuf buffer) {
        // At most 16 holders are read, each up to 64 characters.
        int count = Math.min(16, buffer.m_130242_());
        List<String> out = new ArrayList<>(count);
        for (int index = 0; index < count; index++) out.add(buffer.m_130136_(64));
        return out;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(universe);
        buffer.m_130130_(own);
        buffer.m_130130_(appointed);
        buffer.m_130130_(appointedLimit);
        buffer.m_130130_(apprentices);
        buffer.m_130130_(apprenticeLimit);
        // Only the first 16 holders are sent. A name longer than 64 characters is trimmed to 64 so
        // it fits the reader's limit.
        buffer.m_130130_(Math.min(16, holders.size()));
        for (int index = 0; index < Math.min(16, holders.size()); index++) {
            String name = holders.get(index);
            buffer.m_130072_(name.length() > 64 ? name.substring(0, 64) : name, 64);
        }
        optional(buffer, message);
        buffer.m_130130_(demandState);
        optional(buffer, demandName);
        optional(buffer, demandAsk);
        optional(buffer, demandProgress);
        optional(buffer, demandAction);
        // demandLeaves is the last value in both orders.
        buffer.writeBoolean(demandLeaves);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DomainClient.receive(this));
    }
}
