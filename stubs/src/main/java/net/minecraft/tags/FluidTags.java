/* Stand-in for Minecraft (net.minecraft.tags), which cannot be had here: tag names as plain holders (which values carry a tag is up to the holder of the values). */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    private static final ResourceKey<Registry<Fluid>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "fluid"));

    public static final TagKey<Fluid> f_13131_ = create("fluid_13131");
    public static final TagKey<Fluid> f_13132_ = create("fluid_13132");

    private static TagKey<Fluid> create(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
