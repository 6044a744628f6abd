/*
 * Registers three teacher entity types built on DragonMineZ's MastersEntity and gives each the
 * MastersEntity attribute set. Every public field goes through register(), which queues the type
 * on REGISTER and records it in ALL under its id. setValues later walks ALL, so a new teacher
 * needs only one more register() field. The nested classes differ only in the masterName they set
 * after the shared constructor steps.
 */
package com.cysator.entity;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Eigene Meister auf Basis von DragonMineZs {@code MastersEntity}: Registrierung
 * der Entity-Typen und ihrer Attribute.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingMasters {

    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.f_256939_, "cysator");

    /**
     * Must stay declared above BUU, TIEN and MERUS, because static fields initialize top to bottom
     * and register() writes into this map while those fields are being set. Insertion order
     * follows the field order, which is also the order of the log line in setValues.
     */
    private static final Map<String, RegistryObject<EntityType<? extends MastersEntity>>> ALL =
            new LinkedHashMap<>();

    public static final RegistryObject<EntityType<? extends MastersEntity>> BUU =
            register("master_buu", Buu::new, 1F, 2.3F);

    public static final RegistryObject<EntityType<? extends MastersEntity>> TIEN =
            register("master_tien", Tien::new, 0.7F, 2.0F);

    public static final RegistryObject<EntityType<? extends MastersEntity>> MERUS =
            register("master_merus", Merus::new, 0.7F, 2.0F);

    private SparkingMasters() {}

    /**
     * The supplier runs only when REGISTER resolves the entry, so the builder is created lazily,
     * while the map entry and the returned RegistryObject exist at once. id is both the registry
     * name and, as "cysator:<id>", the string handed to the builder's last step; w and h go to
     * its size step, e.g. 1 by 2.3 for master_buu.
     */
    private static RegistryObject<EntityType<? extends MastersEntity>> register(String id,
                                                                                EntityType.EntityFactory<MastersEntity> factory,
                                                                                float w, float h) {
        RegistryObject<EntityType<? extends MastersEntity>> t = REGISTER.register(id, () ->
                EntityType.Builder.m_20704_(factory, MobCategory.MISC)
                        .m_20699_(w, h)
                        .m_20712_(ResourceLocation.fromNamespaceAndPath("cysator", id).toString()));
        ALL.put(id, t);
        return t;
    }

    /** Alle eigenen Meister, nach Registriername. */
    public static Map<String, RegistryObject<EntityType<? extends MastersEntity>>> everything() {
        // Returns the live insertion-ordered map itself, not a copy.
        return ALL;
    }

    @SubscribeEvent
    public static void setValues(EntityAttributeCreationEvent event) {
        // Calls t.get() on every entry, so each type in ALL must already be registered when this
        // event arrives.
        for (RegistryObject<EntityType<? extends MastersEntity>> t : ALL.values())
            event.put(t.get(), MastersEntity.createAttributes().m_22265_());
        CysaTor.LOGGER.info("[Masters] {} own teachers registered: {}", ALL.size(), String.join(", ", ALL.keySet()));
    }

    public static class Buu extends MastersEntity {
        public Buu(EntityType<? extends PathfinderMob> type, Level level) {
            // The raw cast lets the wider PathfinderMob type reach MastersEntity's constructor.
            // masterName is assigned only after super(...) has returned.
            super((EntityType) type, level);
            this.m_21530_();
            this.masterName = "buu";
        }
    }

    public static class Tien extends MastersEntity {
        public Tien(EntityType<? extends PathfinderMob> type, Level level) {
            super((EntityType) type, level);
            this.m_21530_();
            this.masterName = "tien";
        }
    }

    public static class Merus extends MastersEntity {
        public Merus(EntityType<? extends PathfinderMob> type, Level level) {
            super((EntityType) type, level);
            this.m_21530_();
            this.masterName = "merus";
        }
    }
}
