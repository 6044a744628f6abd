/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements only Tag here; Minecraft's LongArrayTag is also a List of LongTag elements.
 */
public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    @Override public String getAsString() { return toString(); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }
}
