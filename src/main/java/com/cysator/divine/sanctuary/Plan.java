/*
 * Holds a sparse block layout for a 256-block-square realm, along with named spots and a ring
 * radius that other code reads and sets directly. `set` turns each block-state string into a short
 * id through `id`, then writes that id into a 4096-entry section inside a per-chunk column.
 * Columns and sections are created only when a non-empty state is written. `get`, `empty` and
 * `top` read the same arrays back, and `blocks` tracks how many cells are non-empty. `palette`,
 * `chunkKeys` and `chunk` hand out the stored structures so callers can walk every filled chunk.
 */
package com.cysator.divine.sanctuary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sparse block layout for a realm, stored per chunk column and per 16-block section, with block
 * states kept in a shared palette.
 */
public final class Plan {
    public static final int MIN_Y = 0;

    public static final int MAX_Y = 255;
    /** Realms are centered on the origin: a 256-block square. */
    public static final int HALF = 128;

    /**
     * 255 / 16 + 1 gives 16 sections per column, so section index y >> 4 covers every y from 0 to
     * 255.
     */
    private static final int SECTIONS = MAX_Y / 16 + 1;

    /** A block position with a facing yaw. */
    public record Spot(int x, int y, int z, float yaw) {}

    /** chunkKey → [section] → short[4096] indexed ((y&15)<<8)|((z&15)<<4)|(x&15). */
    private final Map<Long, short[][]> chunks = new HashMap<>();
    /**
     * A section stores an index into this list, and `ids` maps each state back to that index.
     * Entries are only ever appended, so an id means the same state for the life of the plan.
     */
    private final List<String> palette = new ArrayList<>();
    private final Map<String, Short> ids = new HashMap<>();
    /**
     * Counts cells holding a non-zero id; only `set` changes it.
     */
    private int blocks;

    public final int universe;
    public final String theme;

    public Spot arrival = new Spot(0, 101, 0, 180f), god = new Spot(0, 101, 0, 0f),
                angel = new Spot(0, 101, 0, 0f), ring = new Spot(0, 101, 0, 0f), board = new Spot(0, 101, 0, 0f),
                air = new Spot(0, 180, 0, 180f), seatView = new Spot(0, 101, 0, 180f);
    public int ringRadius = 10;

    public Plan(int universe, String theme) {
        this.universe = universe;
        this.theme = theme;
        // Reserving index 0 lets a newly allocated, zero-filled section read as all empty.
        palette.add(""); // id 0 is empty
    }

    // ── chunk keying ──────────────────────────────────────────────────────────

    public static long key(int cx, int cz) { return (long) cx << 32 ^ (cz & 0xffff_ffffL); }
    /**
     * `key` puts cx in the high 32 bits and the masked cz in the low 32. For cx=-1, cz=2 the key
     * is 0xFFFFFFFF00000002; the arithmetic shift here returns -1, and `chunkZ`'s cast returns 2.
     */
    public static int chunkX(long key) { return (int) (key >> 32); }
    public static int chunkZ(long key) { return (int) key; }

    // ── blocks ────────────────────────────────────────────────────────────────

    private short id(String state) {
        // Returns the existing id for a known state, or appends the state and returns its new
        // index.
        Short known = ids.get(state);
        if (known != null) return known;
        short next = (short) palette.size();
        palette.add(state);
        ids.put(state, next);
        return next;
    }

    public boolean inside(int x, int y, int z) {
        // Keeps x and z within -128..127 and y within 0..255.
        return x >= -HALF && x < HALF && z >= -HALF && z < HALF && y >= MIN_Y && y <= MAX_Y;
    }

    /** A null or empty state clears. Clearing never allocates a column or section. */
    public void set(int x, int y, int z, String state) {
        // Writes outside the realm are dropped without any signal.
        if (!inside(x, y, z)) return;
        boolean clear = state == null || state.isEmpty();
        // The shift floors for negative coordinates too: x=-1 lands in chunk -1 at local x 15.
        long key = key(x >> 4, z >> 4);
        short[][] column = chunks.get(key);
        if (column == null) {
            if (clear) return;
            column = new short[SECTIONS][];
            chunks.put(key, column);
        }
        short[] section = column[y >> 4];
        if (section == null) {
            if (clear) return;
            section = new short[4096];
            column[y >> 4] = section;
        }
        // For x=-1, y=100, z=5 the index is (4<<8)|(5<<4)|15 = 1119.
        int at = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        short before = section[at];
        short now = clear ? 0 : id(state);
        // The count moves only on empty/non-empty transitions; replacing one state with another
        // leaves it unchanged.
        if (before == 0 && now != 0) blocks++;
        else if (before != 0 && now == 0) blocks--;
        section[at] = now;
    }

    public String get(int x, int y, int z) {
        if (!inside(x, y, z)) return null;
        short[][] column = chunks.get(key(x >> 4, z >> 4));
        // A missing column or section reads as empty, and empty is always reported as null.
        if (column == null || column[y >> 4] == null) return null;
        short id = column[y >> 4][((y & 15) << 8) | ((z & 15) << 4) | (x & 15)];
        return id == 0 ? null : palette.get(id);
    }

    public boolean empty(int x, int y, int z) { return get(x, y, z) == null; }

    /** Height of the topmost set block in the column; -1 if the column is empty or outside. */
    public int top(int x, int z) {
        // Only x and z are checked here, since the column scan covers every y.
        if (!inside(x, MIN_Y, z)) return -1;
        short[][] column = chunks.get(key(x >> 4, z >> 4));
        if (column == null) return -1;
        int lx = x & 15, lz = z & 15;
        // Scans sections from the top down and each section from y 15 down; the first non-zero
        // cell wins. For s=6, y=4 that returns 100.
        for (int s = SECTIONS - 1; s >= 0; s--) {
            short[] section = column[s];
            if (section == null) continue;
            for (int y = 15; y >= 0; y--)
                if (section[y << 8 | lz << 4 | lx] != 0) return s << 4 | y;
        }
        // Also reached when sections exist but every cell was cleared, because clearing never
        // frees a section.
        return -1;
    }

    public int blocks() { return blocks; }
    /**
     * Returns the plan's own list, so section ids index straight into it.
     */
    public List<String> palette() { return palette; }
    public List<Long> chunkKeys() { return new ArrayList<>(chunks.keySet()); }
    /**
     * Returns the plan's own array, indexed as described on `chunks`; null for a key with no
     * blocks.
     */
    public short[][] chunk(long key) { return chunks.get(key); }
}
