/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) { this.data = data; }


    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public String toString() { return data + "d"; }
}
