/*
 * Moves one staff message across the wire as a record whose read and write mirror each other:
 * three bounded strings, a flag, then an int.
 */
package com.cysator.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One staff message as the client sees it: who sent it, from which world, its text, whether it can be
 * answered, and its colour.
 */
public record StaffWordView(String from, String world, String text, boolean answerable, int colour) {
    /** Longest text the view carries. */
    public static final int MAX_TEXT = 96;

    /** Reads one view from the wire, in the fixed order {@link #write} puts it out. */
    public static StaffWordView read(FriendlyByteBuf buf) {
        // Arguments run in record order, so the reader takes fields exactly as write puts them
        // out; reordering either side misaligns every field after.
        return new StaffWordView(
                buf.m_130136_(64),
                buf.m_130136_(64),
                buf.m_130136_(MAX_TEXT),
                buf.readBoolean(),
                buf.readInt());
    }

    /** Writes this view in the fixed order {@link #read} takes it back out. */
    public void write(FriendlyByteBuf buf) {
        // Each string goes through StaffView.clip with the same bound the reader uses: 64 for
        // names and MAX_TEXT for the text.
        buf.m_130072_(StaffView.clip(from, 64), 64);
        buf.m_130072_(StaffView.clip(world, 64), 64);
        buf.m_130072_(StaffView.clip(text, MAX_TEXT), MAX_TEXT);
        buf.writeBoolean(answerable);
        buf.writeInt(colour);
    }
}
