/*
 * Carries the guide's view to GuideClient.receive: a mode (INDEX, TOUR or OFFER), a focus id, how
 * many asks are left, a list of entries, and a saga name. Each entry has an id, an off flag and a
 * command count. The compact constructor fills in defaults, so encode can rely on focus, entries
 * and spaceSaga never being null.
 */
package com.cysator.net;

import com.cysator.client.guide.GuideClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The guide's view for the client. The number of entries and the length of
 * each string are capped.
 */
public record GuideViewS2CPacket(int mode, String focus, int asksLeft,
                                  List<Entry> entries, String spaceSaga) {

    public static final int INDEX = 0;
    public static final int TOUR = 1;
    public static final int OFFER = 2;

    private static final int MAX_ENTRIES = 128;
    private static final int MAX_ID = 48;

    public record Entry(String id, boolean off, int commands) {}

    public GuideViewS2CPacket {
        focus = focus == null ? "" : focus;
        entries = entries == null ? List.of() : List.copyOf(entries);
        // Both null and empty become saiyan_saga, so an empty saga name always arrives as
        // saiyan_saga.
        spaceSaga = (spaceSaga == null || spaceSaga.isEmpty()) ? "saiyan_saga" : spaceSaga;
    }

    public GuideViewS2CPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads follow encode's order: mode, focus,
        // asksLeft, the entries, then the saga.
        this(buf.m_130242_(), buf.m_130136_(MAX_ID), buf.m_130242_(), readEntries(buf), buf.m_130136_(MAX_ID));
    }

    private static List<Entry> readEntries(FriendlyByteBuf buf) {
        // Every sent entry is read, so the fields after the list stay aligned;
        // only the first MAX_ENTRIES are kept.
        int sent = buf.m_130242_();
        // The capacity is clamped to 0..128; a negative count also skips the loop below and leaves
        // the list empty.
        List<Entry> kept = new ArrayList<>(Math.min(MAX_ENTRIES, Math.max(0, sent)));
        for (int i = 0; i < sent; i++) {
            Entry entry = new Entry(buf.m_130136_(MAX_ID), buf.readBoolean(), buf.m_130242_());
            if (i < MAX_ENTRIES) kept.add(entry);
        }
        return kept;
    }

    /**
     * Cuts text to 48 characters before it is written, matching the MAX_ID limit the reader
     * passes.
     */
    private static String cut(String text) {
        return text.length() > MAX_ID ? text.substring(0, MAX_ID) : text;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        buf.m_130072_(cut(focus), MAX_ID);
        buf.m_130130_(asksLeft);
        // Only the first 128 entries are written, and the count sent is that capped number, so 200
        // entries go out as 128.
        int n = Math.min(MAX_ENTRIES, entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry entry = entries.get(i);
            buf.m_130072_(cut(entry.id()), MAX_ID);
            buf.writeBoolean(entry.off());
            buf.m_130130_(entry.commands());
        }
        buf.m_130072_(cut(spaceSaga), MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuideClient.receive(this));
    }
}
