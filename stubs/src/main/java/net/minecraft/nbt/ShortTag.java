/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) { this.data = data; }


    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public String toString() { return data + "s"; }
}
