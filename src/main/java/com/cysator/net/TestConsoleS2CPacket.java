/*
 * Sends the test console's location line and up to twelve running read-out lines to
 * TestConsoleScreen on the client. The list is written as a count followed by that many entries,
 * and both ends cap the count at MAX_LINES.
 */
package com.cysator.net;

import com.cysator.client.TestConsoleScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Carries the test console's location line and the read-out lines that are
 * running.
 */
public record TestConsoleS2CPacket(Component where, List<Component> running) {

    /** Most read-out lines sent or read. */
    private static final int MAX_LINES = 12;

    public TestConsoleS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130238_(), readLines(buf));
    }

    private static List<Component> readLines(FriendlyByteBuf buf) {
        // Capping here as well as in encode bounds how many entries are read and how large the
        // list is sized, whatever count arrives.
        int count = Math.min(MAX_LINES, buf.m_130242_());
        List<Component> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lines.add(buf.m_130238_());
        }
        return lines;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(where);
        // Only the first MAX_LINES entries go out: with 15 running lines, count 12 is written and
        // the entries at indices 12 to 14 are dropped.
        int count = Math.min(MAX_LINES, running.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130083_(running.get(i));
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TestConsoleScreen.receive(this));
    }
}
