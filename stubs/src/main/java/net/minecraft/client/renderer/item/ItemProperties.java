/* Stand-in for Minecraft (net.minecraft.client.renderer.item), which cannot be had here: item model properties, kept per item. */
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static synchronized void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** Host-facing: the property registered for an item under a name, or null. */
    public static synchronized ClampedItemPropertyFunction get(Item item, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> of = PROPERTIES.get(item);
        return of == null ? null : of.get(name);
    }
}
