/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: a resource's .mcmeta sections. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) { return Optional.empty(); }
    };

    <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer);

    static ResourceMetadata of(JsonObject json) {
        return new ResourceMetadata() {
            @Override public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
                String name = serializer.getMetadataSectionName();
                // A section whose serializer returns null gives empty here, where the game's
                // Optional.of would throw.
                return json.has(name) ? Optional.ofNullable(serializer.fromJson(json.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}
