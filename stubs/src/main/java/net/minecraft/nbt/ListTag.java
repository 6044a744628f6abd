/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    /** The element type id (TAG_END while empty and untyped). */
    public byte getElementType() { return type; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override public String getAsString() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private void check(Tag t) {
        // A null or end tag gives IllegalArgumentException here; Minecraft's ListTag rejects an
        // end tag with UnsupportedOperationException.
        if (t == null || t.getId() == TAG_END) throw new IllegalArgumentException("Invalid list element");
        if (list.isEmpty()) type = t.getId();
        else if (t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        // Resetting the type lets a one-element list change its element type; Minecraft's ListTag
        // keeps the old type and throws UnsupportedOperationException instead.
        if (list.size() == 1) type = TAG_END;
        check(t);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }
    @Override public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
