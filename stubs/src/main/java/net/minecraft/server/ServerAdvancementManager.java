/* Stand-in for Minecraft (net.minecraft.server), which cannot be had here: the server's advancements by id
   (none are loaded from data packs here; the host or a stand-in may add some). */
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();

    public Advancement m_136041_(ResourceLocation id) { return byId.get(id); }
    public Advancement getAdvancement(ResourceLocation id) { return m_136041_(id); }
    public void add(ResourceLocation id, Advancement advancement) { byId.put(id, advancement); }
}
