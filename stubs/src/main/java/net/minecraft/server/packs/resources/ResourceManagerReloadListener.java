/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: a listener told when
   the resources were (re)loaded. */
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
