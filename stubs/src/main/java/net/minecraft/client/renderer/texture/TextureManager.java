/* Stand-in for Minecraft (net.minecraft.client.renderer.texture), which cannot be had here: the textures registered, by location. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** Registers a texture under a fresh location made from the name ("dynamic/name_N"). */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = dynamicIds.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format("dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    /** The texture at the location (a blank one is registered when none is). */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, l -> new DynamicTexture(1, 1, true));
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }

}
