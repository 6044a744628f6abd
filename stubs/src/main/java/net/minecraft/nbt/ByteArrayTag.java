/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    @Override public String getAsString() { return toString(); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        // Each byte gets a lowercase b here, while Minecraft's SNBT writes an uppercase B, as in
        // [B;1B,2B].
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }
}
