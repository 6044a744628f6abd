/* Stand-in for Minecraft Forge (net.minecraftforge.common), which cannot be had here: Forge's common tag names. */
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public class Tags {
    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses"));
    }
}
