/* Stand-in for Minecraft (net.minecraft.server.packs), which cannot be had here: a resource pack's files. */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> m_8017_(String... path);
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);
    Set<String> m_5698_(PackType type);
    <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException;
    String m_5542_();
    default boolean m_246538_() { return false; }
    @Override void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> { }
}
