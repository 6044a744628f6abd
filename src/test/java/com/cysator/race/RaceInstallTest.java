package com.cysator.race;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.g4.Play;
import com.dragonminez.common.config.ConfigManager;

import java.nio.file.Files;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J4-39: before DragonMineZ loads its races (TaimujinRaceMixin on ConfigManager.loadAllRaces) the Taimu-jin and Angel races are installed. */
class RaceInstallTest {

    @Test
    void theOwnRacesAreInstalledAndLoaded() {
        Play.host();
        // TaimujinRaceMixin installs the own races at the head of loadAllRaces.
        ConfigManager.loadAllRaces();

        assertTrue(Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve("dragonminez/races/taimujin/character.json")));
        assertNotNull(ConfigManager.getRaceCharacter("taimujin"));
        assertNotNull(ConfigManager.getFormGroup("taimujin", "taimujinforms"));
        assertNotNull(ConfigManager.getFormGroup("angel", "angelforms"));
    }
}
