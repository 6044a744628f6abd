/*
 * Checks that the own races reach DragonMineZ. After loadAllRaces, the Taimu-jin character file
 * must exist in the Forge config folder, and the Taimu-jin and Angel form groups must load. For an
 * Angel, the levels of two form skills decide how many forms can be selected in each group and the
 * tier the staff reports.
 */
package com.cysator.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.divine.AngelStaffAccess;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.nio.file.Files;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Before DragonMineZ loads its races (TaimujinRaceMixin on ConfigManager.loadAllRaces) the Taimu-jin and Angel races are installed. */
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

    /** The Angel's form skills (superforms, godforms) open its forms, three to a group, and are its staff's power. */
    @Test
    void anAngelsFormSkillsOpenItsFormsAndPowerItsStaff() {
        StatsData data = Play.character("angel");
        // Both skill levels are read before they change, so the finally block can put them back on
        // the shared player.
        int superforms = data.getSkills().getSkillLevel("superforms"), godforms = data.getSkills().getSkillLevel("godforms");
        try {
            assertTrue(ConfigManager.getRaceCharacter("angel").hasFormSkill("superforms")
                    && ConfigManager.getRaceCharacter("angel").hasFormSkill("godforms"));
            data.getSkills().setSkillLevel("superforms", 3);
            data.getSkills().setSkillLevel("godforms", 1);
            // With superforms at 3, three forms of angelforms must be selectable. With godforms at
            // 1, one form of godforms must be selectable. For these two levels the staff tier is
            // expected to be 4.
            assertEquals(3, TransformationsHelper.getSelectableFormNames(data, "angel", "angelforms").size());
            assertEquals(1, TransformationsHelper.getSelectableFormNames(data, "angel", "godforms").size());
            assertEquals(4, AngelStaffAccess.formTier(Play.player()));
        } finally {
            data.getSkills().setSkillLevel("superforms", superforms);
            data.getSkills().setSkillLevel("godforms", godforms);
        }
    }
}
