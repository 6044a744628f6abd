/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order when written and in toString here, because the map is a
     * LinkedHashMap; Minecraft's CompoundTag is backed by a HashMap, so its key order does not
     * follow insertion.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override public String getAsString() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) NbtIo.writeNamed(e.getKey(), e.getValue(), out);
        out.writeByte(TAG_END);
    }

    // ---- keys
    public Set<String> m_128431_() { return tags.keySet(); }
    public int m_128440_() { return tags.size(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public Tag m_128423_(String key) { return tags.get(key); }
    public void m_128473_(String key) { tags.remove(key); }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean m_128425_(String key, int type) {
        int have = getTagType(key);
        if (have == type) return true;
        return type == TAG_ANY_NUMERIC && have >= TAG_BYTE && have <= TAG_DOUBLE;
    }

    // ---- puts
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void m_128344_(String key, byte v) { tags.put(key, new ByteTag(v)); }
    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); }
    public void m_128356_(String key, long v) { tags.put(key, new LongTag(v)); }
    public void m_128350_(String key, float v) { tags.put(key, new FloatTag(v)); }
    public void m_128347_(String key, double v) { tags.put(key, new DoubleTag(v)); }
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); }
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    public UUID m_128342_(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    public boolean m_128403_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a && a.getAsArray().length == 4;
    }

    // ---- typed gets; an absent key or a key of another type gives the neutral value
    private NumericTag num(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }
    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public short m_128448_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsShort(); }
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0F : n.getAsFloat(); }
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0D : n.getAsDouble(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag a ? a.getAsArray() : new byte[0];
    }
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.getAsArray() : new int[0];
    }
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag a ? a.getAsArray() : new long[0];
    }
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }
    /** The list under key if it holds elements of the given type (or is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    // ---- the same under the names some of the mod's files use
    public boolean contains(String key) { return m_128441_(key); }
    public int getInt(String key) { return m_128451_(key); }
    public void putInt(String key, int v) { m_128405_(key, v); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public CompoundTag getCompound(String key) { return m_128469_(key); }
    public Tag put(String key, Tag value) { return m_128365_(key, value); }
    public UUID getUUID(String key) { return m_128342_(key); }
    public void putUUID(String key, UUID id) { m_128362_(key, id); }
    public boolean hasUUID(String key) { return m_128403_(key); }
    public void remove(String key) { m_128473_(key); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
