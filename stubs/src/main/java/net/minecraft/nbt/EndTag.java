/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public EndTag m_6426_() { return this; }
    @Override public String getAsString() { return ""; }
    @Override public void write(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
