/*
 * Carries one ladder node between server and client as plain data. encode and decode must write
 * and read the same fields in the same order, including the capped id lists and the requirement
 * list. Strings are cut to MAX_TEXT before writing. Counts are limited to 32 ids per list and 24
 * requirements, and anything beyond those limits is dropped. AscensionLayout reads chapter, group,
 * slot and depth to place each card.
 */
package com.cysator.tree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * One thing on the ladders, exactly as the server sent it.
 *
 * <p>This is data, not logic: it carries what the server transmitted and shapes nothing.
 */
public final class AscensionNode {
    /**
     * Node kinds, carried in kind and sent as a single byte.
     */
    public static final int FORM = 0, LINE = 1, MASTER = 2, SKILL = 3,
        REGIMEN = 4, GODKI = 5, ANGEL = 6, DESTROYER = 7, UNIVERSE = 8, SAGA = 9;

    /** Mastery sits *between* the first acts and the gods. */
    public static final int C_FORMS = 0, C_SKILLS = 1, C_MASTERY = 2, C_GODS = 3,
        C_WORLDS = 4, C_STORY = 5;

    /** The view has to draw a banner, so the labels live here too. */
    public static final String[] CHAPTERS =
        {"forms", "skills", "mastery", "gods", "worlds", "story"};

    /**
     * Ordered so that comparing with >= works: owned() is true for both OWNED and MASTERED.
     */
    public static final int LOCKED = 0, REACHABLE = 1, OWNED = 2, MASTERED = 3;

    /**
     * Requirement kinds for Req.kind. Only R_TEXT carries a component on the wire.
     */
    public static final int R_LEVEL = 0, R_MASTERY = 1, R_NODE = 2, R_QUEST = 3, R_SAGA = 4,
        R_TP = 5, R_TEXT = 6, R_MASTER = 7, R_SALE = 8, R_PROGRESS = 9;

    /**
     * One requirement, with the thing it actually asks for.
     * {@code text} is only meaningful for {@link #R_TEXT}; leave it {@code null} for the rest.
     */
    public record Req(int kind, String a, String b,
                      long have, long need, boolean met, Component text) {
        /**
         * Null a or b becomes "" and a null text becomes a default component, so the accessors
         * never return null, including after decode.
         */
        public Req {
            a = a == null ? "" : a;
            b = b == null ? "" : b;
            text = text == null ? Component.m_237119_() : text;
        }

        /**
         * Leaves b empty and text null, so it suits every kind except R_TEXT.
         */
        public static Req of(int kind, String a, long have, long need, boolean met) {
            return new Req(kind, a, "", have, need, met, null);
        }
    }

    public final String id;
    public final int kind;
    public final int chapter;
    /** The line this belongs to, and so which column it stands in. */
    public final String group;

    /** Which rung of its line it sits on, and which slot across. Both from the server. */
    public int depth;
    /**
     * Mutable, unlike the identity fields, so place() can set slot and depth after construction.
     */
    public int slot;

    /** What it costs, or -1 if this isn't a trade. */
    public long cost = -1;
    /** Your progress toward it, and what it wants, where that is a single number. */
    public long have;
    /**
     * The encoder clamps have and need at 0, so a negative value arrives at the client as 0.
     */
    public long need;

    /** The thing being claimed. */
    public String arg = "";

    /**
     * Sent as a byte and compared with the state constants.
     */
    public int state = LOCKED;

    /** What it grows out of, what it leads to, and what it wants -- all of it, by id. */
    public final List<String> from = new ArrayList<>();
    public final List<String> links = new ArrayList<>();
    /**
     * Only the first 24 requirements reach the client.
     */
    public final List<Req> reqs = new ArrayList<>();

    /** The other half of a both/or -- either of these opens the same next thing. */
    public final List<String> also = new ArrayList<>();
    /** Why this can't also be held, if it's a fork you've already taken the other side of. */
    public String exclusive = "";

    public AscensionNode(String id, int kind, int chapter, String group) {
        this.id = id;
        this.kind = kind;
        this.chapter = chapter;
        this.group = group;
    }

    public boolean owned() { return state >= OWNED; }

    /**
     * Returns this so that placement can be chained onto construction.
     */
    public AscensionNode place(int depth, int slot) {
        this.depth = depth;
        this.slot = slot;
        return this;
    }

    /**
     * Also passed as the length limit on every string write and read, so cut() keeps writes within
     * what decode accepts.
     */
    private static final int MAX_TEXT = 96;

    private static String cut(String value) {
        return value == null ? "" : value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    /** Packet codec -- the exact mirror of {@link #decode}. */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(cut(id), MAX_TEXT);
        buf.writeByte(kind);
        buf.writeByte(chapter);
        buf.m_130072_(cut(group), MAX_TEXT);
        buf.m_130130_(depth);
        buf.m_130130_(slot);
        buf.writeByte(state);
        // Sent shifted up by one so that the "no cost" value -1 becomes 0, and decode subtracts 1
        // again. Any value below -1 arrives as -1.
        buf.m_130103_(Math.max(-1, cost) + 1);
        buf.m_130103_(Math.max(0, have));
        buf.m_130103_(Math.max(0, need));
        buf.m_130072_(cut(arg), MAX_TEXT);
        buf.m_130072_(cut(exclusive), MAX_TEXT);
        writeIds(buf, from);
        writeIds(buf, links);
        writeIds(buf, also);
        // Requirements past the 24th are dropped silently. decode caps at the same number.
        int shown = Math.min(24, reqs.size());
        buf.m_130130_(shown);
        for (int i = 0; i < shown; i++) {
            Req r = reqs.get(i);
            buf.writeByte(r.kind());
            buf.m_130072_(cut(r.a()), MAX_TEXT);
            buf.m_130072_(cut(r.b()), MAX_TEXT);
            buf.m_130103_(Math.max(0, r.have()));
            buf.m_130103_(Math.max(0, r.need()));
            buf.writeBoolean(r.met());
            // Only text requirements carry their component.
            if (r.kind() == R_TEXT) buf.m_130083_(r.text());
        }
    }

    private static void writeIds(FriendlyByteBuf buf, List<String> ids) {
        // Ids past the 32nd are dropped. readIds applies the same limit.
        int shown = Math.min(32, ids.size());
        buf.m_130130_(shown);
        for (int i = 0; i < shown; i++) buf.m_130072_(cut(ids.get(i)), MAX_TEXT);
    }

    private static void readIds(FriendlyByteBuf buf, List<String> into) {
        // The count is clamped to 0 to 32, so a negative count reads nothing.
        int count = Math.max(0, Math.min(32, buf.m_130242_()));
        for (int i = 0; i < count; i++) into.add(buf.m_130136_(MAX_TEXT));
    }

    public static AscensionNode decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, which keeps these reads in the order encode
        // wrote id, kind, chapter and group.
        AscensionNode n = new AscensionNode(buf.m_130136_(MAX_TEXT), buf.readByte(),
            buf.readByte(), buf.m_130136_(MAX_TEXT));
        n.depth = buf.m_130242_();
        n.slot = buf.m_130242_();
        n.state = buf.readByte();
        // Restores the -1 "no cost" value from the shifted encoding.
        n.cost = buf.m_130258_() - 1;
        n.have = buf.m_130258_();
        n.need = buf.m_130258_();
        n.arg = buf.m_130136_(MAX_TEXT);
        n.exclusive = buf.m_130136_(MAX_TEXT);
        readIds(buf, n.from);
        readIds(buf, n.links);
        readIds(buf, n.also);

        int count = Math.max(0, Math.min(24, buf.m_130242_()));
        for (int i = 0; i < count; i++) {
            int kind = buf.readByte();
            String a = buf.m_130136_(MAX_TEXT);
            String b = buf.m_130136_(MAX_TEXT);
            long have = buf.m_130258_();
            long need = buf.m_130258_();
            boolean met = buf.readBoolean();
            // Only text requirements carry their component.
            Component text = kind == R_TEXT ? buf.m_130238_() : null;
            n.reqs.add(new Req(kind, a, b, have, need, met, text));
        }
        return n;
    }
}
