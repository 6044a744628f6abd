package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** When the server has started, the mod's form files are in config/dragonminez and DragonMineZ has loaded them. */
class FormInstallerEventsTest {

    @Test
    void theBundledFormsAreInstalledAndLoaded() {
        Play.host();
        Path forms = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races/bioandroid/forms/biogodforms.json");
        assertTrue(Files.isRegularFile(forms));
        assertNotNull(ConfigManager.getFormGroup("bioandroid", "biogodforms"));
    }
}
