/*
 * Tells the client how to present a black-hole throw in one of four phases. Begin and preview
 * carry the hole position, a tick count and a Destination describing the target. End and cancel
 * carry only the phase and fill every other field with zeros and Destination.NONE. Encode and the
 * buffer constructor both branch on phase, so the body is written and read only for BEGIN and
 * PREVIEW, in the same field order. handle passes the decoded packet to
 * BlackHoleRiftClient.receive on the client.
 */
package com.cysator.net;

import com.cysator.client.BlackHoleRiftClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client presentation command for the black-hole throw.
 *
 *  <pre>{@code
 *    varint phase      0 = begin, 1 = end, 2 = cancel, 3 = preview
 *    -- begin and preview only --
 *       double x, y, z
 *       varint ticks
 *       varint universe
 *       long planet, seed
 *       varint kind
 *       int palette
 *       utf name
 *       float radius
 *       double cx, cy, cz
 *       double vx, vy, vz
 *       float lx, ly, lz
 *  }</pre>
 */
public final class BlackHoleRiftS2CPacket {
    public static final int BEGIN = 0;
    public static final int END = 1;
    public static final int CANCEL = 2;
    /** Carries the same body as {@link #BEGIN}. */
    public static final int PREVIEW = 3;

    public record Destination(int universe, long planet, long seed, int kind, int palette,
                              String name, float radius, Vec3 centre, Vec3 vantage, Vec3 light) {
        /**
         * Shared placeholder used by end, cancel and the decoding of bodiless phases, so
         * destination is never null on those paths.
         */
        public static final Destination NONE = new Destination(0, 0L, 0L, 0, 0, "",
                68f, Vec3.f_82478_, Vec3.f_82478_, new Vec3(-0.5, 0.3, 0.8).m_82541_());
    }

    private final int phase;
    private final double x;
    private final double y;
    private final double z;
    private final int ticks;
    private final Destination destination;

    private BlackHoleRiftS2CPacket(int phase, double x, double y, double z, int ticks,
                                   Destination destination) {
        this.phase = phase;
        this.x = x;
        this.y = y;
        this.z = z;
        this.ticks = ticks;
        this.destination = destination;
    }

    public static BlackHoleRiftS2CPacket begin(Vec3 hole, int ticks, Destination destination) {
        return new BlackHoleRiftS2CPacket(BEGIN, hole.f_82479_, hole.f_82480_, hole.f_82481_, ticks, destination);
    }

    public static BlackHoleRiftS2CPacket preview(Vec3 hole, int ticks, Destination destination) {
        return new BlackHoleRiftS2CPacket(PREVIEW, hole.f_82479_, hole.f_82480_, hole.f_82481_, ticks, destination);
    }

    public static BlackHoleRiftS2CPacket end() {
        return new BlackHoleRiftS2CPacket(END, 0, 0, 0, 0, Destination.NONE);
    }

    public static BlackHoleRiftS2CPacket cancel() {
        return new BlackHoleRiftS2CPacket(CANCEL, 0, 0, 0, 0, Destination.NONE);
    }

    public BlackHoleRiftS2CPacket(FriendlyByteBuf buf) {
        this.phase = buf.m_130242_();
        // Any other phase, including an unknown number, reads nothing further and gets the zeroed
        // fields and NONE.
        if (phase == BEGIN || phase == PREVIEW) {
            this.x = buf.readDouble();
            this.y = buf.readDouble();
            this.z = buf.readDouble();
            this.ticks = buf.m_130242_();
            // Reads follow encode's order exactly: universe, planet, seed, kind, palette, name,
            // radius, then centre and vantage as doubles and light as floats. Java's left-to-right
            // argument evaluation keeps that order.
            this.destination = new Destination(buf.m_130242_(), buf.readLong(), buf.readLong(),
                    buf.m_130242_(), buf.readInt(), buf.m_130136_(128), buf.readFloat(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));
        } else {
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.ticks = 0;
            this.destination = Destination.NONE;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(phase);
        if (phase == BEGIN || phase == PREVIEW) {
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.m_130130_(ticks);
            Destination d = destination;
            buf.m_130130_(d.universe());
            buf.writeLong(d.planet());
            buf.writeLong(d.seed());
            buf.m_130130_(d.kind());
            buf.writeInt(d.palette());
            // A null name is sent as empty. A name longer than 120 characters is cut to its first
            // 120, which is under the 128 limit both sides pass; for example, a 130-character name
            // arrives as 120.
            String name = d.name() == null ? "" : d.name();
            buf.m_130072_(name.length() > 120 ? name.substring(0, 120) : name, 128);
            buf.writeFloat(d.radius());
            buf.writeDouble(d.centre().f_82479_);
            buf.writeDouble(d.centre().f_82480_);
            buf.writeDouble(d.centre().f_82481_);
            buf.writeDouble(d.vantage().f_82479_);
            buf.writeDouble(d.vantage().f_82480_);
            buf.writeDouble(d.vantage().f_82481_);
            // Light is narrowed to float on the wire, so the client gets it at float precision
            // while centre and vantage keep full double precision.
            buf.writeFloat((float) d.light().f_82479_);
            buf.writeFloat((float) d.light().f_82480_);
            buf.writeFloat((float) d.light().f_82481_);
        }
    }

    public int phase() { return phase; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public int ticks() { return ticks; }
    public Destination destination() { return destination; }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlackHoleRiftClient.receive(this));
    }
}
