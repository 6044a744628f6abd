/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's entity types, registered through a DeferredRegister on the mod bus (see register). */
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.SagaSaibamanEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = ENTITY_TYPES.register("space_pod",
            () -> EntityType.Builder.m_20704_(SpacePodEntity::new, MobCategory.MISC).m_20699_(1.5f, 2.0f).m_20712_("dragonminez:space_pod"));
    public static final RegistryObject<EntityType<SagaSaibamanEntity>> SAGA_SAIBAMAN = ENTITY_TYPES.register("saga_saibaman",
            () -> EntityType.Builder.m_20704_(SagaSaibamanEntity::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f).m_20712_("dragonminez:saga_saibaman"));
    public static final RegistryObject<EntityType<QuestNPCEntity>> QUEST_NPC = ENTITY_TYPES.register("quest_npc",
            () -> EntityType.Builder.m_20704_(QuestNPCEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f).m_20712_("dragonminez:quest_npc"));
    public static final RegistryObject<EntityType<KiBlastEntity>> KI_BLAST = ENTITY_TYPES.register("ki_blast",
            () -> EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_blast"));
    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = ENTITY_TYPES.register("ki_wave",
            () -> EntityType.Builder.<KiWaveEntity>m_20704_(KiWaveEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_wave"));
    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = ENTITY_TYPES.register("ki_laser",
            () -> EntityType.Builder.<KiLaserEntity>m_20704_(KiLaserEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_laser"));
    public static final RegistryObject<EntityType<KiDiskEntity>> KI_DISK = ENTITY_TYPES.register("ki_disk",
            () -> EntityType.Builder.<KiDiskEntity>m_20704_(KiDiskEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_disk"));
    public static final RegistryObject<EntityType<KiExplosionVisualEntity>> KI_EXPLOSION_VISUAL = ENTITY_TYPES.register("ki_explosion_visual",
            () -> EntityType.Builder.<KiExplosionVisualEntity>m_20704_(KiExplosionVisualEntity::new, MobCategory.MISC).m_20699_(1.0f, 1.0f).m_20712_("dragonminez:ki_explosion_visual"));

    public static void register(IEventBus modBus) { ENTITY_TYPES.register(modBus); }
}
