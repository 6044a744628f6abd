/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    /**
     * Null becomes an empty string here; Minecraft's StringTag throws NullPointerException for
     * null.
     */
    public StringTag(String data) { this.data = data == null ? "" : data; }

    public static StringTag m_129297_(String data) { return new StringTag(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String getAsString() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quote(data); }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
