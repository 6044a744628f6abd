/*
 * Tells the client to start, end or slow a skip zone; the three factories fill every field, so one
 * fixed five-field layout serves all kinds. What owner and radius mean depends on kind, which is
 * why kind is written and read first.
 */
package com.cysator.net;

import com.cysator.client.race.TimeSkipClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client, to track skip zones and their world-slow.
 *
 * <p>kind: START carries the radius + both durations; END removes the zone; SLOW targets a
 * single player and carries the slow factor + duration.
 */
public record TimeSkipS2CPacket(byte kind, int owner, float radius,
                                int durationTicks, int cooldownTicks) {

    public static final byte START = 0;
    public static final byte END = 1;
    public static final byte SLOW = 2;

    public TimeSkipS2CPacket(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.readFloat(), buf.m_130242_(), buf.m_130242_());
    }

    public static TimeSkipS2CPacket start(int owner, double radius,
                                          int durationTicks, int cooldownTicks) {
        // The double radius is narrowed to float for the wire: a radius of 12.5 arrives exactly,
        // while 0.1 arrives as about 0.10000000149.
        return new TimeSkipS2CPacket(START, owner, (float) radius, durationTicks, cooldownTicks);
    }

    public static TimeSkipS2CPacket end(int owner) {
        // Zeros fill the unused fields so the packet still encodes to the full layout.
        return new TimeSkipS2CPacket(END, owner, 0f, 0, 0);
    }

    public static TimeSkipS2CPacket slow(int player, float factor, int durationTicks) {
        // The player id travels in the owner slot and the slow factor in the radius slot; cooldown
        // is always zero for this kind.
        return new TimeSkipS2CPacket(SLOW, player, factor, durationTicks, 0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(owner);
        buf.writeFloat(radius);
        buf.m_130130_(durationTicks);
        buf.m_130130_(cooldownTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TimeSkipClient.receive(this));
    }
}
