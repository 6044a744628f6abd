/*
 * Tells a watching client about one travel event: its phase, the pod and rider ids, a position and
 * a heading, then lead and tint. The Vec3 constructor flattens both vectors into six fields for
 * the wire, and place() and heading() rebuild them on the client. handle dispatches on the client
 * dist and then marks the packet handled.
 */
package com.cysator.net;

import com.cysator.client.travel.TravelWitness;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Tells a witness about a travel: its {@link #phase}, the pod and rider ids,
 * the place ({@code x}{@code y}{@code z}), the heading ({@code dx}{@code dy}{@code dz}), and
 * {@code lead}/{@code tint}.
 */
public record TravelSeenS2CPacket(int phase, int pod, int rider,
                                  double x, double y, double z,
                                  float dx, float dy, float dz,
                                  int lead, int tint) {

    /** The traveller left this point. */
    public static final int DEPART = 0;

    /** The traveller arrived at this point. */
    public static final int ARRIVE = 1;

    /** The traveller stays where it is. */
    public static final int STAY = 2;

    /** Builds the packet from a place and a heading vector. */
    public TravelSeenS2CPacket(int phase, int pod, int rider, Vec3 place, Vec3 heading, int lead, int tint) {
        // Position stays double but the heading is narrowed to float, so a heading component of
        // 0.1 comes back from heading() as about 0.10000000149.
        this(phase, pod, rider,
                place.f_82479_, place.f_82480_, place.f_82481_,
                (float) heading.f_82479_, (float) heading.f_82480_, (float) heading.f_82481_,
                lead, tint);
    }

    public TravelSeenS2CPacket(FriendlyByteBuf buf) {
        // Fields are read in declaration order, matching encode: three ids, three doubles, three
        // floats, then lead and tint.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(phase);
        buf.m_130130_(pod);
        buf.m_130130_(rider);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.m_130130_(lead);
        buf.writeInt(tint);
    }

    /** The place carried by the packet. */
    public Vec3 place() {
        // Builds a new Vec3 on each call rather than holding one.
        return new Vec3(x, y, z);
    }

    /** The heading carried by the packet. */
    public Vec3 heading() {
        return new Vec3(dx, dy, dz);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TravelWitness.receive(this));
        // Marking the packet handled happens on whichever dist runs handle, after the client-only
        // dispatch.
        context.get().setPacketHandled(true);
    }
}
