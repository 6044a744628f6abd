/* Stand-in for Minecraft (net.minecraft.tags), which cannot be had here: tag names as plain holders (which values carry a tag is up to the holder of the values). */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "damage_type"));

    public static final TagKey<DamageType> f_268738_ = create("damage_type_268738");

    private static TagKey<DamageType> create(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
