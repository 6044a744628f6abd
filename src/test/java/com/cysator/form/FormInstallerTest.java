/*
 * FormInstaller's parts read back from DragonMineZ' loaded config: a config sync that takes an
 * added group, a price or a skill away is seen and put back.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;

import host.StandInHost;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormInstallerTest {

    @Test
    void whatASyncTookAwayIsSeenAndPutBack() {
        // Sets up the host for the player Dev under target/standin, so DragonMineZ' config is
        // loaded before its maps are read.
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // Takes the first race with additions; get(0) throws if racesWithAdditions is empty.
        String race = FormInstaller.racesWithAdditions().get(0);
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        Map<String, FormConfig> before = new LinkedHashMap<>(groups);
        // Clearing the live map imitates a sync that dropped the added groups, so additionsPresent
        // must then report false.
        groups.clear();
        assertFalse(FormInstaller.additionsPresent());
        FormInstaller.installAdditions();
        assertTrue(FormInstaller.additionsPresent());
        // putIfAbsent brings back the earlier groups without overwriting any that installAdditions
        // put back.
        before.forEach(groups::putIfAbsent);

        // Uses the first skill in skillRaces and the first race listed for it, so that array needs
        // at least one entry.
        String skill = FormInstaller.skillRaces().keySet().iterator().next();
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(FormInstaller.skillRaces().get(skill)[0]);
        RaceCharacterConfig.FormSkillCost kept = character.getFormSkillsCosts().remove(skill);
        // The skill name is removed case-insensitively, so both its price and its registration are
        // gone before registerSkills runs.
        ConfigManager.getSkillsConfig().getFormSkills().removeIf(skill::equalsIgnoreCase);
        assertFalse(FormInstaller.pricesPresent());
        assertFalse(FormInstaller.skillRegistered());
        FormInstaller.registerSkills();
        assertTrue(FormInstaller.pricesPresent() && FormInstaller.skillRegistered());
        // Prices are compared with equals, so registerSkills must restore the same prices that
        // were removed.
        assertTrue(character.getFormSkillsCosts().get(skill).getPrices().equals(kept.getPrices()));
    }
}
