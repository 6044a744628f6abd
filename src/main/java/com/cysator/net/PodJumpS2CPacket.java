/*
 * Signals one phase of a pod's jump to PodJumpClient on the client: phase, universe, a tick count,
 * from, kind and a name. All six fields are written and read in the same order.
 */
package com.cysator.net;

import com.cysator.client.PodJumpClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a phase of a pod's jump between universes.
 */
public record PodJumpS2CPacket(int phase, int universe, int ticks, int from, int kind, String name) {
    /**
     * Values for phase; the record stores a plain int, so any other number passes through as is.
     */
    public static final int BEGIN = 0;
    public static final int END = 1;
    public static final int CANCEL = 2;
    public static final int LAUNCHING = 3;
    /**
     * Values for kind.
     */
    public static final int KIND_JUMP = 0;
    public static final int KIND_FOLD = 1;

    /** A plain jump with no origin and no name. */
    public PodJumpS2CPacket(int phase, int universe, int ticks) {
        // Fills from with 0, kind with KIND_JUMP and name with an empty string, so encode gets a
        // non-null name on this path.
        this(phase, universe, ticks, 0, KIND_JUMP, "");
    }

    public PodJumpS2CPacket(FriendlyByteBuf in) {
        this(in.m_130242_(), in.m_130242_(), in.m_130242_(),
                in.m_130242_(), in.m_130242_(), in.m_130136_(96));
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130130_(phase);
        out.m_130130_(universe);
        out.m_130130_(ticks);
        out.m_130130_(from);
        out.m_130130_(kind);
        // A null name is sent empty and a name over 96 characters is cut to 96, matching the bound
        // the reader passes.
        out.m_130072_(name == null ? "" : (name.length() > 96 ? name.substring(0, 96) : name), 96);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PodJumpClient.receive(this));
    }
}
