/* Stand-in for Minecraft (net.minecraft.network.syncher), which cannot be had here: per-entity synced values kept by id. */
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public class EntityDataSerializers {
    /** Integers, as varints. */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
        @Override public void write(FriendlyByteBuf buf, Integer value) { buf.m_130130_(value); }
        @Override public Integer read(FriendlyByteBuf buf) { return buf.m_130242_(); }
    };
}
