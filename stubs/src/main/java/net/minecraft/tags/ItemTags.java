/* Stand-in for Minecraft (net.minecraft.tags), which cannot be had here: tag names as plain holders (which values carry a tag is up to the holder of the values). */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"));

    public static final TagKey<Item> f_13145_ = create("item_13145");
    public static final TagKey<Item> f_13148_ = create("item_13148");

    private static TagKey<Item> create(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
