/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }


    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public String toString() { return data + "L"; }
}
