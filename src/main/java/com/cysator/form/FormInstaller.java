/*
 * Puts the mod's form additions, their price levels and the form skills into DragonMineZ's loaded
 * config, in memory, at common setup (the counterpart of dmzsparking's FormInstaller). The
 * additions are the race form groups bundled under data/cysator/dmz_config_overlay/races; each is
 * read from the class path and put into the race's loaded groups when the race lacks it. The
 * prices go into the race character configs and the skills into skills.json's formSkills list and
 * each race's own skill list. Every group Dragon Block Noea provides (NoeaCompat.skip) is left out
 * of all three parts. The present checks read the loaded config back, so FormServerFixer and
 * FormSyncFixer can find a part a config sync has taken away and put it back.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs the form additions, prices and form skills into the loaded DMZ config and
 * tells whether each part is still there.
 */
public final class FormInstaller {

    private static final Gson GSON = new Gson();

    /** Where the bundled race groups lie on the class path. */
    private static final String RESOURCE_ROOT = "data/cysator/dmz_config_overlay/races/";

    /**
     * One addition: the race, the group's file name, the shared group Noea may provide instead
     * (null when Noea never does), the form skill it belongs to, whether the skill is bought from a
     * master, and its prices per level.
     */
    private record Addition(String race, String group, String gate, String skill, boolean fromMaster,
                            List<Integer> prices) {
    }

    /**
     * The additions in install order; the gates and prices are those SparkingFormInstaller uses
     * for the character files. Cell Max is master-only at a locked price: the wish sets it.
     */
    private static final List<Addition> ADDITIONS = List.of(
            new Addition("saiyan", "beastforms", "beastforms", "beastforms", true, List.of(650000)),
            new Addition("saiyan", "godforms", "godforms", "godforms", false,
                    List.of(80000, 160000, 320000, 1000000)),
            new Addition("saiyan", "evildivineforms", "evildivineforms", "evildivineforms", false,
                    List.of(200000, 400000, 800000, 1500000)),
            new Addition("namekian", "divineforms", "superforms", "superforms", false,
                    List.of(23000, 47000, 78000, 117000, 220000)),
            new Addition("bioandroid", "cellmax", "bioevolution", "cellmax", true, List.of(Integer.MAX_VALUE)),
            new Addition("bioandroid", "biogodforms", null, "godforms", false, List.of(160000, 1000000)));

    /** Only static members, so no instance is ever created. */
    private FormInstaller() {
    }

    /**
     * Common setup: adds the form groups, then registers the skills and their prices.
     * Failures are logged, so the installers queued after this one still run.
     */
    public static void install() {
        try {
            int added = installAdditions();
            registerSkills();
            CysaTor.LOGGER.info("[Forms] {} form group(s) added to the loaded config; added forms {}, price levels {},"
                            + " form skills listed {}.", added, additionsPresent() ? "ok" : "MISSING",
                    pricesPresent() ? "ok" : "MISSING", skillRegistered() ? "ok" : "MISSING");
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[Forms] Installing the form additions failed: {}", failure.toString());
        }
    }

    /** The additions Noea does not provide (skip answers false for no gate). */
    private static List<Addition> active() {
        List<Addition> out = new ArrayList<>();
        for (Addition addition : ADDITIONS) {
            if (!NoeaCompat.skip(addition.gate())) {
                out.add(addition);
            }
        }
        return out;
    }

    /** Whether every added group is in its race's loaded forms. */
    public static boolean additionsPresent() {
        for (Addition addition : active()) {
            if (ConfigManager.getFormGroup(addition.race(), addition.group()) == null) {
                return false;
            }
        }
        return true;
    }

    /** Whether every added skill has its price levels in the race's character config. */
    public static boolean pricesPresent() {
        for (Addition addition : active()) {
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(addition.race());
            if (character == null) {
                return false;
            }
            Integer[] prices = character.getFormSkillTpCosts(addition.skill());
            if (prices == null || prices.length == 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether every added skill is listed in skills.json's formSkills and by its race. */
    public static boolean skillRegistered() {
        SkillsConfig skills = ConfigManager.getSkillsConfig();
        if (skills == null || skills.getFormSkills() == null) {
            return false;
        }
        for (Addition addition : active()) {
            if (skills.getFormSkills().stream().noneMatch(s -> s.equalsIgnoreCase(addition.skill()))) {
                return false;
            }
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(addition.race());
            if (character == null || !character.hasFormSkill(addition.skill())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads each missing group from the class path into its race's loaded forms; a group
     * already loaded (edited by the server owner) is kept as it is.
     *
     * @return how many groups were added
     */
    public static int installAdditions() {
        int added = 0;
        for (Addition addition : active()) {
            if (ConfigManager.getFormGroup(addition.race(), addition.group()) != null) {
                continue;
            }
            String path = RESOURCE_ROOT + addition.race() + "/forms/" + addition.group() + ".json";
            try (InputStream in = FormInstaller.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    CysaTor.LOGGER.warn("[Forms] {} is not bundled - the group is left out.", path);
                    continue;
                }
                FormConfig group = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), FormConfig.class);
                if (group == null) {
                    continue;
                }
                ConfigManager.getAllFormsForRace(addition.race()).put(addition.group(), group);
                added++;
            } catch (IOException | RuntimeException broken) {
                CysaTor.LOGGER.error("[Forms] {} could not be read: {}", path, broken.toString());
            }
        }
        return added;
    }

    /**
     * Lists each added skill in skills.json's formSkills and in its race's skills, and gives
     * it its price levels where the race has none (or only an empty list).
     */
    public static void registerSkills() {
        SkillsConfig skills = ConfigManager.getSkillsConfig();
        for (Addition addition : active()) {
            if (skills != null && skills.getFormSkills() != null
                    && skills.getFormSkills().stream().noneMatch(s -> s.equalsIgnoreCase(addition.skill()))) {
                skills.getFormSkills().add(addition.skill());
            }
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(addition.race());
            if (character == null) {
                continue;
            }
            if (!character.hasFormSkill(addition.skill())) {
                character.getFormSkills().add(addition.skill());
            }
            Integer[] prices = character.getFormSkillTpCosts(addition.skill());
            if (prices == null || prices.length == 0) {
                character.getFormSkillsCosts().put(addition.skill(),
                        new RaceCharacterConfig.FormSkillCost(addition.fromMaster(), new ArrayList<>(addition.prices())));
            }
        }
    }

    /** The races that get at least one added group, in install order. */
    public static List<String> racesWithAdditions() {
        Set<String> races = new LinkedHashSet<>();
        for (Addition addition : active()) {
            races.add(addition.race());
        }
        return new ArrayList<>(races);
    }

    /** Each added form skill with the races that get it. */
    public static Map<String, String[]> skillRaces() {
        Map<String, Set<String>> collected = new LinkedHashMap<>();
        for (Addition addition : active()) {
            collected.computeIfAbsent(addition.skill(), k -> new LinkedHashSet<>()).add(addition.race());
        }
        Map<String, String[]> out = new LinkedHashMap<>();
        collected.forEach((skill, races) -> out.put(skill, races.toArray(new String[0])));
        return out;
    }
}
