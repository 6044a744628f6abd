/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }


    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public String toString() { return data + "b"; }
}
