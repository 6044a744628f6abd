package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** When a config sync takes the added forms away on the client, the client puts them back within 20 of its player ticks. */
class FormSyncFixerTest {

    @Test
    void theClientPutsBackWhatASyncTookAway() {
        Play.host();
        String race = FormInstaller.racesWithAdditions().get(0);
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        Map<String, FormConfig> before = new LinkedHashMap<>(groups);
        groups.clear();
        assertFalse(FormInstaller.additionsPresent());
        Play.run("tick 40");
        assertTrue(FormInstaller.additionsPresent());
        before.forEach(groups::putIfAbsent);
    }
}
