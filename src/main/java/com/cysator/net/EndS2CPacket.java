/*
 * Sends the client a what code (BEGIN, RESTORED or LIST) and up to 256 entries for EndScenes.told.
 * Each entry is a positioned object with an id, a seed, a radius, a kind, a palette, an age, a
 * picture, two names and three more floats, sx, sy and sz. The compact constructor is the single
 * gate for the list: it turns null into an empty list and keeps only the first 256, so encode
 * never writes more entries than read accepts.
 */
package com.cysator.net;

import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

public record EndS2CPacket(int what, List<Entry> entries) {

    public static final int BEGIN = 0;
    public static final int RESTORED = 1;
    public static final int LIST = 2;

    /** Most entries one packet carries. */
    private static final int MOST = 256;

    public record Entry(long id, long seed, double x, double y, double z, float radius,
                        int kind, int palette, long age, int picture,
                        String name, String destroyer,
                        float sx, float sy, float sz) {

        Entry(net.minecraft.network.FriendlyByteBuf buf) {
            this(buf.readLong(), buf.readLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_(),
                    buf.m_130136_(64), buf.m_130136_(64),
                    buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        void encode(net.minecraft.network.FriendlyByteBuf buf) {
            buf.writeLong(id); buf.writeLong(seed);
            buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); buf.writeFloat(radius);
            // A negative age, and on the next line a negative picture, is written as 0, so an age
            // of -5 arrives as 0.
            buf.m_130130_(kind); buf.m_130130_(palette); buf.m_130103_(Math.max(0, age));
            buf.m_130130_(Math.max(0, picture)); buf.m_130072_(clip(name), 64); buf.m_130072_(clip(destroyer), 64);
            buf.writeFloat(sx); buf.writeFloat(sy); buf.writeFloat(sz);
        }

        /**
         * Null becomes an empty string and anything past 64 characters is cut, matching the
         * 64-character limit the reader passes; a 70-character name arrives as its first 64.
         */
        private static String clip(String s) { return s == null ? "" : s.length() > 64 ? s.substring(0, 64) : s; }
    }

    public EndS2CPacket {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet.
        entries = entries == null ? List.of() : List.copyOf(entries.size() > MOST ? entries.subList(0, MOST) : entries);
    }

    public EndS2CPacket(net.minecraft.network.FriendlyByteBuf buf) {
        this(buf.m_130242_(), read(buf));
    }

    private static List<Entry> read(net.minecraft.network.FriendlyByteBuf buf) {
        // The count is clamped to 0..256 before the loop, so a negative count reads no entries.
        int n = Math.max(0, Math.min(MOST, buf.m_130242_()));
        List<Entry> out = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new Entry(buf));
        return out;
    }

    public void encode(net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130130_(what);
        buf.m_130130_(entries.size());
        for (Entry e : entries) e.encode(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.cysator.client.space.end.EndScenes.told(this));
        // The packet is marked handled on both sides, whether or not the client call ran.
        ctx.get().setPacketHandled(true);
    }
}
