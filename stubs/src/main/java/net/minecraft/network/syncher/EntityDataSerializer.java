/* Stand-in for Minecraft (net.minecraft.network.syncher), which cannot be had here: per-entity synced values kept by id. */
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/** Writes and reads one kind of synced value. */
public interface EntityDataSerializer<T> {
    void write(FriendlyByteBuf buf, T value);

    T read(FriendlyByteBuf buf);
}
