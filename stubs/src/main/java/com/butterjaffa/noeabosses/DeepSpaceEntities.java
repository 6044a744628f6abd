/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space entity types, on a deferred register (the host registers REGISTER on a mod bus, as Noea's own mod class would), and Noea's Forge-bus listeners. */
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.entity.AlienInhabitantEntity;
import com.butterjaffa.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.butterjaffa.noeabosses.entity.SuperDragonBallEntity;

import com.butterjaffa.noeabosses.client.DeepSpaceKeyMappings;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DeepSpaceEntities {
    public static final String MOD_ID = "noeabosses";
    public static final DeferredRegister<EntityType<?>> REGISTER = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    public static final RegistryObject<EntityType<DeepSpacePlanetEntity>> PLANET = REGISTER.register("deep_space_planet",
            () -> EntityType.Builder.<DeepSpacePlanetEntity>m_20704_(DeepSpacePlanetEntity::new, MobCategory.MISC)
                    .m_20699_(4.0F, 4.0F).m_20712_(MOD_ID + ":deep_space_planet"));
    public static final RegistryObject<EntityType<DeepSpaceBlackHoleEntity>> BLACK_HOLE = REGISTER.register("deep_space_black_hole",
            () -> EntityType.Builder.<DeepSpaceBlackHoleEntity>m_20704_(DeepSpaceBlackHoleEntity::new, MobCategory.MISC)
                    .m_20699_(4.0F, 4.0F).m_20712_(MOD_ID + ":deep_space_black_hole"));
    public static final RegistryObject<EntityType<DeepSpaceAsteroidEntity>> ASTEROID = REGISTER.register("deep_space_asteroid",
            () -> EntityType.Builder.<DeepSpaceAsteroidEntity>m_20704_(DeepSpaceAsteroidEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F).m_20712_(MOD_ID + ":deep_space_asteroid"));
    public static final RegistryObject<EntityType<SuperDragonBallEntity>> SUPER_DRAGON_BALL = REGISTER.register("super_dragon_ball",
            () -> EntityType.Builder.<SuperDragonBallEntity>m_20704_(SuperDragonBallEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20712_(MOD_ID + ":super_dragon_ball"));
    public static final RegistryObject<EntityType<AlienInhabitantEntity>> ALIEN_INHABITANT = REGISTER.register("alien_inhabitant",
            () -> EntityType.Builder.<AlienInhabitantEntity>m_20704_(AlienInhabitantEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20712_(MOD_ID + ":alien_inhabitant"));

    private DeepSpaceEntities() {}

    /** Puts this register and the item one on a mod bus, joins Noea's key mappings (into the options, read each client
     *  tick), and Noea's server tick and story tournaments on the Forge bus. */
    public static void register(IEventBus modBus) {
        REGISTER.register(modBus);
        DeepSpaceItems.REGISTER.register(modBus);
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, DeepSpaceKeyMappings::register);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, DeepSpaceKeyMappings::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, DeepSpaceEvents::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestCompletedEvent.class, TournamentStoryProgress::onQuestCompleted);
    }
}
