/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: the resources of the
   packs in use. */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    default Resource m_215593_(ResourceLocation location) throws FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default java.io.BufferedReader m_215597_(ResourceLocation location) throws IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(m_215593_(location).m_215507_(), java.nio.charset.StandardCharsets.UTF_8));
    }
}
