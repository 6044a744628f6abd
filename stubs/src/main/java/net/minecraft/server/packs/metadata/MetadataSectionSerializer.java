/* Stand-in for Minecraft (net.minecraft.server.packs.metadata), which cannot be had here: reads one section of a
   resource's metadata (JSON). */
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    default String getMetadataSectionName() { return ""; }
    default T fromJson(JsonObject json) { return null; }
}
