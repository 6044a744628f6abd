/*
 * Registers one entity type, the conquest prop, during the mod-bus registry event, and then
 * supplies its base attributes during attribute creation. The type is held in a static field
 * assigned inside the registration callback, so prop() returns null until registration has run,
 * and attributes() does nothing in that case.
 */
package com.cysator.conquest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Entity types owned by the conquest system.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConquestEntities {

    private ConquestEntities() {}

    /** The {@code cysator:conquest_prop} id. */
    public static final ResourceLocation PROP_ID =
            ResourceLocation.fromNamespaceAndPath("cysator", "conquest_prop");

    private static EntityType<ConquestPropEntity> PROP;

    /** The conquest prop entity type, set during registration. */
    public static EntityType<ConquestPropEntity> prop() {
        return PROP;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Built inside the callback so the type is created while the entity-type registry is
            // open, and the id passed to the builder matches the key it is registered under.
            PROP = EntityType.Builder.<ConquestPropEntity>m_20704_(ConquestPropEntity::new, MobCategory.MISC)
                    // 1.3 wide, 3.7 tall.
                    .m_20699_(1.3F, 3.7F)
                    .m_20702_(10)
                    .m_20717_(10)
                    .m_20719_()
                    .m_20712_(PROP_ID.toString());
            helper.register(PROP_ID, PROP);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Guards against attribute creation running when registration has not assigned PROP.
        if (PROP == null) return;
        // Starts from the living-entity defaults and overrides two values: max health 100 and
        // knockback resistance 1.
        event.put(PROP, LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
    }
}
