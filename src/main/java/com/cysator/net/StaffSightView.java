/*
 * Packs the staff's sight view of a watched target. It holds the target's state and position, a
 * square plot of side cells with one height byte and one colour byte per cell, and up to 32 marks
 * for nearby presences. Enclosing packets call read and write at matching stream positions. write
 * caps the side and the mark count, and read applies the same caps. ended builds the empty reply,
 * with live false and every array and list empty.
 */
package com.cysator.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The staff's sight view: the watched target's state, a height and colour
 * plot of the ground around it, and marks for nearby presences.
 */
public record StaffSightView(boolean live, String name, String world,
                             double x, double y, double z, float yaw,
                             float health, float ki, int ticksLeft,
                             int gridX, int gridY, int gridZ, int side,
                             byte[] heights, byte[] colours, List<Mark> marks) {

    /**
     * Largest plot side; a full plot is 41 × 41 = 1681 cells in each array.
     */
    public static final int MAX_SIDE = 41;
    /**
     * Most marks sent; write drops any beyond this count.
     */
    public static final int MAX_MARKS = 32;

    /** Mark kinds. */
    public static final int WATCHED = 0;
    public static final int PLAYER = 1;
    public static final int FOE = 2;
    public static final int CREATURE = 3;
    public static final int GREAT_FOE = 4;

    /** One presence on the plot: its offset, kind, height and label. */
    public record Mark(float dx, float dy, float dz, int kind, float height, String label) {}

    /** The reply for a view that is no longer live. */
    public static StaffSightView ended() {
        // Side 0 with two empty arrays passes the size check in write, so the header count is 0
        // and no plot bytes follow.
        return new StaffSightView(false, "", "", 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, new byte[0], new byte[0], List.of());
    }

    public static StaffSightView read(FriendlyByteBuf in) {
        boolean live = in.readBoolean();
        String name = in.m_130136_(64);
        String world = in.m_130136_(64);
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        float yaw = in.readFloat();
        float health = in.readFloat();
        float ki = in.readFloat();
        int left = in.m_130242_();
        int gx = in.readInt();
        int gy = in.readInt();
        int gz = in.readInt();
        // The side is capped before the arrays are sized, so each array is at most 1681 bytes.
        // Both arrays are then filled from the stream in full, heights first, in the order write
        // emits them.
        int n = Math.min(MAX_SIDE, in.m_130242_());
        byte[] heights = new byte[n * n];
        byte[] colours = new byte[n * n];
        in.readBytes(heights);
        in.readBytes(colours);
        int m = Math.min(MAX_MARKS, in.m_130242_());
        List<Mark> marks = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            // kind travels as a single byte, matching writeByte in write; the defined kinds 0 to 4
            // fit. Labels are bounded at 48.
            marks.add(new Mark(in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readByte(), in.readFloat(), in.m_130136_(48)));
        }
        return new StaffSightView(live, name, world, x, y, z, yaw, health, ki,
                left, gx, gy, gz, n, heights, colours, marks);
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(live);
        out.m_130072_(StaffView.clip(name, 64), 64);
        out.m_130072_(StaffView.clip(world, 64), 64);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(health);
        out.writeFloat(ki);
        // A negative ticksLeft is sent as 0.
        out.m_130130_(Math.max(0, ticksLeft));
        out.writeInt(gridX);
        out.writeInt(gridY);
        out.writeInt(gridZ);
        // With a side of 50, n becomes 41, so each array must hold exactly 1681 bytes to pass the
        // check below.
        int n = Math.min(MAX_SIDE, side);
        // The payload must match its own header or the reader mis-slices the
        // stream — degrade to an empty plot rather than corrupt the stream.
        boolean ok = heights.length == n * n && colours.length == n * n;
        // When ok is false, a count of 0 is written, so read allocates empty arrays and reads no
        // plot bytes.
        out.m_130130_(ok ? n : 0);
        if (ok) {
            out.writeBytes(heights);
            out.writeBytes(colours);
        }
        // Only the first 32 marks are written, and the count written matches the marks that
        // follow.
        int m = Math.min(MAX_MARKS, marks.size());
        out.m_130130_(m);
        for (int i = 0; i < m; i++) {
            Mark mark = marks.get(i);
            out.writeFloat(mark.dx());
            out.writeFloat(mark.dy());
            out.writeFloat(mark.dz());
            out.writeByte(mark.kind());
            out.writeFloat(mark.height());
            out.m_130072_(StaffView.clip(mark.label(), 48), 48);
        }
    }
}
