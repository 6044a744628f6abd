/*
 * Serialises one staff effect as a flat record of kind, two entity ids, a position, size, duration
 * and colour. read and write take a buffer rather than owning a packet, so an enclosing packet
 * must call them at matching positions in its own stream.
 */
package com.cysator.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One staff effect: its kind, the entities involved, where it plays, its
 * size, duration and colour.
 */
public record StaffFx(int kind, int bearer, int subject,
                      double x, double y, double z, float size, int ticks, int colour) {

    /**
     * Values for kind; read accepts any int, so an unknown kind passes through unchanged.
     */
    public static final int MEND = 1;
    public static final int PASSAGE_GATHER = 2;
    public static final int PASSAGE_LEAVE = 3;
    public static final int PASSAGE_ARRIVE = 4;
    public static final int PASSAGE_BROKEN = 5;
    public static final int WARD = 6;
    public static final int WARD_STRUCK = 7;
    public static final int WARD_GONE = 8;
    public static final int STILL = 9;
    public static final int DO_OVER = 10;
    public static final int RESTORE = 11;
    public static final int ORB = 12;
    public static final int REFUSED = 13;

    /**
     * Fields are read in the exact order write emits them; the position keeps full double
     * precision.
     */
    public static StaffFx read(FriendlyByteBuf in) {
        return new StaffFx(in.m_130242_(), in.m_130242_(), in.m_130242_(),
                in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.m_130242_(), in.readInt());
    }

    public void write(FriendlyByteBuf out) {
        out.m_130130_(kind);
        out.m_130130_(bearer);
        out.m_130130_(subject);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(size);
        // A negative duration is sent as 0, so a ticks of -5 reads back as 0.
        out.m_130130_(Math.max(0, ticks));
        out.writeInt(colour);
    }
}
