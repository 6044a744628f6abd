/*
 * Loads a race's character and stats JSON from the config races folder, along with its stored name
 * and description, and validates and saves edits sent back as one JSON payload. saveCore parses
 * the payload and forces raceName to the folder id. It then runs validateCharacter and
 * validateStats, which collect every problem rather than stopping at the first, using range and
 * string as shared checks. Only when the error list is empty does it write files through
 * ConfigManager, store the name text and call the FormEditing sync methods.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Validation and persistence for edits to an existing race file. */
public final class RaceEditing {
    /**
     * With HTML escaping off, characters such as <, > and = are written as-is in the
     * pretty-printed files instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Every top-level character key must be listed here, or validateCharacter reports it as
     * unknown and the save is refused, so a new field must be added before it can be saved.
     */
    private static final Set<String> CHARACTER_KEYS = Set.of("configVersion", "raceName", "hasGender", "useVanillaSkin",
            "customModel", "isLayered", "headBones", "racialSkill", "hasSaiyanTail", "auraType",
            "defaultModelScaling", "defaultBodyType", "defaultHairType", "defaultEyesType", "defaultNoseType",
            "defaultMouthType", "defaultTattooType", "defaultBodyColor", "defaultBodyColor2", "defaultBodyColor3",
            "defaultHairColor", "defaultEye1Color", "defaultEye2Color", "defaultAuraColor", "formSkillsCosts");
    private static final Set<String> CLASS_KEYS = Set.of("baseStats", "statScaling", "baseHp5", "hp5VitScaling",
            "baseEp5", "ep5EneScaling", "baseSp5", "sp5StmScaling", "tpCostMultiplier", "tpGainMultiplier", "passive");
    /**
     * These lists fix which stat fields are checked and in what order errors appear: BASE_STATS is
     * read inside each class's baseStats, SCALING inside statScaling, and REGEN directly on the
     * class.
     */
    public static final List<String> BASE_STATS = List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");
    public static final List<String> SCALING = List.of("STR_scaling", "SKP_scaling", "STM_scaling", "DEF_scaling",
            "VIT_scaling", "PWR_scaling", "ENE_scaling");
    public static final List<String> REGEN = List.of("baseHp5", "hp5VitScaling", "baseEp5", "ep5EneScaling", "baseSp5",
            "sp5StmScaling");
    public static final List<String> DEFAULT_TYPES = List.of("defaultBodyType", "defaultHairType",
            "defaultEyesType", "defaultNoseType", "defaultMouthType", "defaultTattooType");
    public static final List<String> DEFAULT_COLOURS = List.of("defaultBodyColor", "defaultBodyColor2",
            "defaultBodyColor3", "defaultHairColor", "defaultEye1Color", "defaultEye2Color", "defaultAuraColor");

    private RaceEditing() {}

    /**
     * A race is editable only if its id is 1 to 32 lowercase letters, digits or underscores and
     * its character.json already exists; the pattern allows no dots or slashes, so the id stays a
     * single folder name under races.
     */
    public static boolean validRace(String race) {
        return race != null && race.matches("[a-z0-9_]{1,32}") && Files.isRegularFile(file(race, "character"));
    }

    /**
     * Example: race "saiyan" with name "stats" resolves to configDir/races/saiyan/stats.json.
     */
    private static Path file(String race, String name) {
        return FormCatalogue.configDir().resolve("races").resolve(race).resolve(name + ".json");
    }

    public static String nameKey(String race) {
        return "race.dragonminez." + race;
    }

    /**
     * A missing stats file yields an empty stats object, while a missing character file makes
     * readString throw; absent name or description text becomes "", so the result always has both
     * fields.
     */
    public static JsonObject load(String race) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("race", race);
        out.add("character", JsonParser.parseString(Files.readString(file(race, "character"), StandardCharsets.UTF_8)));
        Path stats = file(race, "stats");
        out.add("stats", Files.isRegularFile(stats)
                ? JsonParser.parseString(Files.readString(stats, StandardCharsets.UTF_8)) : new JsonObject());
        JsonObject names = new JsonObject();
        String name = FormText.server().get(nameKey(race));
        String desc = FormText.server().get(nameKey(race) + ".desc");
        names.addProperty("name", name == null ? "" : name);
        names.addProperty("desc", desc == null ? "" : desc);
        out.add("names", names);
        return out;
    }

    /**
     * Returns the error components, or an empty list on success; nothing is written unless every
     * check passes, and a payload that is not a JSON object throws instead of returning errors.
     */
    public static List<Component> saveCore(net.minecraft.server.MinecraftServer server, String actor, String race,
            String payload) throws IOException {
        if (!validRace(race)) {
            return List.of(Component.m_237110_("gui.cysator.race_editor.err.race", race));
        }
        JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
        // A missing character becomes an empty object, which still fails validation because
        // racialSkill is then "" and must have at least one character.
        JsonObject character = request.has("character") && request.get("character").isJsonObject()
                ? request.getAsJsonObject("character") : new JsonObject();
        // Unlike character and names, stats stays null when absent, so stats are then neither
        // validated nor written.
        JsonObject stats = request.has("stats") && request.get("stats").isJsonObject()
                ? request.getAsJsonObject("stats") : null;
        JsonObject names = request.has("names") && request.get("names").isJsonObject()
                ? request.getAsJsonObject("names") : new JsonObject();
        // Overwrites any raceName the client sent, so the saved file always names its own folder.
        character.addProperty("raceName", race);
        List<Component> errors = new ArrayList<>(validateCharacter(character));
        if (stats != null) {
            errors.addAll(validateStats(stats));
        }
        // A missing name or desc counts as empty, and the empty text is still stored on save.
        String name = names.has("name") ? names.get("name").getAsString() : "";
        String desc = names.has("desc") ? names.get("desc").getAsString() : "";
        // The limits are 48 characters for the name and 600 for the description.
        if (name.length() > 48 || desc.length() > 600) {
            errors.add(Component.m_237115_("gui.cysator.race_editor.err.names"));
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        // The character file is written before stats, so if the stats write throws, the character
        // change has already been saved.
        write(server, "races/" + race + "/character", character);
        // Stats only replace an existing stats.json; this path never creates one.
        if (stats != null && Files.isRegularFile(file(race, "stats"))) {
            write(server, "races/" + race + "/stats", stats);
        }
        FormText.put(nameKey(race), name);
        FormText.put(nameKey(race) + ".desc", desc);
        FormEditing.syncText(server);
        CysaTor.LOGGER.info("[RaceEditor] {} saved race {}.", actor, race);
        return List.of();
    }

    /**
     * A false return from saveRawConfig becomes an IOException, so saveCore stops before storing
     * name text; after a successful write the same relative path is passed to FormEditing.sync.
     */
    private static void write(net.minecraft.server.MinecraftServer server, String path, JsonObject json)
            throws IOException {
        if (!ConfigManager.saveRawConfig(path, GSON.toJson(json))) {
            throw new IOException("DragonMineZ refused to write " + path);
        }
        FormEditing.sync(server, path);
    }

    /**
     * Most fields are checked only when present, but customModel, auraType and racialSkill are
     * always checked, because string turns a missing key into "".
     */
    static List<Component> validateCharacter(JsonObject c) {
        List<Component> errors = new ArrayList<>();
        for (String key : c.keySet()) {
            if (!CHARACTER_KEYS.contains(key)) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.unknown", key));
            }
        }
        for (String key : List.of("hasGender", "useVanillaSkin", "isLayered", "hasSaiyanTail")) {
            if (c.has(key) && (!c.get(key).isJsonPrimitive() || !c.get(key).getAsJsonPrimitive().isBoolean())) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.boolean", label(key)));
            }
        }
        String model = string(c, "customModel");
        // An empty model is accepted; a non-string value gives null and fails.
        if (model == null || (!model.isEmpty() && !FormCatalogue.models().contains(model))) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.model", model));
        }
        String aura = string(c, "auraType");
        // A missing aura is checked as "" and passes only if auraTypes contains it.
        if (aura == null || !FormCatalogue.auraTypes().contains(aura)) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.aura", aura));
        }
        String skill = string(c, "racialSkill");
        if (skill == null || !skill.matches("[a-z0-9_]{1,32}")) {
            errors.add(Component.m_237115_("gui.cysator.race_editor.err.skill"));
        }
        if (c.has("headBones")) {
            JsonElement bones = c.get("headBones");
            // At most 16 bones, each 1 to 32 letters, digits or underscores; the &= keeps the flag
            // false once any bone fails.
            boolean ok = bones.isJsonArray() && bones.getAsJsonArray().size() <= 16;
            if (ok) {
                for (JsonElement b : bones.getAsJsonArray()) {
                    ok &= b.isJsonPrimitive() && b.getAsString().matches("[A-Za-z0-9_]{1,32}");
                }
            }
            if (!ok) {
                errors.add(Component.m_237115_("gui.cysator.race_editor.err.bones"));
            }
        }
        if (c.has("defaultModelScaling")) {
            JsonElement s = c.get("defaultModelScaling");
            // Needs exactly three numbers, each from 0.1 to 4.0 inclusive: [1.0, 1.2, 1.0] passes,
            // while [0, 1, 1] fails on the first entry.
            boolean ok = s.isJsonArray() && s.getAsJsonArray().size() == 3;
            if (ok) {
                for (JsonElement e : s.getAsJsonArray()) {
                    ok &= e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsDouble() >= 0.1
                            && e.getAsDouble() <= 4.0;
                }
            }
            if (!ok) {
                errors.add(Component.m_237115_("gui.cysator.form_editor.err.scaling"));
            }
        }
        for (String key : DEFAULT_TYPES) {
            // Default part types must be whole numbers from 0 to 64.
            range(c, key, label(key), 0, 64, true, errors);
        }
        for (String key : DEFAULT_COLOURS) {
            // A null colour is skipped, "" is allowed, and otherwise a # and six hex digits are
            // needed: "#1A2b3C" passes, "1A2B3C" fails.
            if (c.has(key) && !c.get(key).isJsonNull()) {
                String v = string(c, key);
                if (v == null || !(v.isEmpty() || v.matches("#[0-9A-Fa-f]{6}"))) {
                    errors.add(Component.m_237110_("gui.cysator.form_editor.err.colour", label(key)));
                }
            }
        }
        if (c.has("formSkillsCosts")) {
            // At most 50 entries; a wrong type or too many entries is reported once under the name
            // formSkillsCosts.
            if (!c.get("formSkillsCosts").isJsonObject() || c.getAsJsonObject("formSkillsCosts").size() > 50) {
                errors.add(Component.m_237110_("gui.cysator.race_editor.err.costs", "formSkillsCosts"));
            } else {
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("formSkillsCosts").entrySet()) {
                    boolean ok = e.getKey().matches("[a-z0-9_]{1,32}") && e.getValue().isJsonObject();
                    if (ok) {
                        JsonObject cost = e.getValue().getAsJsonObject();
                        // buyFromMaster is optional but must be a boolean if given; prices is
                        // required and must be an array of at most 50 entries.
                        ok = (!cost.has("buyFromMaster") || cost.get("buyFromMaster").isJsonPrimitive()
                                && cost.get("buyFromMaster").getAsJsonPrimitive().isBoolean())
                                && cost.has("prices") && cost.get("prices").isJsonArray()
                                && cost.getAsJsonArray("prices").size() <= 50;
                        if (ok) {
                            for (JsonElement p : cost.getAsJsonArray("prices")) {
                                // Each price must be a whole number from -1 to 2,000,000,000; 2.5
                                // fails because Math.rint gives 2.0.
                                ok &= p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber()
                                        && p.getAsDouble() == Math.rint(p.getAsDouble())
                                        && p.getAsDouble() >= -1 && p.getAsDouble() <= 2_000_000_000;
                            }
                        }
                    }
                    if (!ok) {
                        errors.add(Component.m_237110_("gui.cysator.race_editor.err.costs", e.getKey()));
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Only configVersion and classes may sit at the top level; a missing, non-object or over-16
     * classes value returns at once, since no class can be checked.
     */
    static List<Component> validateStats(JsonObject stats) {
        List<Component> errors = new ArrayList<>();
        for (String key : stats.keySet()) {
            if (!"configVersion".equals(key) && !"classes".equals(key)) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.unknown", key));
            }
        }
        if (!stats.has("classes") || !stats.get("classes").isJsonObject()
                || stats.getAsJsonObject("classes").size() > 16) {
            errors.add(Component.m_237115_("gui.cysator.race_editor.err.classes"));
            return errors;
        }
        for (Map.Entry<String, JsonElement> entry : stats.getAsJsonObject("classes").entrySet()) {
            String name = entry.getKey();
            // A class with a bad name or a non-object body is reported and skipped, so its fields
            // are not checked.
            if (!name.matches("[a-z0-9_]{1,32}") || !entry.getValue().isJsonObject()) {
                errors.add(Component.m_237110_("gui.cysator.race_editor.err.class", name));
                continue;
            }
            JsonObject c = entry.getValue().getAsJsonObject();
            for (String key : c.keySet()) {
                if (!CLASS_KEYS.contains(key)) {
                    errors.add(Component.m_237110_("gui.cysator.form_editor.err.unknown", name + "." + key));
                }
            }
            // A missing baseStats is treated as empty, so range finds no keys and reports nothing
            // for it.
            JsonObject base = c.has("baseStats") && c.get("baseStats").isJsonObject()
                    ? c.getAsJsonObject("baseStats") : new JsonObject();
            for (String stat : BASE_STATS) {
                range(base, stat, inClass(name, "base_" + stat), 0, 10_000, true, errors);
            }
            JsonObject scaling = c.has("statScaling") && c.get("statScaling").isJsonObject()
                    ? c.getAsJsonObject("statScaling") : new JsonObject();
            for (String stat : SCALING) {
                // Scaling values may be fractional from 0 to 1000, while base stats must be whole
                // numbers from 0 to 10000.
                range(scaling, stat, inClass(name, stat), 0, 1_000, false, errors);
            }
            for (String key : REGEN) {
                range(c, key, inClass(name, key), 0, 10_000, false, errors);
            }
            range(c, "tpCostMultiplier", inClass(name, "tpCostMultiplier"), 0, 100, false, errors);
            range(c, "tpGainMultiplier", inClass(name, "tpGainMultiplier"), 0, 100, false, errors);
            if (c.has("passive")) {
                JsonElement passive = c.get("passive");
                boolean ok = passive.isJsonObject();
                if (ok) {
                    JsonObject p = passive.getAsJsonObject();
                    // enabled is optional but must be a boolean; each values key is 1 to 40
                    // characters, with a number of magnitude at most 1000, so -250 passes and 1500
                    // fails.
                    ok = !p.has("enabled") || p.get("enabled").isJsonPrimitive()
                            && p.get("enabled").getAsJsonPrimitive().isBoolean();
                    if (p.has("values")) {
                        ok &= p.get("values").isJsonObject();
                        if (ok) {
                            for (Map.Entry<String, JsonElement> v : p.getAsJsonObject("values").entrySet()) {
                                ok &= v.getKey().matches("[A-Za-z0-9_]{1,40}") && v.getValue().isJsonPrimitive()
                                        && v.getValue().getAsJsonPrimitive().isNumber()
                                        && Math.abs(v.getValue().getAsDouble()) <= 1_000;
                            }
                        }
                    }
                }
                if (!ok) {
                    errors.add(Component.m_237110_("gui.cysator.race_editor.err.passive", name));
                }
            }
        }
        return errors;
    }

    private static Component label(String name) {
        return Component.m_264568_("gui.cysator.race_editor.f." + name, name);
    }

    private static Component inClass(String className, String name) {
        return Component.m_237110_("gui.cysator.race_editor.in_class", className, label(name));
    }

    /**
     * An absent key passes and a non-number gets a number error. Only an in-range value is tested
     * for wholeness, so each field yields at most one error: with max 64, 64.5 reports the range,
     * while 3.5 in an integer field reports not whole.
     */
    private static void range(JsonObject o, String key, Component label, double min, double max, boolean integer,
            List<Component> errors) {
        if (!o.has(key)) {
            return;
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.number", label));
            return;
        }
        double v = e.getAsDouble();
        if (v < min || v > max) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", label, (long) min, (long) max));
        } else if (integer && v != Math.rint(v)) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.whole", label));
        }
    }

    /** Returns "" for a missing or null value and null for a value that is not a string. */
    private static String string(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        // Callers tell a missing value ("") from a wrong type (null); a numeric primitive also
        // gives null.
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }
}
