/* Stand-in for Minecraft (net.minecraft.tags), which cannot be had here: tag names as plain holders (which values carry a tag is up to the holder of the values). */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class EntityTypeTags {
    private static final ResourceKey<Registry<EntityType<?>>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "entity_type"));

    public static final TagKey<EntityType<?>> f_13121_ = create("entity_type_13121");

    private static TagKey<EntityType<?>> create(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
