/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: the resources of one
   namespace over a stack of packs (the last pack that has a file wins). */
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {
    private final PackType f_10601_;
    private final String namespace;
    private final List<PackResources> packs = new ArrayList<>();

    public FallbackResourceManager(PackType type, String namespace) {
        this.f_10601_ = type;
        this.namespace = namespace;
    }

    public void push(PackResources pack) { packs.add(pack); }

    @Override public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> stream = pack.m_214146_(f_10601_, location);
            if (stream != null) return Optional.of(new Resource(pack, stream));
        }
        return Optional.empty();
    }

    @Override public Set<String> getNamespaces() { return Set.of(namespace); }
}
