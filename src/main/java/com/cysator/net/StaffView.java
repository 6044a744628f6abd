/*
 * Serialises the whole staff panel as one frame. The header values come first, then the technique
 * rows, passage destinations, restorable planets, people and rewind settings, each list preceded
 * by its capped count. read and write walk the sections in the same order, and an enclosing packet
 * calls them at matching positions. clip, which StaffSightView also uses, bounds strings before
 * they are written. row finds one technique row by id once a frame is built.
 */
package com.cysator.net;

import com.cysator.multiverse.PlanetView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * Everything the staff panel shows, in one server-built frame: the bearer
 * header, the technique rows, the passage destinations, the restorable
 * planets, the people list and the rewind settings.
 */
public record StaffView(boolean open,
                        String owner, int tier, int pathStage, int formTier, boolean angel,
                        int teacher, int lessons, int pocketSlots,
                        List<Row> rows,
                        List<Destination> passage,
                        List<PlanetView> restorable,
                        List<Person> people,
                        int rewindSeconds, int rewindDistance, String focus,
                        Component message) {

    /**
     * Cap shared by the rows and passage lists; write clamps to it and read applies it again.
     */
    private static final int MAX_ROWS = 32;
    private static final int MAX_PEOPLE = 64;
    /**
     * Values for Destination.kind.
     */
    public static final int KIND_WHIS = 0;
    public static final int KIND_WAYMARK = 1;
    public static final int KIND_FREE_SLOT = 2;
    public static final int KIND_SANCTUARY = 3;
    public static final int KIND_CALLER = 4;

    /**
     * One technique row. requirement may be null and travels behind a presence flag, while status
     * is always written.
     */
    public record Row(String id, int tier, boolean unlocked, boolean usable,
                      Component requirement, Component status,
                      int cooldownLeft, int cooldownTotal, int costPct) {}

    /**
     * note may be null; it is sent behind a presence flag.
     */
    public record Destination(String label, String key, int symbol, int kind, Component note) {}

    /**
     * watchable and party share one flag byte on the wire.
     */
    public record Person(String name, boolean watchable, boolean party, String world) {}

    public static StaffView read(FriendlyByteBuf in) {
        boolean open = in.readBoolean();
        String owner = in.m_130136_(64);
        int tier = in.m_130242_();
        int pathStage = in.m_130242_();
        int formTier = in.m_130242_();
        boolean angel = in.readBoolean();
        int teacher = in.m_130242_();
        int lessons = in.m_130242_();
        int pocketSlots = in.m_130242_();

        // Each list count is capped before its loop, so a count above the cap never sizes a list
        // larger than write could have produced.
        int n = Math.min(MAX_ROWS, in.m_130242_());
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = in.m_130136_(24);
            int rowTier = in.m_130242_();
            boolean unlocked = in.readBoolean();
            boolean usable = in.readBoolean();
            Component requirement = in.readBoolean() ? in.m_130238_() : null;
            Component status = in.m_130238_();
            int left = in.m_130242_();
            int total = in.m_130242_();
            int costPct = in.m_130242_();
            rows.add(new Row(id, rowTier, unlocked, usable, requirement, status, left, total, costPct));
        }

        n = Math.min(MAX_ROWS, in.m_130242_());
        List<Destination> passage = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String label = in.m_130136_(64);
            String key = in.m_130136_(64);
            int symbol = in.m_130242_();
            int kind = in.m_130242_();
            Component note = in.readBoolean() ? in.m_130238_() : null;
            passage.add(new Destination(label, key, symbol, kind, note));
        }

        // Restorable planets use a literal cap of 96, matching the cap in write.
        n = Math.min(96, in.m_130242_());
        List<PlanetView> restorable = new ArrayList<>(n);
        for (int i = 0; i < n; i++) restorable.add(PlanetView.read(in));

        n = Math.min(MAX_PEOPLE, in.m_130242_());
        List<Person> people = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = in.m_130136_(64);
            // Bit 1 is watchable and bit 2 is party; a flags byte of 3 sets both.
            int flags = in.readByte();
            people.add(new Person(name, (flags & 1) != 0, (flags & 2) != 0, in.m_130136_(64)));
        }

        // Rewind values travel shifted by one so that -1 fits an unsigned var-int.
        int seconds = in.m_130242_() - 1;
        int distance = in.m_130242_() - 1;
        String focus = in.m_130136_(24);
        Component message = in.readBoolean() ? in.m_130238_() : null;
        return new StaffView(open, owner, tier, pathStage, formTier, angel, teacher, lessons,
                pocketSlots, rows, passage, restorable, people, seconds, distance, focus, message);
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(open);
        out.m_130072_(clip(owner, 64), 64);
        out.m_130130_(tier);
        out.m_130130_(pathStage);
        out.m_130130_(formTier);
        out.writeBoolean(angel);
        out.m_130130_(teacher);
        out.m_130130_(lessons);
        out.m_130130_(pocketSlots);

        int n = Math.min(MAX_ROWS, rows.size());
        out.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            // The row id is bounded at 24, the same bound read uses.
            out.m_130072_(r.id(), 24);
            out.m_130130_(r.tier());
            out.writeBoolean(r.unlocked());
            out.writeBoolean(r.usable());
            // The flag is written first so read knows whether a component follows.
            out.writeBoolean(r.requirement() != null);
            if (r.requirement() != null) out.m_130083_(r.requirement());
            out.m_130083_(r.status());
            // Negative cooldown and cost values are sent as 0.
            out.m_130130_(Math.max(0, r.cooldownLeft()));
            out.m_130130_(Math.max(0, r.cooldownTotal()));
            out.m_130130_(Math.max(0, r.costPct()));
        }

        n = Math.min(MAX_ROWS, passage.size());
        out.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Destination d = passage.get(i);
            out.m_130072_(clip(d.label(), 64), 64);
            out.m_130072_(clip(d.key(), 64), 64);
            out.m_130130_(d.symbol());
            out.m_130130_(d.kind());
            out.writeBoolean(d.note() != null);
            if (d.note() != null) out.m_130083_(d.note());
        }

        n = Math.min(96, restorable.size());
        out.m_130130_(n);
        for (int i = 0; i < n; i++) restorable.get(i).write(out);

        n = Math.min(MAX_PEOPLE, people.size());
        out.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Person p = people.get(i);
            out.m_130072_(clip(p.name(), 64), 64);
            // Packs the two booleans into one byte; watchable and party together give 1 | 2 = 3.
            out.writeByte((p.watchable() ? 1 : 0) | (p.party() ? 2 : 0));
            out.m_130072_(clip(p.world(), 64), 64);
        }

        // Shifted by one to match read: -1 is sent as 0 and read back as -1. Any value below -1 is
        // also sent as 0, so it too comes back as -1.
        out.m_130130_(Math.max(0, rewindSeconds + 1));
        out.m_130130_(Math.max(0, rewindDistance + 1));
        out.m_130072_(clip(focus, 24), 24);
        out.writeBoolean(message != null);
        if (message != null) out.m_130083_(message);
    }

    public Row row(String id) {
        // Scans the full list and returns the first row whose id equals the argument, or null when
        // none matches; a null argument also yields null, because equals returns false for null.
        for (Row r : rows) if (r.id().equals(id)) return r;
        return null;
    }

    /**
     * Null becomes an empty string, and longer text keeps its first max characters, so
     * clip("abcdef", 4) gives "abcd". It is package-private so that StaffSightView can share it.
     */
    static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
