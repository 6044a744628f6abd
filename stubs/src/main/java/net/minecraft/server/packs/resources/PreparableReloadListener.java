/* Stand-in for Minecraft (net.minecraft.server.packs.resources), which cannot be had here: something that reloads
   with the resources (the stand-in host calls it once the resources are there). */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
