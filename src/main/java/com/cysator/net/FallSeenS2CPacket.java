/*
 * Tells the client that an entity reached a phase of a fall (TAKEN, GONE, ARRIVED or BACK) at a
 * position, and hands the packet to FallWitness.receive on the client. The position is held as
 * three doubles rather than a Vec3, and place() builds a new Vec3 from them on every call.
 */
package com.cysator.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class FallSeenS2CPacket {

    /**
     * Phase codes carried in phase; the packet does not check that a received phase is one of
     * them.
     */
    public static final int TAKEN = 0;
    public static final int GONE = 1;
    public static final int ARRIVED = 2;
    public static final int BACK = 3;

    private final int entity;
    private final int phase;
    private final double x;
    private final double y;
    private final double z;

    public FallSeenS2CPacket(int entity, int phase, Vec3 place) {
        this.entity = entity;
        this.phase = phase;
        // The three coordinate fields of place are copied into x, y and z, so place must not be
        // null.
        this.x = place.f_82479_;
        this.y = place.f_82480_;
        this.z = place.f_82481_;
    }

    /**
     * Reads entity, phase and then x, y, z, the same order encode writes them.
     */
    public FallSeenS2CPacket(FriendlyByteBuf buf) {
        this.entity = buf.m_130242_();
        this.phase = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.m_130130_(phase);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public int entity() { return entity; }
    public int phase() { return phase; }
    public Vec3 place() { return new Vec3(x, y, z); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.cysator.client.blackhole.FallWitness.receive(this));
        ctx.get().setPacketHandled(true);
    }
}
