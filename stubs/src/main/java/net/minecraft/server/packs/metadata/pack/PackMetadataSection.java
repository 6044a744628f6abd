/* Stand-in for Minecraft (net.minecraft.server.packs.metadata.pack), which cannot be had here: a pack's
   description and format. */
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class PackMetadataSection {
    public static final MetadataSectionSerializer<PackMetadataSection> f_243696_ = new MetadataSectionSerializer<>() {
        @Override public String getMetadataSectionName() { return "pack"; }
        @Override public PackMetadataSection fromJson(JsonObject json) {
            // Minecraft requires both fields and parses rich descriptions; here missing ones
            // default, and a non-string description becomes empty text.
            String description = json.has("description") && json.get("description").isJsonPrimitive() ? json.get("description").getAsString() : "";
            return new PackMetadataSection(Component.m_237113_(description), json.has("pack_format") ? json.get("pack_format").getAsInt() : 0);
        }
    };

    private final Component description;
    private final int packFormat;

    public PackMetadataSection(Component description, int packFormat) {
        this.description = description;
        this.packFormat = packFormat;
    }

    public Component description() { return description; }
    public int packFormat() { return packFormat; }
}
