/*
 * Reports a pod voyage's launch, arrival or cancellation to PodVoyageClient on the client. It
 * carries the voyager and pod ids, a destination, a position, a height, and mode and timing
 * fields. The short constructor covers the plain case. encode and the buffer constructor agree
 * field by field on order, so a new field must be added at the same position in both.
 */
package com.cysator.net;

import com.cysator.client.PodVoyageClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a pod voyage launches, arrives or is cancelled.
 */
public record PodVoyageS2CPacket(int phase, int voyager, int pod, String destination,
                                  double x, double y, double z,
                                  int height, int mode, boolean far, int ticks, int flight,
                                  boolean ground) {
    /**
     * Values for phase; PLAIN, the default mode, shares the value 2 with CANCEL but applies to a
     * different field.
     */
    public static final int LAUNCH = 0;
    public static final int ARRIVE = 1;
    public static final int CANCEL = 2;
    /** The default arrival mode. */
    public static final int PLAIN = 2;

    /** A plain voyage on the ground, with no timing data. */
    public PodVoyageS2CPacket(int phase, int voyager, int pod, String destination,
                              double x, double y, double z, int height) {
        // Delegates to the canonical constructor, passing PLAIN, far false, zero ticks and flight,
        // and ground true.
        this(phase, voyager, pod, destination, x, y, z, height, PLAIN, false, 0, 0, true);
    }

    public PodVoyageS2CPacket(FriendlyByteBuf in) {
        // The position travels as three doubles, so coordinates keep full precision. The
        // destination uses the same 256 bound here as in encode.
        this(in.m_130242_(), in.m_130242_(), in.m_130242_(), in.m_130136_(256),
                in.readDouble(), in.readDouble(), in.readDouble(),
                in.m_130242_(), in.m_130242_(), in.readBoolean(), in.m_130242_(),
                in.m_130242_(), in.readBoolean());
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130130_(phase);
        out.m_130130_(voyager);
        out.m_130130_(pod);
        out.m_130072_(destination, 256);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.m_130130_(height);
        out.m_130130_(mode);
        out.writeBoolean(far);
        out.m_130130_(ticks);
        out.m_130130_(flight);
        out.writeBoolean(ground);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PodVoyageClient.receive(this));
    }
}
