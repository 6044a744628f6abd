/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: one resource of a pack. */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.PackResources;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> stream;
    private final IoSupplier<ResourceMetadata> metadata;

    public Resource(PackResources source, IoSupplier<InputStream> stream, IoSupplier<ResourceMetadata> metadata) {
        this.source = source;
        this.stream = stream;
        this.metadata = metadata;
    }

    public Resource(PackResources source, IoSupplier<InputStream> stream) { this(source, stream, () -> ResourceMetadata.EMPTY); }

    public PackResources m_247173_() { return source; }
    public InputStream m_215507_() throws IOException { return stream.get(); }
    public BufferedReader m_215508_() throws IOException { return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8)); }
    /**
     * Minecraft reads the metadata once and caches it; this stub calls the supplier on every call.
     */
    public ResourceMetadata m_215509_() throws IOException { return metadata.get(); }
}
