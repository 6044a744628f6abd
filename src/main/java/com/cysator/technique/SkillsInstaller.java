/*
 * Makes the skills configuration of DragonMineZ know this mod's ki and strike techniques, both in
 * the loaded SkillsConfig and in config/dragonminez/skills.json. install first appends missing IDs
 * to the lists in memory, then edits the JSON file. In the file it adds list entries, creates or
 * updates each technique's costs and allowedRaces, strips retired IDs and rebuilds the master
 * offering lists from TEACHER. Each edit returns how many entries it changed, and the file is
 * rewritten only when that sum is above zero.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;

public final class SkillsInstaller {

    /**
     * Pretty-printed output with HTML escaping off, so the rewritten skills.json keeps characters
     * such as < and = literal.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * IDs appended to kiSkills. Each one also gets a skills entry whose price comes from priceFor.
     */
    private static final List<String> KI = List.of(
            "kamehameha_10x", "dodonpa", "light_grenade",
            "kamehameha_super", "kamehameha_true",
            "kamehameha_black", "kamehameha_black_super",
            "kamehameha_majin", "final_burst_cannon",
            "super_galick_gun", "big_bang_crash",
            "super_masenko", "ultimate_masenko",
            "full_power_special_beam_cannon",
            "death_ball", "supercharged_death_ball",
            "golden_death_ball", "vanishing_ball",
            "eraser_cannon", "final_spirit_cannon",
            "photon_flash", "kamehameha_angry",
            "spiritbomb_super", "final_shine_attack",
            "buster_cannon", "finish_buster", "explosive_demon_wave",
            "death_cannon", "power_blitz",
            "perfect_barrier", "android_barrier",
            "beerus_ball", "omega_blaster",
            "big_bang_kamehameha", "negative_karma_ball",
            "revenge_death_ball", "galactic_donut", "hellzone_grenade",
            "darkness_eye_beam", "blaster_meteor", "healing_light",
            "mafuba");

    private static final List<String> STRIKE = List.of("rush_combination", "hurricane_kick", "hammer_drop");

    /**
     * Strike techniques skip the ki template, because priceFor checks this map first and returns
     * these fixed prices.
     */
    private static final Map<String, Integer> STRIKE_PRICES = Map.of(
            "rush_combination", 9000,
            "hurricane_kick", 8000,
            "hammer_drop", 11000);

    /**
     * Stripped from the file on every run. None of them appears in KI, STRIKE or TEACHER, so
     * nothing this class adds is removed again.
     */
    private static final List<String> RETIRED = List.of(
            "big_bang_kamehameha_100x",
            "crusher_ball",
            "galactic_buster",
            "heat_dome_attack",
            "hells_flash",
            "kikoho",
            "milky_cannon",
            "photon_wave");

    /**
     * Removes each retired ID from both skill lists, from the skills object and from every
     * master's offering list. Every removed occurrence is counted, so an ID listed twice counts
     * twice. Gson returns null for a missing array or object, and that case is skipped.
     */
    private static int removeRetired(JsonObject root) {
        int n = 0;
        for (String id : RETIRED) {

            for (String list : new String[] { "kiSkills", "strikeSkills" }) {
                JsonArray arr = root.getAsJsonArray(list);
                if (arr == null)
                    continue;
                // Walks backwards so that removing element i does not shift any element still to
                // be checked.
                for (int i = arr.size() - 1; i >= 0; i--) {
                    if (id.equals(arr.get(i).getAsString())) {
                        arr.remove(i);
                        n++;
                    }
                }
            }

            JsonObject skills = root.getAsJsonObject("skills");
            if (skills != null && skills.remove(id) != null) {
                n++;
            }

            JsonObject offerings = root.getAsJsonObject("skillOfferings");
            if (offerings != null) {
                for (String master : offerings.keySet()) {
                    JsonArray arr = offerings.getAsJsonArray(master);
                    if (arr == null)
                        continue;
                    for (int i = arr.size() - 1; i >= 0; i--) {
                        if (id.equals(arr.get(i).getAsString())) {
                            arr.remove(i);
                            n++;
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * Maps each master name to the techniques that master offers. It also names IDs outside KI and
     * STRIKE, such as kamehameha and taiyoken. onlyTheRightTeacher enforces those too, so any
     * other master that lists them loses them.
     */
    private static final Map<String, List<String>> TEACHER = Map.ofEntries(
            Map.entry("goku", List.of("kamehameha_true", "kamehameha_super",
                    "kamehameha_angry", "kamehameha_10x", "big_bang_kamehameha",
                    "timeperception")),
            Map.entry("buu", List.of("kamehameha_majin", "vanishing_ball", "galactic_donut")),
            Map.entry("popo", List.of("healing_light")),
            Map.entry("roshi", List.of("mafuba")),
            Map.entry("krillin", List.of("hurricane_kick")),
            Map.entry("kingkai", List.of("spiritbomb_super")),
            Map.entry("beerus", List.of("beerus_ball")),
            Map.entry("vegeta", List.of("final_burst_cannon", "super_galick_gun",
                    "final_shine_attack", "blaster_meteor", "hammer_drop")),
            Map.entry("trunks", List.of("buster_cannon", "finish_buster")),
            Map.entry("gohan", List.of("super_masenko", "ultimate_masenko", "rush_combination")),
            Map.entry("piccolo", List.of("full_power_special_beam_cannon", "light_grenade", "explosive_demon_wave", "hellzone_grenade")),
            Map.entry("frieza", List.of("death_ball", "supercharged_death_ball", "golden_death_ball", "death_cannon")),
            Map.entry("cell", List.of("big_bang_crash", "photon_flash", "power_blitz", "perfect_barrier", "android_barrier", "darkness_eye_beam")),
            Map.entry("tien", List.of("dodonpa", "taiyoken", "kamehameha", "ki_barrage", "afterimage")),
            Map.entry("yamcha", List.of("battlefocus")));

    /**
     * Race limits per technique. An ID not listed here gets an empty allowedRaces array when its
     * entry is new.
     */
    private static final Map<String, List<String>> RACES = Map.of(
            "galactic_donut", List.of("majin"),
            "photon_flash", List.of("human", "bioandroid"),
            "power_blitz", List.of("human", "bioandroid"),
            "android_barrier", List.of("human", "bioandroid"),
            "kamehameha_majin", List.of("majin"),
            "vanishing_ball", List.of("majin"));

    /**
     * Names that must have an offering key even though they offer nothing.
     */
    private static final List<String> NO_TEACHERS = List.of("tournament_announcer");

    /**
     * Strike prices come straight from STRIKE_PRICES. Otherwise the template from TechniqueCatalog
     * fills a fresh KiAttackData, and an ID without a template costs a flat 3500.
     */
    private static int priceFor(String id) {
        final Integer strike = STRIKE_PRICES.get(id);
        if (strike != null)
            return strike;

        final KiAttackData data = new KiAttackData();
        final Consumer<KiAttackData> blueprint = TechniqueCatalog.template(id);
        if (blueprint == null)
            return 3500;
        blueprint.accept(data);

        final double weight = switch (data.getKiType()) {
            case GIANT_BALL -> 2.5;
            case BEAM, SHIELD -> 1.5;
            case MEDIUM_BALL -> 1.2;
            case LASER -> 0.8;
            default -> 1.0;
        };

        // Example: a multiplier of 1.5 on a BEAM gives 1.5 * 1000 * 1.5 = 2250, then (2250 + 250)
        // / 500 = 5 and 5 * 500 = 2500, so halves round up. A LASER with 0.2 gives raw 160, which
        // rounds to 0 and is raised to 500.
        final int raw = (int) Math.round(data.getDamageMultiplier() * 1000.0 * weight);

        // rounded to the nearest multiple of 500, at least 500
        return Math.max(500, ((raw + 250) / 500) * 500);
    }

    private SkillsInstaller() {
    }

    /**
     * Both steps always run. The info line appears only when neither step added anything, and its
     * count is 42 + 3 = 45.
     */
    public static void install() {
        int inMemory = extendMemory();
        int inFile = appendToFile();
        if (inMemory == 0 && inFile == 0) {
            CysaTor.LOGGER.info("[Technique] skills.json already knows our {} techniques.",
                    KI.size() + STRIKE.size());
        }
    }

    /**
     * Adds missing IDs to the live SkillsConfig lists so they count without a restart. A config
     * not yet loaded, or any RuntimeException, returns 0 and leaves the work to the file step.
     */
    private static int extendMemory() {
        try {
            SkillsConfig cfg = ConfigManager.getSkillsConfig();
            if (cfg == null) {
                CysaTor.LOGGER.warn(
                        "[Technique] SkillsConfig not loaded yet - our techniques apply only after a restart.");
                return 0;
            }
            int n = 0;
            n += attach(cfg.getKiSkills(), KI, "kiSkills");
            n += attach(cfg.getStrikeSkills(), STRIKE, "strikeSkills");
            if (n > 0) {
                CysaTor.LOGGER.info("[Technique] {} techniques added to the running configuration in memory.", n);
            }
            return n;
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Technique] In-memory configuration could not be extended: {}", e.toString());
            return 0;
        }
    }

    /**
     * A null list adds nothing. A list that refuses add with UnsupportedOperationException stops
     * the loop at the first refusal, and the count so far is returned.
     */
    private static int attach(List<String> entries, List<String> ourIds, String fieldRef) {
        if (entries == null)
            return 0;
        int n = 0;
        for (String id : ourIds) {
            if (entries.contains(id))
                continue;
            try {
                entries.add(id);
                n++;
            } catch (UnsupportedOperationException e) {
                CysaTor.LOGGER.warn("[Technique] {} is immutable, {} applies only after a restart.", fieldRef, id);
                return n;
            }
        }
        return n;
    }

    /**
     * The write is the last step. Any exception from parsing, from an unexpected JSON shape or
     * from the edits is logged and returns 0 with the file untouched.
     */
    private static int appendToFile() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
        try {
            if (!Files.isRegularFile(file)) {
                CysaTor.LOGGER.warn(
                        "[Technique] skills.json is still missing - DMZ creates it on start. It will apply next time.");
                return 0;
            }
            // The whole file must parse to a JSON object; anything else throws into the catch
            // below.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();

            int n = 0;
            n += inArray(root, "kiSkills", KI);
            n += inArray(root, "strikeSkills", STRIKE);
            n += addCosts(root);
            // Runs after the additions and before the offering lists are rebuilt by addMaster.
            n += removeRetired(root);

            n += addMaster(root);
            if (n == 0)
                return 0;

            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            CysaTor.LOGGER.info("[Technique] {} entries added to skills.json.", n);
            return n;
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Technique] skills.json could not be extended: {}", e.toString());
            return 0;
        }
    }

    /**
     * Creates the named array if it is missing, but only when ourIds is not empty. Each ID is then
     * found by a linear scan and appended if absent.
     */
    private static int inArray(JsonObject root, String fieldRef, List<String> ourIds) {
        if (ourIds.isEmpty())
            return 0;
        JsonArray arr = root.getAsJsonArray(fieldRef);
        if (arr == null) {
            arr = new JsonArray();
            root.add(fieldRef, arr);
        }
        int n = 0;
        for (String id : ourIds) {
            boolean inside = false;
            for (int i = 0; i < arr.size(); i++) {
                if (id.equals(arr.get(i).getAsString())) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                arr.add(id);
                n++;
            }
        }
        return n;
    }

    /**
     * Rebuilds the offerings in a fixed order: empty lists for NO_TEACHERS first, then removal of
     * techniques under the wrong master, then each TEACHER ID added to its master. A master's list
     * is created if missing. The count includes created lists as well as added IDs, and without
     * skillOfferings nothing is touched.
     */
    private static int addMaster(JsonObject root) {
        JsonObject offerLists = root.getAsJsonObject("skillOfferings");
        if (offerLists == null) {
            CysaTor.LOGGER.warn("[Technique] skills.json has no skillOfferings - "
                    + "techniques are learnable but no master offers them.");
            return 0;
        }
        int n = 0;
        n += silence(offerLists);
        n += onlyTheRightTeacher(offerLists);
        for (Map.Entry<String, List<String>> e : TEACHER.entrySet()) {
            JsonArray entries = offerLists.getAsJsonArray(e.getKey());
            if (entries == null) {
                entries = new JsonArray();
                offerLists.add(e.getKey(), entries);
                CysaTor.LOGGER.debug("[Technique] Offering list for {} created - DragonMineZ does not bring one.",
                        e.getKey());
                n++;
            }
            for (String id : e.getValue()) {
                boolean inside = false;
                for (int i = 0; i < entries.size(); i++) {
                    if (id.equals(entries.get(i).getAsString())) {
                        inside = true;
                        break;
                    }
                }
                if (!inside) {
                    entries.add(id);
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Builds an ID-to-masters map from TEACHER and drops an ID from any master that TEACHER does
     * not name for it. For example, dodonpa under goku is removed because only tien owns it. IDs
     * that TEACHER does not mention stay where they are.
     */
    private static int onlyTheRightTeacher(JsonObject offerLists) {

        Map<String, Set<String>> owner = new HashMap<>();
        for (Map.Entry<String, List<String>> e : TEACHER.entrySet()) {
            for (String id : e.getValue()) {
                owner.computeIfAbsent(id, k -> new HashSet<>()).add(e.getKey());
            }
        }
        int n = 0;
        for (String master : offerLists.keySet()) {
            JsonArray entries = offerLists.getAsJsonArray(master);
            if (entries == null)
                continue;
            for (int i = entries.size() - 1; i >= 0; i--) {
                String id = entries.get(i).getAsString();
                Set<String> belongs = owner.get(id);
                if (belongs == null || belongs.contains(master))
                    continue;
                entries.remove(i);
                n++;
                CysaTor.LOGGER.debug("[Technique] {} taken off {} - it belongs to {}.",
                        id, master, String.join(" and ", belongs));
            }
        }
        return n;
    }

    /**
     * Adds an empty array only when the key is missing. An existing list, even a filled one, is
     * left alone.
     */
    private static int silence(JsonObject offerLists) {
        int n = 0;
        for (String name : NO_TEACHERS) {
            if (offerLists.has(name))
                continue;
            offerLists.add(name, new JsonArray());
            n++;
            CysaTor.LOGGER.debug(
                    "[Technique] {} listed with an empty offering - he would otherwise inherit the default master's catalogue.",
                    name);
        }
        return n;
    }

    /**
     * Makes sure each KI and STRIKE ID has a skills entry with costs and allowedRaces, creating
     * the skills object if needed. The return value counts entries created or changed, not fields.
     */
    private static int addCosts(JsonObject root) {
        JsonObject skills = root.getAsJsonObject("skills");
        if (skills == null) {
            skills = new JsonObject();
            root.add("skills", skills);
        }
        int n = 0;

        List<String> ours = new ArrayList<>(KI);
        ours.addAll(STRIKE);

        for (String id : ours) {
            final boolean inventory = skills.has(id);
            final JsonObject e = inventory ? skills.getAsJsonObject(id) : new JsonObject();
            boolean changed = !inventory;

            // Existing prices are overwritten only when keepEditedPrices is off. When it is on, an
            // existing entry keeps its costs and gets one only if it has none.
            final boolean mayWrite = !inventory || !SparkingServerConfig.keepEditedPrices();

            final JsonArray cost = new JsonArray();
            cost.add(priceFor(id));
            // Example: an existing [3000] against a computed [2500] is replaced when writing is
            // allowed. JsonArray equality compares elements, so [2500] again is no change, and a
            // missing costs array never counts as equal.
            if (mayWrite && !cost.equals(e.getAsJsonArray("costs"))) {
                e.remove("costs");
                e.add("costs", cost);
                changed = true;
            } else if (!e.has("costs")) {
                e.add("costs", cost);
                changed = true;
            }

            final JsonArray races = new JsonArray();
            for (String r : RACES.getOrDefault(id, List.of()))
                races.add(r);
            // Existing entries with no race limit keep whatever allowedRaces they have. New
            // entries always get the array, which is empty when RACES has no key for them.
            if ((!races.isEmpty() || !inventory) && !races.equals(e.getAsJsonArray("allowedRaces"))) {
                e.remove("allowedRaces");
                e.add("allowedRaces", races);
                changed = true;
            }

            // A new entry is attached only after its costs and races are filled in.
            if (!inventory)
                skills.add(id, e);
            if (changed)
                n++;
        }
        return n;
    }
}
