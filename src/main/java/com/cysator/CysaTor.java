/*
 * Builds the mod at load time. The constructor hands each deferred register to the mod event bus,
 * carries over an old common config file, and registers the common and client config specs. It
 * then sets up the network channel and queues five installers for common setup, where they run one
 * after another in the listed order. id() builds names by putting PREFIX in front of a path.
 */
package com.cysator;

import com.cysator.arena.SparkingStructures;
import com.cysator.block.SparkingBlocks;
import com.cysator.divine.SparkingNetwork;
import com.cysator.entity.EntityStatsInstaller;
import com.cysator.entity.SparkingEntities;
import com.cysator.entity.SparkingMasters;
import com.cysator.form.FormInstaller;
import com.cysator.form.SparkingServerConfig;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.cysator.technique.EnemyTechniqueRegistry;
import com.cysator.technique.SkillsInstaller;
import com.cysator.technique.TechniqueCatalog;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Entry point. Wires the registries, configs and network channel, and runs the
 * installers during common setup.
 */
@Mod(CysaTor.MOD_ID)
public class CysaTor {

    /**
     * Serves as the register namespace and as the stem of both config file names, giving
     * cysator-common.toml and cysator-client.toml.
     */
    public static final String MOD_ID = "cysator";
    /** Prefix for ids built by {@link #id(String)}. */
    public static final String PREFIX = MOD_ID + "_";

    public static final Logger LOGGER = SelfTest.kept(LogUtils.getLogger());

    public CysaTor() {
        LOGGER.info("DMZ Ultra is loading.");

        // Fetched once and passed to every register below; the installer listener later fetches
        // the same bus again with the same call.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        // 1. Registries first.
        SparkingEntities.REGISTER.register(bus);
        SparkingMasters.REGISTER.register(bus);
        SparkingStructures.register(bus);
        SparkingBlocks.BLOCKS.register(bus);
        SparkingBlocks.ITEMS.register(bus);

        // 2. Config, carrying over an old file before registering.
        SparkingServerConfig.carryOverOldFile();
        // The common and client specs go to two separate files, each under its own ModConfig.Type,
        // so the two sides never share one file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SparkingServerConfig.SPEC,
                MOD_ID + "-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, UltraClientConfig.SPEC,
                MOD_ID + "-client.toml");

        // These registers are attached after the config registration but on the same bus as the
        // first group.
        SparkingItems.ITEMS.register(bus);
        SparkingTab.TABS.register(bus);
        UltraSounds.SOUNDS.register(bus);
        UltraParticles.PARTICLES.register(bus);

        // 3. Our network channel.
        SparkingNetwork.register();

        // 4. Installers, queued to run during common setup.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // enqueueWork moves this block onto the main thread instead of the parallel setup
            // thread; a throw from one installer skips every installer after it.
            FormInstaller.install();
            EntityStatsInstaller.install();
            EnemyTechniqueRegistry.registerEnemyTechniques();
            TechniqueCatalog.registerCatalog();
            SkillsInstaller.install();
        }));
    }

    /** Prefixes a name with this mod's prefix. */
    public static String id(String path) {
        // For example, id("arena") returns "cysator_arena"; a null path gives "cysator_null"
        // through string concatenation.
        return PREFIX + path;
    }
}
