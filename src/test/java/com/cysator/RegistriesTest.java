/*
 * What the mod registers at load time (items and their tab, blocks, entity types with their
 * attributes, sounds, particles) and the client options behind the Interface page.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.block.SparkingBlocks;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;

import host.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/**
 * Each test first fetches the shared host, so the mod has loaded and its registries are filled
 * before they are read; the counts are exact, so adding or removing an item, block, sound or
 * particle means changing them here.
 */
class RegistriesTest {

    /**
     * For example id("glow") names glow in the mod's namespace, CysaTor.MOD_ID.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(CysaTor.MOD_ID, path);
    }

    @Test
    void itemsBlocksAndTheTab() {
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // 14 items and 50 blocks; both counts feed the tab size below.
        assertEquals(14, SparkingItems.everything().size());
        assertEquals(50, SparkingBlocks.everything().size());
        assertNotNull(ForgeRegistries.ITEMS.getValue(id("senzu_pouch")));
        assertNotNull(ForgeRegistries.BLOCKS.getValue(id("magic_glass")));
        assertNotNull(ForgeRegistries.ITEMS.getValue(id("kachi_katchin_15")));
        // the mod's tab lists the items, then the blocks; the blocks also join Building Blocks
        var shown = SparkingTab.MAIN.get().m_261235_();
        // 64 is 14 items plus 50 blocks, with the items listed first.
        assertEquals(64, shown.size());
        assertEquals(SparkingItems.everything().get(0).get(), shown.get(0).m_41720_());
        // A Building Blocks event is built by hand and given only to SparkingBlocks, so the 50
        // entries it holds come from the blocks alone.
        var building = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256788_);
        SparkingBlocks.intoCreativeTab(building);
        assertEquals(50, building.getEntries().size());
    }

    @Test
    void entityTypesHaveTheirAttributes() {
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // These ids are checked only for presence; the attribute check below is on saga_jiren
        // alone.
        for (String path : new String[] {"saga_hit", "saga_tk_toppo_god", "sparking_wave", "master_tien"}) {
            assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(id(path)), path);
        }
        // Without registered default attributes this lookup gives null.
        assertNotNull(DefaultAttributes.m_22297_(ForgeRegistries.ENTITY_TYPES.getValue(id("saga_jiren"))));
    }

    @Test
    void soundsAndParticles() {
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // Exact counts of registered sound and particle entries.
        assertEquals(166, UltraSounds.SOUNDS.getEntries().size());
        assertEquals(12, UltraParticles.PARTICLES.getEntries().size());
        assertNotNull(ForgeRegistries.PARTICLE_TYPES.getValue(id("glow")));
    }

    @Test
    void clientSwitchesAreSavedToTheirFile() throws Exception {
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // The first switch is flipped, read back, and the file checked for the new value's text;
        // it is then set back to what it was.
        String path = UltraClientConfig.switches().get(0);
        boolean was = UltraClientConfig.switchOn(path);
        assertTrue(UltraClientConfig.setSwitch(path, !was));
        assertEquals(!was, UltraClientConfig.switchOn(path));
        Path file = FMLPaths.CONFIGDIR.get().resolve("cysator-client.toml");
        assertTrue(Files.readString(file).contains(String.valueOf(!was)));
        UltraClientConfig.setSwitch(path, was);
        // An unknown path is refused with false rather than creating a switch.
        assertFalse(UltraClientConfig.setSwitch("no.such.switch", true));
    }
}
