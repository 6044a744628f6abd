/*
 * Builds the id lists for the Form Creator's dropdowns and typeaheads, reading form groups from
 * JSON files under the DragonMineZ config folder and asset names from every loaded mod file. The
 * asset lists (aura types, animations, models) are scanned once through scan and then cached in
 * static sets. The form lists are re-read from disk on every call through groups, which turns each
 * group file into a small JSON summary. catalogue is the single entry point that gathers every
 * list into one object, while stackGroupNames and referable reuse the same group summaries to
 * build lookup sets.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.JsonArray;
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
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The id lists behind the Form Creator's dropdowns and typeaheads: which forms exist already (per race and
 * on the shared stack), what a form may reference, and which aura types, animations and models the loaded
 * mods ship. The form lists are read from the DragonMineZ config tree on disk, the asset lists from the
 * loaded mod files.
 */
public final class FormCatalogue {

    /** The hair modes offered to a form, with "" for none. */
    public static final List<String> HAIR_TYPES = List.of("", "base", "ssj", "ssj2", "ssj3");

    /**
     * Lets the scan callbacks throw IOException; scan catches it per mod, so a failing file stops
     * only the rest of that mod's folder.
     */
    private interface Visitor { void visit(Path path) throws IOException; }

    /**
     * The three asset caches stay null until their accessor first runs, and each is filled under
     * that synchronized accessor. They are never reset, so assets that appear later are not picked
     * up.
     */
    private static Set<String> auraTypes;
    private static Set<String> animations;
    private static Set<String> models;

    private FormCatalogue() {}

    /**
     * The root that every group path, such as races/saiyan/forms/ssj, is resolved against.
     */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    /**
     * A path is accepted only if it has the shape of a group path and names an existing group file.
     */
    public static boolean validGroupPath(String path) {
        // Each segment may hold only lowercase letters, digits and underscores, so
        // "races/saiyan/forms/ssj" and "forms/kaioken" pass while "races/Saiyan/forms/ssj" or a
        // path with a dot or an extra slash fails before the disk is touched.
        if (path == null || !path.matches("races/[a-z0-9_]+/forms/[a-z0-9_]+|forms/[a-z0-9_]+")) return false;
        return Files.isRegularFile(configDir().resolve(path + ".json"));
    }

    /** @return the race of a {@code races/<race>/forms/...} path, or null for a stack group */
    public static String raceOf(String path) {
        // Expects a non-null path of the shape validGroupPath accepts: "races/saiyan/forms/ssj"
        // gives "saiyan" and "forms/kaioken" gives null.
        return path.startsWith("races/") ? path.split("/")[1] : null;
    }

    // ---- the asset-backed lists -------------------------------------------------------------------------

    public static synchronized Set<String> auraTypes() {
        // Filled on the first call only; a TreeSet keeps the ids sorted for the dropdown.
        if (auraTypes == null) {
            auraTypes = new TreeSet<>();
            // An aura type is the name of a *_aura.png in any loaded mod's aura texture folder.
            scan(new String[]{"assets", "dragonminez", "textures", "entity", "races", "aura"}, file -> {
                String name = file.getFileName().toString();
                if (name.endsWith("_aura.png")) {
                    // For example "blue_aura.png" yields "blue"; files without the suffix in that
                    // folder are ignored.
                    auraTypes.add(name.substring(0, name.length() - "_aura.png".length()));
                }
            }, false);
        }
        return auraTypes;
    }

    public static synchronized Set<String> animations() {
        if (animations == null) {
            animations = new TreeSet<>();
            // This scan is deep (the last argument is true), so animation files in subfolders
            // count too.
            scan(new String[]{"assets", "dragonminez", "animations"}, file -> {
                if (!file.getFileName().toString().endsWith(".animation.json")) return;
                try {
                    // A malformed file, or one whose root is not an object, throws and is skipped
                    // by the catch below without stopping the scan of the other files.
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("animations")) {
                        for (String anim : json.getAsJsonObject("animations").keySet()) {
                            // Only animation names carrying the "transf." prefix are offered.
                            if (anim.startsWith("transf.")) animations.add(anim);
                        }
                    }
                } catch (IOException | RuntimeException ignored) {}
            }, true);
            // Always offered, whether or not an animation file lists it.
            animations.add("transf.generic");
        }
        return animations;
    }

    public static synchronized Set<String> models() {
        if (models == null) {
            models = new TreeSet<>();
            // A model id is a .geo.json base name without its _male/_female suffix.
            scan(new String[]{"assets", "dragonminez", "geo", "entity", "races"}, file -> {
                String name = file.getFileName().toString();
                if (name.endsWith(".geo.json")) {
                    // "saiyan_male.geo.json" and "saiyan_female.geo.json" both reduce to "saiyan",
                    // and the set keeps one copy; a base name without either suffix is kept whole.
                    String base = name.substring(0, name.length() - ".geo.json".length());
                    if (base.endsWith("_male")) base = base.substring(0, base.length() - "_male".length());
                    else if (base.endsWith("_female")) base = base.substring(0, base.length() - "_female".length());
                    models.add(base);
                }
            }, false);
        }
        return models;
    }

    /** A texture id of the form {@code namespace:path.png}: does any loaded mod ship the file? */
    public static boolean textureExists(String texture) {
        // Rejects null, anything over 200 characters and anything not ending in .png before any
        // mod file is searched.
        if (texture == null || texture.length() > 200 || !texture.endsWith(".png")) return false;
        int colon = texture.indexOf(':');
        // Without a colon, or with the colon at index 0, the namespace is dragonminez and the
        // whole string is the path. So "textures/a.png" and "dragonminez:textures/a.png" look up
        // the same file, while ":a.png" keeps its colon in the path and fails the character check
        // below.
        String namespace = colon > 0 ? texture.substring(0, colon) : "dragonminez";
        String path = colon > 0 ? texture.substring(colon + 1) : texture;
        // The character whitelists and the ".." test keep the built segments inside an
        // assets/<namespace>/ folder.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+") || path.contains("..")) return false;
        String[] segments = ("assets/" + namespace + "/" + path).split("/");
        // Returns on the first mod that has the file; a mod whose lookup throws is passed over.
        for (IModFileInfo mod : ModList.get().getModFiles()) {
            try {
                Path file = mod.getFile().findResource(segments);
                if (file != null && Files.isRegularFile(file)) return true;
            } catch (RuntimeException ignored) {}
        }
        return false;
    }

    /**
     * Visits the files of a directory in every loaded mod file, resolved through findResource; {@code deep}
     * walks subdirectories too.
     */
    private static void scan(String[] folder, Visitor visitor, boolean deep) {
        // Every loaded mod file is searched, so an asset folder split across several mods is
        // merged into one list.
        for (IModFileInfo mod : ModList.get().getModFiles()) {
            try {
                Path dir = mod.getFile().findResource(folder);
                // A mod without the folder is skipped silently.
                if (dir == null || !Files.isDirectory(dir)) continue;
                // Files.walk visits all subfolders, while Files.list visits only direct children;
                // try-with-resources closes the directory stream either way.
                try (Stream<Path> walk = deep ? Files.walk(dir) : Files.list(dir)) {
                    // The method reference turns the stream's iterator into an Iterable, so the
                    // visitor's IOException can reach the catch below.
                    for (Path file : (Iterable<Path>) walk::iterator) {
                        if (Files.isRegularFile(file)) visitor.visit(file);
                    }
                }
            } catch (IOException | RuntimeException scanFailure) {
                // A failure is logged at debug level for that mod only, and the loop moves on to
                // the next mod.
                CysaTor.LOGGER.debug("[FormEditor] Could not scan {}: {}", mod.getFile().getFileName(), scanFailure.toString());
            }
        }
    }

    // ---- the config-tree lists --------------------------------------------------------------------------

    /**
     * Everything the UI needs, in one request: races with their form skills and groups, the stack groups,
     * skill ids, referable forms, the baseline drain, aura types, animations, models, hair types and effects.
     */
    public static JsonObject catalogue() {
        // Group data is re-read from the config files on every call, while the asset lists come
        // from the caches.
        JsonObject out = new JsonObject();

        JsonArray races = new JsonArray();
        for (String raceId : ConfigManager.getLoadedRaces()) {
            // The lowercased id is used both for the character config lookup and for the
            // races/<id>/forms folder path.
            String id = raceId.toLowerCase(java.util.Locale.ROOT);
            JsonObject race = new JsonObject();
            race.addProperty("id", id);

            JsonArray formSkills = new JsonArray();
            // The character config is looked up by the lowercased race id.
            var character = ConfigManager.getRaceCharacter(id);
            // A race without a character config gets an empty formSkills array rather than no
            // field.
            if (character != null) {
                for (String sk : character.getFormSkills()) formSkills.add(sk);
            }
            race.add("formSkills", formSkills);

            // Passing the race id makes groups add the race-only fields: made, prices, master and
            // sellable.
            race.add("groups", groups(configDir().resolve("races").resolve(id).resolve("forms"), "races/" + id + "/forms/", id));
            races.add(race);
        }
        out.add("races", races);

        // The shared stack groups.
        out.add("stack", groups(configDir().resolve("forms"), "forms/", null));

        out.add("skillIds", array(skillIds()));
        // The null race does not narrow the list, so the forms of every race folder and of the
        // stack are included.
        out.add("refs", array(referable(null)));
        out.addProperty("baseline", baselineDrain());

        out.add("auraTypes", array(auraTypes()));
        out.add("animations", array(animations()));
        out.add("models", array(models()));
        out.add("hairTypes", array(HAIR_TYPES));

        List<String> effects = new ArrayList<>();
        // The effect ids are registry keys in namespace:path form, sorted as plain strings.
        for (ResourceLocation loc : ForgeRegistries.MOB_EFFECTS.getKeys()) effects.add(loc.toString());
        effects.sort(String::compareTo);
        out.add("effects", array(effects));
        return out;
    }

    /**
     * The baseline form drain from the combat config. Falls back to 80 when the value is missing, not
     * positive, or the config cannot be read.
     */
    public static int baselineDrain() {
        try {
            Integer v = ConfigManager.getCombatConfig().getBaselineFormDrain();
            // A value of -5 or a missing value gives 80, while 120 is returned as is.
            return v == null || v <= 0 ? 80 : v;
        } catch (RuntimeException ignored) {
            return 80;
        }
    }

    /**
     * Every known skill id: from the skills config and from each race's form skills. All lowercased, and an id
     * longer than three characters ending in "s" is offered without the trailing "s" as well.
     */
    public static Set<String> skillIds() {
        // Ids collected before a config failure are kept, since the catch only logs and the
        // conversion below still runs.
        Set<String> out = new TreeSet<>();
        try {
            SkillsConfig cfg = ConfigManager.getSkillsConfig();
            if (cfg != null) {
                out.addAll(cfg.getFormSkills());
                out.addAll(cfg.getStackSkills());
                out.addAll(cfg.getKiSkills());
                out.addAll(cfg.getStrikeSkills());
                out.addAll(cfg.getSkills().keySet());
            }
            // The character config is looked up by the lowercased race id.
            for (String race : ConfigManager.getLoadedRaces()) {
                var character = ConfigManager.getRaceCharacter(race.toLowerCase(java.util.Locale.ROOT));
                if (character != null) out.addAll(character.getFormSkills());
            }
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.debug("[FormEditor] Could not list every skill id: {}", failure.toString());
        }
        // The output is rebuilt in lowercase, so ids that differ only in case merge into one.
        Set<String> lower = new TreeSet<>();
        out.forEach(sk -> {
            lower.add(sk.toLowerCase(java.util.Locale.ROOT));
            // "kiblasts" adds both "kiblasts" and "kiblast", while a three-letter id such as "abs"
            // is offered only whole.
            if (sk.length() > 3 && sk.toLowerCase(java.util.Locale.ROOT).endsWith("s")) {
                lower.add(sk.toLowerCase(java.util.Locale.ROOT).substring(0, sk.length() - 1));
            }
        });
        return lower;
    }

    /** The groups of a folder without the race-only fields (made state, prices, master, sellable). */
    private static JsonArray groups(Path dir, String prefix) { return groups(dir, prefix, null); }

    private static JsonArray groups(Path dir, String prefix, String race) {
        JsonArray out = new JsonArray();
        // A missing folder gives an empty array, not an error.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            // Files are taken in sorted path order, so the group order is stable between calls.
            files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(file -> {
                String fileName = file.getFileName().toString();
                            String name = fileName.substring(0, fileName.length() - ".json".length());
                // File names outside [a-z0-9_] are skipped, so every emitted path has the shape
                // validGroupPath accepts.
                if (!name.matches("[a-z0-9_]+")) return;
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject group = new JsonObject();
                    group.addProperty("path", prefix + name);
                    // A missing or empty groupName falls back to the file name, so the "group"
                    // field is never empty.
                    group.addProperty("group", json.has("groupName") && !json.get("groupName").getAsString().isEmpty()
                            ? json.get("groupName").getAsString() : name);
                    // A missing formType is sent as "", which referable and the price lookup treat
                    // as no type.
                    group.addProperty("formType", json.has("formType") ? json.get("formType").getAsString() : "");
                    // The line text is looked up under the group name (or the file name when there is none).
                    String lineName = json.has("groupName") && !json.get("groupName").getAsString().isEmpty()
                            ? json.get("groupName").getAsString() : name;
                    // True only for a race group whose key from FormGuide.lineNameKey, built from
                    // the race and the lowercased line name, has a value in FormText.server().
                    group.addProperty("made", race != null
                            && FormText.server().get(FormGuide.lineNameKey(race, lineName.toLowerCase(java.util.Locale.ROOT))) != null);
                    JsonArray forms = new JsonArray();
                    // Form names and their unlock levels as parallel arrays; a missing or non-numeric level is 0.
                    JsonArray levels = new JsonArray();
                    if (json.has("forms") && json.get("forms").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> form : json.getAsJsonObject("forms").entrySet()) {
                            forms.add(form.getKey());
                            JsonElement lvl = form.getValue().isJsonObject()
                                    ? form.getValue().getAsJsonObject().get("unlockOnSkillLevel") : null;
                            // For example {"grade1":{"unlockOnSkillLevel":3},"grade2":{}} gives
                            // forms ["grade1","grade2"] and levels [3,0], keeping the two arrays
                            // index-aligned.
                            levels.add(lvl != null && lvl.isJsonPrimitive() && lvl.getAsJsonPrimitive().isNumber() ? lvl.getAsInt() : 0);
                        }
                    }
                    group.add("forms", forms);
                    group.add("levels", levels);

                    // Inside a race folder: the TP prices and master flag of the form type, and whether the
                    // skills config lists the type as a form skill.
                    if (race != null) {
                        // The type is lowercased before the character config lookups.
                        String type = json.has("formType") ? json.get("formType").getAsString().toLowerCase(java.util.Locale.ROOT) : "";
                        var character = ConfigManager.getRaceCharacter(race);
                        // The TP cost per level of this form type; a missing cost is sent as -1.
                        java.lang.Integer[] costs = character != null && !type.isEmpty()
                                ? character.getFormSkillTpCosts(type) : null;
                        if (costs != null) {
                            JsonArray prices = new JsonArray();
                            // A cost array of [10,null,30] is sent as [10,-1,30].
                            for (java.lang.Integer c : costs) prices.add(c == null ? -1 : c);
                            group.add("prices", prices);
                            // master is sent only alongside prices, so a type with no cost array
                            // has neither field.
                            group.addProperty("master", character.isFormSkillBuyFromMaster(type));
                        }
                        SkillsConfig skills = ConfigManager.getSkillsConfig();
                        // The match ignores case; sellable is false when the skills config is
                        // missing or the type is "".
                        group.addProperty("sellable", skills != null
                                && skills.getFormSkills().stream().anyMatch(type::equalsIgnoreCase));
                    }

                    // The group is added only after every field is built, so an exception part way
                    // through drops the whole group.
                    out.add(group);
                } catch (IOException | RuntimeException skip) {
                    CysaTor.LOGGER.warn("[FormEditor] Skipping unreadable form file {}: {}", file, skip.toString());
                }
            });
        } catch (IOException failure) {
            // A failure to list the folder is logged, and the groups gathered so far are still
            // returned.
            CysaTor.LOGGER.warn("[FormEditor] Could not list {}: {}", dir, failure.toString());
        }
        return out;
    }

    /**
     * Keeps the iteration order of the input, so the TreeSets passed in become sorted arrays.
     */
    private static JsonArray array(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(v);
        return array;
    }

    // ---- what a form may reference -----------------------------------------------------------------------

    /**
     * The stack group names, each by its group name and by its bare file name, lowercased.
     */
    public static Set<String> stackGroupNames() {
        // Each stack group adds two names: a group named "Kaioken" stored in kaioken_line.json
        // adds "kaioken" and "kaioken_line". The set keeps one copy when the two are equal.
        Set<String> out = new TreeSet<>();
        for (JsonElement group : groups(configDir().resolve("forms"), "forms/")) {
            JsonObject g = group.getAsJsonObject();
            out.add(g.get("group").getAsString().toLowerCase(java.util.Locale.ROOT));
            String path = g.get("path").getAsString();
            out.add(path.substring(path.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT));
        }
        return out;
    }

    /**
     * Every form of the stack and of every race folder, each offered as {@code group.form} and, when the group
     * has a form type, as {@code type.form}. The race argument does not narrow the list.
     */
    public static Set<String> referable(String race) {
        Set<String> out = new TreeSet<>();

        List<JsonArray> sources = new ArrayList<>();
        // The stack groups come first; the race-only fields are not needed here.
        sources.add(groups(configDir().resolve("forms"), "forms/"));
        Path races = configDir().resolve("races");
        if (Files.isDirectory(races)) {
            try (Stream<Path> dirs = Files.list(races)) {
                dirs.filter(Files::isDirectory).sorted().forEach(dir -> {
                    String id = dir.getFileName().toString();
                    // Race folders come from disk rather than from the loaded races, and folder
                    // names outside [a-z0-9_] are skipped.
                    if (id.matches("[a-z0-9_]+")) sources.add(groups(dir.resolve("forms"), "races/" + id + "/forms/"));
                });
            } catch (IOException failure) {
                CysaTor.LOGGER.warn("[FormEditor] Could not list the races: {}", failure.toString());
            }
        }

        for (JsonArray groups : sources) {
            for (JsonElement group : groups) {
                JsonObject g = group.getAsJsonObject();
                String groupName = g.get("group").getAsString().toLowerCase(java.util.Locale.ROOT);
                // groups always writes formType, so this reads "" for a group without a type.
                String type = g.has("formType") ? g.get("formType").getAsString().toLowerCase(java.util.Locale.ROOT) : "";
                for (JsonElement form : g.getAsJsonArray("forms")) {
                    String formKey = form.getAsString().toLowerCase(java.util.Locale.ROOT);
                    // A group "Super Saiyan" of type "ssj" with form "Grade2" adds "super
                    // saiyan.grade2" and "ssj.grade2"; the group name keeps its space.
                    out.add(groupName + "." + formKey);
                    if (!type.isEmpty()) out.add(type + "." + formKey);
                }
            }
        }
        return out;
    }
}
