/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   the mod's JSON configs, kept in memory and in config/dragonminez under the run folder
   (skills.json, combat.json, general-server.json, general-user.json, races/<race>/character.json,
   races/<race>/stats.json, races/<race>/forms/<group>.json, the stack forms in forms/<group>.json; entities.json is made by init). */
package com.dragonminez.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<String> DEFAULT_RACES = List.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");

    private static SkillsConfig skillsConfig = new SkillsConfig();
    private static CombatConfig combatConfig = new CombatConfig();
    private static GeneralServerConfig serverConfig = new GeneralServerConfig();
    private static GeneralUserConfig userConfig = new GeneralUserConfig();
    private static final Map<String, RaceCharacterConfig> RACE_CHARACTER = new LinkedHashMap<>();
    private static final Map<String, RaceStatsConfig> RACE_STATS = new LinkedHashMap<>();
    private static final Map<String, Map<String, FormConfig>> FORMS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_FORMS = new LinkedHashMap<>();

    static {
        for (String race : DEFAULT_RACES) {
            RACE_CHARACTER.put(race, new RaceCharacterConfig());
            RACE_STATS.put(race, new RaceStatsConfig());
            FORMS.put(race, new LinkedHashMap<>());
        }
    }

    /** config/dragonminez under the run folder. */
    public static Path getConfigDir() { return FMLPaths.CONFIGDIR.get().resolve("dragonminez"); }

    public static SkillsConfig getSkillsConfig() { return skillsConfig; }
    public static CombatConfig getCombatConfig() { return combatConfig; }
    public static GeneralServerConfig getServerConfig() { return serverConfig; }
    public static GeneralUserConfig getUserConfig() { return userConfig; }
    public static List<String> getDefaultRaces() { return DEFAULT_RACES; }
    public static List<String> getLoadedRaces() { return new ArrayList<>(RACE_CHARACTER.keySet()); }
    public static RaceCharacterConfig getRaceCharacter(String race) { return race == null ? null : RACE_CHARACTER.get(race.toLowerCase()); }
    public static RaceStatsConfig getRaceStats(String race) {
        RaceStatsConfig s = race == null ? null : RACE_STATS.get(race.toLowerCase());
        return s == null ? new RaceStatsConfig() : s;
    }
    public static Map<String, Map<String, FormConfig>> getAllForms() { return FORMS; }
    /** The race's form groups by group name (a live map: what is put in is found by the lookups). */
    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        return FORMS.computeIfAbsent(race == null ? "" : race.toLowerCase(), k -> new LinkedHashMap<>());
    }
    public static FormConfig getFormGroup(String race, String group) { return group == null ? null : getAllFormsForRace(race).get(group); }
    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig g = getFormGroup(race, group);
        return g == null ? null : g.getForm(form);
    }
    public static Map<String, FormConfig> getAllStackForms() { return STACK_FORMS; }
    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig g = group == null ? null : STACK_FORMS.get(group);
        return g == null ? null : g.getForm(form);
    }

    /** The config files found, as paths without ".json" relative to config/dragonminez. */
    public static List<String> getAvailableConfigFiles() {
        List<String> out = new ArrayList<>();
        Path dir = getConfigDir();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(p -> p.toString().endsWith(".json"))
                    .forEach(p -> { String r = dir.relativize(p).toString().replace('\\', '/'); out.add(r.substring(0, r.length() - 5)); });
        } catch (IOException ignored) { }
        return out;
    }

    /** Writes the JSON text to config/dragonminez/<path>.json; false when it cannot be written. */
    public static boolean saveRawConfig(String path, String json) {
        try {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json, StandardCharsets.UTF_8);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The JSON text of a config: the file when present, else the loaded object; null when unknown. */
    public static String getSpecificConfigJson(String path) {
        try {
            Path file = file(path);
            if (Files.isRegularFile(file)) return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException ignored) { }
        Object loaded = loaded(path);
        return loaded == null ? null : GSON.toJson(loaded);
    }

    /** Reads one config file back into the loaded configs. */
    public static void reloadSpecificConfig(String path) {
        String json;
        try {
            Path file = file(path);
            if (!Files.isRegularFile(file)) return;
            json = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        applyJson(path, json);
    }

    /** Puts JSON text for a config path into the loaded configs (as a file load or a server sync does). */
    public static void applyJson(String path, String json) {
        String[] p = strip(path).split("/");
        try {
            if (p.length == 1) {
                switch (p[0]) {
                    case "skills" -> skillsConfig = GSON.fromJson(json, SkillsConfig.class);
                    case "combat" -> combatConfig = GSON.fromJson(json, CombatConfig.class);
                    case "general-server" -> serverConfig = GSON.fromJson(json, GeneralServerConfig.class);
                    case "general-user" -> userConfig = GSON.fromJson(json, GeneralUserConfig.class);
                    default -> { }
                }
            } else if (p.length == 3 && p[0].equals("races")) {
                if (p[2].equals("character")) RACE_CHARACTER.put(p[1], GSON.fromJson(json, RaceCharacterConfig.class));
                else if (p[2].equals("stats")) RACE_STATS.put(p[1], GSON.fromJson(json, RaceStatsConfig.class));
            } else if (p.length == 4 && p[0].equals("races") && p[2].equals("forms")) {
                getAllFormsForRace(p[1]).put(p[3], GSON.fromJson(json, FormConfig.class));
            } else if (p.length == 2 && p[0].equals("forms")) {
                STACK_FORMS.put(p[1], GSON.fromJson(json, FormConfig.class));
            }
        } catch (RuntimeException ignored) {
            // An unreadable file leaves what was loaded.
        }
    }

    /** The mod's start: creates config/dragonminez with entities.json ({"defaultEntityStats": {}}) when missing, then reads the races and every file. */
    public static void init() {
        try {
            Path entities = getConfigDir().resolve("entities.json");
            if (!Files.isRegularFile(entities)) {
                Files.createDirectories(entities.getParent());
                Files.writeString(entities, "{\n  \"defaultEntityStats\": {}\n}\n", StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) { }
        writeDefaults();
        // The races are read through loadAllRaces, as DragonMineZ reads them at its start (an add-on may hook it).
        loadAllRaces();
        reload();
    }

    /** Copies the default races, form groups, stack forms and skills (resources under dragonminez-defaults,
     *  listed in its index.txt) into config/dragonminez, each only when its file is absent. */
    private static void writeDefaults() {
        writeDefaults("dragonminez-defaults/", getConfigDir());
    }

    /** Copies the resources listed in folder's index.txt into the directory, each only when its file is absent. */
    public static void writeDefaults(String folder, Path into) {
        ClassLoader loader = ConfigManager.class.getClassLoader();
        try (java.io.InputStream index = loader.getResourceAsStream(folder + "index.txt")) {
            if (index == null) return;
            for (String path : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (path.isBlank()) continue;
                Path target = into.resolve(path.trim());
                if (Files.exists(target)) continue;
                try (java.io.InputStream in = loader.getResourceAsStream(folder + path.trim())) {
                    if (in == null) continue;
                    Files.createDirectories(target.getParent());
                    Files.write(target, in.readAllBytes());
                }
            }
        } catch (IOException ignored) { }
    }

    /** Reads every config file under config/dragonminez. */
    public static void reload() {
        for (String path : getAvailableConfigFiles()) reloadSpecificConfig(path);
    }

    /** Reads the race files (character, stats, forms) under config/dragonminez/races. */
    public static void loadAllRaces() {
        for (String path : getAvailableConfigFiles()) if (strip(path).startsWith("races/")) reloadSpecificConfig(path);
    }

    private static Object loaded(String path) {
        String[] p = strip(path).split("/");
        if (p.length == 1) return switch (p[0]) {
            case "skills" -> skillsConfig; case "combat" -> combatConfig;
            case "general-server" -> serverConfig; case "general-user" -> userConfig; default -> null;
        };
        if (p.length == 3 && p[0].equals("races")) return p[2].equals("character") ? RACE_CHARACTER.get(p[1]) : p[2].equals("stats") ? RACE_STATS.get(p[1]) : null;
        if (p.length == 4 && p[0].equals("races") && p[2].equals("forms")) return getFormGroup(p[1], p[3]);
        if (p.length == 2 && p[0].equals("forms")) return STACK_FORMS.get(p[1]);
        return null;
    }
    private static String strip(String path) { String s = path.replace('\\', '/'); return s.endsWith(".json") ? s.substring(0, s.length() - 5) : s; }
    private static Path file(String path) { return getConfigDir().resolve(strip(path) + ".json"); }
}
