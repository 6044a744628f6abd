/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) { this.data = data; }

    public static FloatTag m_128566_(float data) { return new FloatTag(data); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public String toString() { return data + "f"; }
}
