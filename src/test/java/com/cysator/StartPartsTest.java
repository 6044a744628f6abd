/*
 * Parts of the start that act on their own: the join guard for arena figures,
 * the classes prepared early for our mixins and the seeding of DragonMineZ' enemy stats.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.entity.EntityStatsInstaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/**
 * The shared host is fetched only to have the mod loaded; each test then calls the mod's parts
 * directly.
 */
class StartPartsTest {

    private static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    @Test
    void taggedArenaFiguresAreLetInAgain() {
        var level = host().player().m_284548_();
        Zombie figure = EntityType.f_20501_.m_20615_(level);
        figure.m_20049_("cysator.tournament_announcer");
        EntityJoinLevelEvent join = new EntityJoinLevelEvent(figure, level);
        // The join event is posted already cancelled: a zombie carrying the
        // cysator.tournament_announcer tag must come out uncancelled.
        join.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(join);
        assertFalse(join.isCanceled());
        Zombie stranger = EntityType.f_20501_.m_20615_(level);
        EntityJoinLevelEvent refused = new EntityJoinLevelEvent(stranger, level);
        refused.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(refused);
        // An untagged zombie stays cancelled, so only tagged figures are let in again.
        assertTrue(refused.isCanceled());
    }

    @Test
    void everyClassPreparedEarlyAtClientSetupIsThere() throws Exception {
        host();
        // TARGETS is private and read by reflection; each name is loaded with initialize false, so
        // the class must exist but its static code does not run, and a missing one fails with
        // ClassNotFoundException.
        java.lang.reflect.Field targets = com.cysator.client.EarlyMixinTargets.class.getDeclaredField("TARGETS");
        targets.setAccessible(true);
        for (Object name : (java.util.List<?>) targets.get(null)) {
            Class.forName((String) name, false, com.cysator.client.EarlyMixinTargets.class.getClassLoader());
        }
    }

    @Test
    void enemyStatsAreSeededOnceAndNeverOverwritten() throws Exception {
        host();
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("entities.json");
        Files.createDirectories(file.getParent());
        // A file holding only saga_jiren with health 5.0 is written first in DragonMineZ's config
        // folder.
        Files.writeString(file, "{\"defaultEntityStats\":{\"cysator:saga_jiren\":{\"health\":5.0}}}");
        EntityStatsInstaller.install();
        JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("defaultEntityStats");
        // install adds entries that are missing, such as saga_hit.
        assertTrue(stats.has("cysator:saga_hit"));
        // The existing 5.0 for saga_jiren is kept, not replaced by the mod's value.
        assertEquals(5.0, stats.getAsJsonObject("cysator:saga_jiren").get("health").getAsDouble());
        // Deleted so the written file does not stay in the config folder for later runs.
        Files.delete(file);
    }
}
