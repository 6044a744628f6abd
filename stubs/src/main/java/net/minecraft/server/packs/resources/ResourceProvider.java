/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: finds a resource by id. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation location);
}
