/*
 * Builds, copies and removes whole transformation lines of a race, and lets a player try a form on
 * and take it off again. createFullCore and copyLineCore both check the request first, then build
 * every form in memory, and only then hand the finished line to write. write puts the group file,
 * the skill listing, the costs in the character file and the shown names to disk in that order,
 * syncing each one. removeMadeLine reverses those writes for a line whose line-name text exists.
 * The try-on methods share the per-player TRIED map: tryOn records the real skill levels and the
 * worn form, and undo puts back only what the try still holds.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.cysator.command.test.TestKit;
import com.cysator.net.FormLineGoneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Makes a whole form line for a race in one go, copies lines, removes made
 * lines, and lets a player try a form on and take it off again.
 */
public final class FormLineMaker {

    /** How many forms one line may hold.  */
    public static final int MAX_FORMS = 5;

    /**
     * Pretty printing keeps the written config files readable. HTML escaping is off so characters
     * such as '<' or '=' in names are written as they are, not as escape codes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The look keys a made form takes from the chosen form.
     */
    public static final List<String> LOOK = List.of("hairType", "forcedHairCode", "hairColor",
        "eye1Color", "eye2Color", "bodyColor1", "bodyColor2", "bodyColor3", "auraType", "auraLayer",
        "auraColor", "extraAuraLayer", "extraAuraType", "extraAuraColor", "hasLightnings",
        "lightningColor", "tintColor", "tintIntensity", "customModel", "modelScaling",
        "keepBaseFormHeadBones", "extraFormLayer", "extraFormColor", "outlineShader",
        "transformationAnimation", "formCombo");

    /**
     * The constructor is private and the class is final, so only the static methods are used.
     */
    private FormLineMaker() {}

    /** The answer of a making: the reasons it was refused, or the written line.  */
    public record Result(List<Component> errors, String path, String line, String skill, List<String> forms) {
        /**
         * A failed Result carries only errors; path, line and skill are null and forms is empty,
         * so callers must check errors before reading the other fields.
         */
        static Result failed(List<Component> errors) {
            return new Result(errors, null, null, null, List.of());
        }
    }

    /**
     * All maker messages share the "gui.cysator.forms." prefix; for example text("err.price")
     * builds a Component for "gui.cysator.forms.err.price".
     */
    private static Component text(final String id, final Object...args) {
        return Component.m_237110_("gui.cysator.forms." + id, args);
    }

    /**
     * List a form skill with DragonMineZ, so that its forms can be bought. The
     * skill is added to the live list and to skills.json where missing, then sent to
     * everyone already playing. An empty skill id, or one already listed in both, is
     * left alone.
     * 
     * @return true when the skill was newly listed in the live list or the file.
     */
    public static boolean listSkill(final MinecraftServer server, final String skill) throws IOException {
        // The id is trimmed and lowercased, so " MyLine " and "myline" are the same skill. Lookups
        // below still ignore case, because entries written elsewhere may differ in case.
        final String id = skill == null ? "" : skill.trim().toLowerCase(Locale.ROOT);
        final SkillsConfig config = ConfigManager.getSkillsConfig();
        if (id.isEmpty() || config == null) {
            return false;
        }
        // This is checked before the live list is changed, so that the return value can report
        // whether the live list was missing the id.
        final boolean liveMissing = config.getFormSkills().stream().noneMatch(id::equalsIgnoreCase);

        final Path file = FormCatalogue.configDir().resolve("skills.json");
        // When skills.json is absent, json stays null and only the live list is updated. The file
        // is not created here.
        final JsonObject json = Files.isRegularFile(file)
            ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        boolean fileMissing = false;
        if (json != null) {
            final JsonArray list = json.has("formSkills") && json.get("formSkills").isJsonArray()
                ? json.getAsJsonArray("formSkills") : new JsonArray();
            boolean present = false;
            for (final JsonElement e : list) {
                // The loop does not stop at the first match; |= only gathers whether any primitive
                // entry equals the id, ignoring case.
                present |= e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(id);
            }
            if (!present) {
                list.add(id);
                json.add("formSkills", list);
                fileMissing = true;
                // The file is saved through ConfigManager rather than Files, and a refused save
                // becomes an IOException so the caller stops before writing further parts of a
                // line.
                if (!ConfigManager.saveRawConfig("skills", GSON.toJson(json))) {
                    throw new IOException("DragonMineZ refused to write skills");
                }
            }
        }
        if (liveMissing) {
            config.getFormSkills().add(id);
        }
        // Both lists already held the id, so nothing is sent to players and false tells the caller
        // nothing changed.
        if (!liveMissing && !fileMissing) {
            return false;
        }

        // The payload sent to players is a copy of the file contents with formSkills set to the
        // file entries followed by any live entries not yet seen. The LinkedHashSet keeps that
        // order and drops duplicates. Example: file [a, b] and live [b, c] give [a, b, c].
        final JsonObject send = json != null ? json.deepCopy() : new JsonObject();
        final Set<String> all = new LinkedHashSet<>();
        if (send.has("formSkills") && send.get("formSkills").isJsonArray()) {
            send.getAsJsonArray("formSkills").forEach(item -> all.add(item.getAsString()));
        }
        all.addAll(config.getFormSkills());
        final JsonArray merged = new JsonArray();
        all.forEach(merged::add);
        send.add("formSkills", merged);
        final String sent = GSON.toJson(send);
        // Every ServerPlayer the server returns gets the merged skills config, so players already
        // online can buy the new line's forms without reconnecting.
        for (final ServerPlayer player : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C("skills", sent, false), player);
        }
        CysaTor.LOGGER.info("[FormEditor] Form skill '{}' listed with DragonMineZ so that its forms can be bought.",
            id);
        return true;
    }

    // --------------------------------------------------------------------- make

    /** Make a line and answer the maker with it, or with the reasons it was not.  */
    static void createFull(final ServerPlayer player, final String race, final String payload) throws IOException {
        // The player's server and profile name are passed in so the core can also run without a
        // player.
        final Result result = createFullCore(player.f_8924_, player.m_36316_().getName(), race, payload);
        answer(player, result, "made");
    }

    /**
     * On errors the maker is sent the reasons with an empty JsonObject and the screen stays put.
     * On success the catalogue is pushed first so the new line is listed, then the new line's path
     * is loaded with the given message.
     */
    private static void answer(final ServerPlayer player, final Result result, final String message)
            throws IOException {
        if (!result.errors().isEmpty()) {
            FormEditing.send(player, 2, new JsonObject(), result.errors(), null);
            return;
        }
        FormEditing.pushCatalogue(player);
        FormEditing.load(player, result.path(), text(message, result.line()));
    }

    /**
     * A race passes only when three things hold: ConfigManager has it loaded (ignoring case), the
     * id has 1 to 32 lowercase letters, digits or underscores before it is joined into file paths,
     * and its character file exists. The character file is needed because write and removeMadeLine
     * read and rewrite it.
     */
    private static boolean knownRace(final String raceId) {
        boolean known = false;
        for (final String loaded : ConfigManager.getLoadedRaces()) {
            known |= loaded.equalsIgnoreCase(raceId);
        }
        return known && raceId.matches("[a-z0-9_]{1,32}")
            && Files.isRegularFile(FormEditing.characterFile(raceId));
    }

    /** A line id free in both the files and the group names, so it is never taken twice.  */
    public static String lineId(final String raceId, final String name) {
        // Each rejected candidate goes into taken, so the next FormGuide.unique call must return a
        // different id. The check tests both an existing file and a group name already in use.
        final Set<String> taken = new LinkedHashSet<>();
        for (int n = 0; n < 100; n++) {
            final String id = FormGuide.unique(name, taken, 32, "line");
            if (!Files.exists(FormEditing.file("races/" + raceId + "/forms/" + id))
                && !FormEditing.groupNameTaken(raceId, id)) {
                return id;
            }
            taken.add(id);
        }
        // After 100 rejected candidates the next unique id is returned unchecked. write then
        // creates its file with CREATE_NEW, which throws if that file already exists.
        return FormGuide.unique(name, taken, 32, "line");
    }

    private static String string(final JsonObject json, final String key) {
        return FormEditing.string(json, key);
    }

    /**
     * Make a line from what the maker sent, or answer with the reasons not.
     * Kept apart from the player, so it can be run without one.
     */
    public static Result createFullCore(final MinecraftServer server, final String actor, 
            final String race, final String payload) throws IOException {
        // The race is normalised the same way as in listSkill, so "Saiyan " and "saiyan" name the
        // same folder.
        final String raceId = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        final JsonObject request;
        try {
            // A payload that is not a JSON object (a parse error, or getAsJsonObject on an array
            // or primitive) is turned into one internal error instead of an exception.
            request = JsonParser.parseString(payload).getAsJsonObject();
        } catch (final RuntimeException failure) {
            return Result.failed(List.of(Component.m_237110_("gui.cysator.form_editor.err.internal",
                failure.toString())));
        }
        if (!knownRace(raceId)) {
            return Result.failed(List.of(Component.m_237110_("gui.cysator.race_editor.err.race", raceId)));
        }

        // From here on, errors are collected rather than returned at once, so the maker sees every
        // problem with the line name, form count, look, colours and forms in one answer.
        final List<Component> errors = new ArrayList<>();
        final String name = string(request, "name").strip();
        if (name.isEmpty() || name.length() > 40) {
            errors.add(text("err.line_name"));
        }
        final JsonArray asked = request.has("forms") && request.get("forms").isJsonArray()
            ? request.getAsJsonArray("forms") : new JsonArray();
        // One to MAX_FORMS forms are allowed. With MAX_FORMS 5, a request of 0 or 6 forms gets
        // err.form_count with 5 as its argument.
        if (asked.isEmpty() || asked.size() > MAX_FORMS) {
            errors.add(text("err.form_count", MAX_FORMS));
        }

        JsonObject source = null;
        // The look is optional. When given, path names an existing group file and form names a
        // form in it; that form's LOOK keys become the starting look of every new form.
        if (request.has("look") && request.get("look").isJsonObject()) {
            final JsonObject look = request.getAsJsonObject("look");
            final String lookPath = string(look, "path");
            final String lookForm = string(look, "form");
            if (!lookPath.isEmpty() && FormCatalogue.validGroupPath(lookPath)) {
                final JsonObject lookForms = JsonParser
                    .parseString(Files.readString(FormEditing.file(lookPath), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("forms");
                if (lookForms != null && lookForms.has(lookForm) && lookForms.get(lookForm).isJsonObject()) {
                    source = lookForms.getAsJsonObject(lookForm);
                }
            }
            // A look that names a path or a form but does not resolve is an error. An empty look
            // object with neither key set just means no source.
            if (source == null && (!lookPath.isEmpty() || !lookForm.isEmpty())) {
                errors.add(text("err.look"));
            }
        }
        final String aura = string(request, "aura");
        final String hair = string(request, "hair");
        final String eyes = string(request, "eyes");
        // Colours must be exactly '#' plus six hex digits, such as "#1A2b3C". One bad colour is
        // enough, and the break keeps err.colour from being added twice.
        for (final String colour : new String[] { aura, hair, eyes }) {
            if (!colour.isEmpty() && !colour.matches("#[0-9A-Fa-f]{6}")) {
                errors.add(text("err.colour"));
                break;
            }
        }

        // Gather every form's name, strength and cost before any file is touched.
        final List<String> names = new ArrayList<>();
        final List<FormGuide.Strength> strengths = new ArrayList<>();
        final JsonArray prices = new JsonArray();
        for (JsonElement e : asked) {
            // A non-object entry is read as an empty object, so it fails on its name and strength
            // instead of throwing.
            final JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            final String formName = string(entry, "name").strip();
            if (formName.isEmpty() || formName.length() > 40) {
                errors.add(text("err.form_name"));
            }
            names.add(formName);
            // A missing strength becomes -1 and fails the range check. Strength is an index into
            // FormGuide.STRENGTHS, so with four strengths only 0 to 3 are valid.
            int strength = entry.has("strength") && entry.get("strength").isJsonPrimitive()
                ? entry.get("strength").getAsInt() : -1;
            if (strength < 0 || strength >= FormGuide.STRENGTHS.size()) {
                errors.add(text("err.strength"));
                // A bad index is replaced by 0 only so the list stays aligned with names and the
                // loop can go on; the request is still refused below.
                strength = 0;
            }
            strengths.add(FormGuide.STRENGTHS.get(strength));
            // Long.MIN_VALUE marks a missing or non-numeric price, so it fails the same range
            // check as a negative one. Prices from 0 to 2,000,000,000 pass.
            long price = entry.has("price") && entry.get("price").isJsonPrimitive()
                && entry.get("price").getAsJsonPrimitive().isNumber() ? entry.get("price").getAsLong() : Long.MIN_VALUE;
            if (price < 0 || price > 2_000_000_000L) {
                errors.add(text("err.price"));
                price = 0;
            }
            prices.add(price);
        }
        // Nothing has been read from or written to the race folder yet, so a refused request
        // leaves every file as it was.
        if (!errors.isEmpty()) {
            return Result.failed(errors);
        }

        // Ids are chosen only after validation, so a refused request does not reserve a line or
        // skill id.
        final String lineId = lineId(raceId, name);
        final String skillId = FormGuide.skillId(name, FormCatalogue.skillIds(), 32);

        // Build the whole line in memory and validate it before anything is written.
        final Set<String> keys = new LinkedHashSet<>();
        final JsonObject forms = new JsonObject();
        final Map<String, String> shown = new LinkedHashMap<>();
        final List<String> order = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // Form keys are made unique within the line. Two forms both named "Power" get two
            // different keys through FormGuide.unique, and the shown names keep the maker's
            // spelling.
            final String key = FormGuide.unique(names.get(i), keys, 32, "form");
            keys.add(key);
            order.add(key);
            // Each form starts from a default FormData serialised to JSON, so every field exists
            // before the look, mastery and strength are laid on top.
            final JsonObject form = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
            if (source != null) {
                for (final String k : LOOK) {
                    if (source.has(k)) {
                        form.add(k, source.get(k).deepCopy());
                    }
                }
            }
            // sanitiseLook runs after the copied look and before the maker's colours, so a look
            // taken from another form cannot bring in an aura type, animation, model or texture
            // this server does not know.
            sanitiseLook(form);
            FormGuide.shippedMastery(form);
            FormGuide.applyStrength(form, strengths.get(i));
            form.addProperty("name", key);
            // Forms unlock in list order: the first form at skill level 1, the fifth at level 5.
            // This matches the prices array, which holds one price per form in the same order.
            form.addProperty("unlockOnSkillLevel", i + 1);
            // The aura layer climbs one step per form, capped at 5. With a base layer of 2, forms
            // 0 to 4 get 2, 3, 4, 5, 5. A negative layer is left unchanged for every form.
            final int layer = form.has("auraLayer") ? form.get("auraLayer").getAsInt() : 0;
            if (layer >= 0) {
                form.addProperty("auraLayer", Math.min(5, layer + i));
            }
            if (!aura.isEmpty()) {
                form.addProperty("auraColor", aura.toUpperCase(Locale.ROOT));
            }
            if (!hair.isEmpty()) {
                form.addProperty("hairColor", hair.toUpperCase(Locale.ROOT));
            }
            if (!eyes.isEmpty()) {
                form.addProperty("eye1Color", eyes.toUpperCase(Locale.ROOT));
                form.addProperty("eye2Color", eyes.toUpperCase(Locale.ROOT));
            }
            // Each finished form is checked by FormValidator under its own key and race. The
            // errors are gathered so that a single bad form stops the whole line.
            errors.addAll(FormValidator.validate(form, key, raceId));
            // The form is passed through FormConfig.FormData and back, so only fields that class
            // declares are written. Gson skips unknown keys while reading, and the values are
            // written in the class's own form.
            forms.add(key, GSON.toJsonTree(GSON.fromJson(form, FormConfig.FormData.class)));
            shown.put(key, names.get(i));
        }
        if (!errors.isEmpty()) {
            return Result.failed(errors);
        }

        // Only now, after every form has passed, is anything written. The made line always has
        // buyFromMaster false and no copied-from path.
        write(server, raceId, lineId, skillId, name, forms, shown, prices, false, null);
        CysaTor.LOGGER.info("[FormEditor] {} made the line {} ({}) for {} with {} forms, skill {}.",
            actor, lineId, name, raceId, order.size(), skillId);
        return new Result(List.of(), "races/" + raceId + "/forms/" + lineId, name, skillId, order);
    }

    /** Resets look values that name no known aura type, animation, model or texture.  */
    private static void sanitiseLook(final JsonObject form) {
        // The defaults come from a fresh FormData, so a reset field gets the value a new form
        // would have.
        final JsonObject defaults = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
        for (final String k : new String[] { "auraType", "extraAuraType" }) {
            final String value = string(form, k).toLowerCase(Locale.ROOT);
            // Aura types are compared in lowercase, while animations, models and textures are
            // compared as written. An empty model or texture is valid and kept.
            if (!FormCatalogue.auraTypes().contains(value)) {
                form.add(k, defaults.get(k).deepCopy());
            }
        }
        if (!FormCatalogue.animations().contains(string(form, "transformationAnimation"))) {
            form.add("transformationAnimation", defaults.get("transformationAnimation").deepCopy());
        }
        final String model = string(form, "customModel");
        if (!model.isEmpty() && !FormCatalogue.models().contains(model)) {
            form.addProperty("customModel", "");
        }
        final String layer = string(form, "extraFormLayer");
        if (!layer.isEmpty() && !FormCatalogue.textureExists(layer)) {
            form.addProperty("extraFormLayer", "");
        }
    }

    /**
     * Write a whole line at once: the group file, its listed skill, its cost in the
     * race's character file and its shown names.
     */
    private static void write(final MinecraftServer server, final String raceId, final String lineId,
            final String skillId, final String lineName,
            final JsonObject forms, final Map<String, String> shown, final JsonArray prices,
            final boolean master, final String copiedFrom) throws IOException {
        final String path = "races/" + raceId + "/forms/" + lineId;
        final JsonObject group = new JsonObject();
        // groupName is the line id and formType is the skill id. tryOn and removeMadeLine read
        // these fields back to find the line's skill.
        group.addProperty("configVersion", "2.1.3");
        group.addProperty("groupName", lineId);
        group.addProperty("formType", skillId);
        group.add("forms", forms);
        final Path target = FormEditing.file(path);
        Files.createDirectories(target.getParent());
        // CREATE_NEW makes the write fail with an exception when the file already exists, so an
        // existing group is never overwritten and nothing after this line runs.
        Files.writeString(target, GSON.toJson(group), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        FormEditing.sync(server, path);

        // The skill is listed after the group file exists, so players who get the skills sync can
        // already see the line's forms.
        listSkill(server, skillId);

        // The cost and the master flag live in the race's character file.
        final Path characterFile = FormEditing.characterFile(raceId);
        final JsonObject character = JsonParser.parseString(Files.readString(characterFile, StandardCharsets.UTF_8))
            .getAsJsonObject();
        // Any existing costs of other skills are kept, and only this skill's entry is added or
        // replaced. The prices array holds one price per unlock level, first level first.
        final JsonObject costs = character.has("formSkillsCosts") && character.get("formSkillsCosts").isJsonObject()
            ? character.getAsJsonObject("formSkillsCosts") : new JsonObject();
        final JsonObject entry = new JsonObject();
        entry.addProperty("buyFromMaster", master);
        entry.add("prices", prices);
        costs.add(skillId, entry);
        character.add("formSkillsCosts", costs);
        final String characterPath = "races/" + raceId + "/character";
        // A refused save throws after the group file and the skill listing are already in place,
        // so those earlier writes stay.
        if (!ConfigManager.saveRawConfig(characterPath, GSON.toJson(character))) {
            throw new IOException("DragonMineZ refused to write " + characterPath);
        }
        FormEditing.sync(server, characterPath);

        // Four kinds of text are set: the skill name, the skill description, the line name and
        // each form's shown name. removeMadeLine later uses the line-name key to tell that a line
        // was made here.
        FormText.put("skill.dragonminez." + skillId, lineName);
        FormText.put("skill.dragonminez." + skillId + ".desc",
            lineName + " - a transformation line of its own. Every level unlocks its next form.");
        FormText.put(FormGuide.lineNameKey(raceId, lineId), lineName);
        for (final Map.Entry<String, String> form : shown.entrySet()) {
            FormText.put(FormGuide.formNameKey(raceId, lineId, form.getKey()), form.getValue());
        }
        FormEditing.syncText(server);
    }

    // --------------------------------------------------------------------- copy

    /**
     * Copy a form line into a new line of the same race: the forms just as they
     * stand, their shown names and dodge entries carried over, with a skill and a
     * cost of its own.
     */
    static void copyLine(final ServerPlayer player, final String path, final String payload) throws IOException {
        // A copy is answered the same way as a new line, with the "copied_line" message.
        answer(player, copyLineCore(player.f_8924_, player.m_36316_().getName(), path, payload), "copied_line");
    }

    /** Copy a line from what the maker sent, or answer with the reasons not.  */
    public static Result copyLineCore(final MinecraftServer server, final String actor,
            final String path, final String payload) throws IOException {
        // The path must be a valid group path and must belong to a race, because the copy is
        // written into that same race.
        if (!FormCatalogue.validGroupPath(path) || FormCatalogue.raceOf(path) == null) {
            return Result.failed(List.of(Component.m_237110_("gui.cysator.form_editor.err.path", path)));
        }
        final JsonObject request;
        try {
            request = JsonParser.parseString(payload).getAsJsonObject();
        } catch (final RuntimeException failure) {
            return Result.failed(List.of(Component.m_237110_("gui.cysator.form_editor.err.internal",
                failure.toString())));
        }
        final String name = string(request, "name").strip();
        if (name.isEmpty() || name.length() > 40) {
            return Result.failed(List.of(text("err.line_name")));
        }

        final String raceId = FormCatalogue.raceOf(path);
        final JsonObject source = JsonParser.parseString(Files.readString(FormEditing.file(path), StandardCharsets.UTF_8))
            .getAsJsonObject();
        final JsonObject sourceForms = source.has("forms") && source.get("forms").isJsonObject()
            ? source.getAsJsonObject("forms") : new JsonObject();
        // A group with no forms is refused as gone, so a copy never makes an empty line.
        if (sourceForms.size() == 0) {
            return Result.failed(List.of(Component.m_237110_("gui.cysator.form_editor.err.gone", path)));
        }
        final String sourceName = FormEditing.groupName(path, source);
        final String sourceType = source.has("formType") ? source.get("formType").getAsString() : "";
        // The copy starts from the source skill's prices, looked up by the group's formType in the
        // race's character file.
        final JsonArray prices = FormEditing.prices(raceId, sourceType);
        final JsonArray copied = new JsonArray();
        // The highest unlock level among the source forms sets how many prices the copy needs,
        // with at least one.
        int top = 0;
        for (final Map.Entry<String, JsonElement> form : sourceForms.entrySet()) {
            top = Math.max(top, FormEditing.levelOf(form.getValue()));
        }
        for (int level = 1; level <= Math.max(1, top); level++) {
            // Levels the source prices cover keep their price; any level past them costs the first
            // strength's price times the level. Example: a top level of 3 and two source prices
            // give [p1, p2, 3 × STRENGTHS.get(0).price()].
            copied.add(prices != null && level <= prices.size() ? prices.get(level - 1).getAsLong()
                : FormGuide.STRENGTHS.get(0).price() * level);
        }

        final String lineId = lineId(raceId, name);
        final String skillId = FormGuide.skillId(name, FormCatalogue.skillIds(), 32);
        final JsonObject forms = new JsonObject();
        final Map<String, String> shown = new LinkedHashMap<>();
        final List<String> order = new ArrayList<>();
        // Forms keep their keys and contents, but their lineage fields are retargeted to the new
        // line, and each shown name is looked up under the source line.
        for (final Map.Entry<String, JsonElement> entry : sourceForms.entrySet()) {
            final JsonElement copy = entry.getValue().deepCopy();
            if (copy.isJsonObject()) {
                retarget(copy.getAsJsonObject(), sourceName, lineId);
            }
            forms.add(entry.getKey(), copy);
            order.add(entry.getKey());
            shown.put(entry.getKey(), shownName(raceId, sourceName, entry.getKey()));
        }

        // Dodge entries are copied only after write has succeeded; if the write fails, the copy
        // has no dodge entries either.
        write(server, raceId, lineId, skillId, name, forms, shown, copied, false, path);
        // The dodge entries of the source forms are carried over to the copies.
        for (final String key : order) {
            final FormDodge.Entry dodge = FormDodge.get(FormDodge.key(raceId, sourceName, key));
            if (dodge != null) {
                FormDodge.put(FormDodge.key(raceId, lineId, key), dodge);
            }
        }
        CysaTor.LOGGER.info("[FormEditor] {} copied the line {} to {} ({}), skill {}.",
            actor, sourceName, lineId, raceId, skillId);
        return new Result(List.of(), "races/" + raceId + "/forms/" + lineId, name, skillId, order);
    }

    /**
     * Point the lineage of a copied form at the copy. The requisites, shared
     * mastery and incompatibilities name the line they sit on, and left alone they
     * would still point at the old line. Only the line part changes, the form keys
     * are kept.
     */
    public static void retarget(final JsonObject form, final String oldLine, final String newLine) {
        // Matching ignores case and looks only at the "oldline." prefix of each reference.
        // References to other lines, and bare form keys, are left unchanged.
        final String prefix = oldLine.toLowerCase(Locale.ROOT) + ".";
        if (form.has("formRequisite") && form.get("formRequisite").isJsonPrimitive()) {
            final List<String> tokens = new ArrayList<>();
            // The limit of -1 keeps empty pieces, so "a,,b" and a trailing comma survive the split
            // and join unchanged.
            for (final String token : form.get("formRequisite").getAsString().split(",", -1)) {
                tokens.add(retargeted(token, prefix, newLine));
            }
            form.addProperty("formRequisite", String.join(",", tokens));
        }
        for (final String key : new String[] { "shareMasteryWith", "incompatibleWith" }) {
            if (form.has(key) && form.get(key).isJsonArray()) {
                final JsonArray out = new JsonArray();
                for (final JsonElement e : form.getAsJsonArray(key)) {
                    // Only primitive entries are retargeted; any other element is copied over as
                    // it is.
                    out.add(e.isJsonPrimitive() ? new JsonPrimitive(retargeted(e.getAsString(), prefix, newLine))
                        : e);
                }
                form.add(key, out);
            }
        }
    }

    private static String retargeted(final String token, final String prefix, final String newLine) {
        // The prefix test uses the trimmed token, but the cut is made in the untrimmed token, so
        // surrounding spaces are kept. Example: with prefix "old." and new line "copy", "
        // Old.form1" becomes " copy.form1".
        final String trimmed = token.trim();
        if (trimmed.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            final int at = token.toLowerCase(Locale.ROOT).indexOf(prefix);
            return token.substring(0, at) + newLine + "." + token.substring(at + prefix.length());
        }
        return token;
    }

    /** The shown name of a form: the server's own text, else the language text, else the key in words.  */
    private static String shownName(final String race, final String line, final String key) {
        final String nameKey = FormGuide.formNameKey(race, line, key);
        // The server's own text wins when it exists and is not blank.
        final String own = FormText.server().get(nameKey);
        if (own != null && !own.isBlank()) {
            return own;
        }
        // Else the language text loaded on the server for the key, where there is one.
        try {
            final Language language = Language.m_128107_();
            if (language.m_6722_(nameKey)) {
                final String text = language.m_6834_(nameKey);
                if (text != null && !text.isBlank() && !text.equals(nameKey)) {
                    return text;
                }
            }
        } catch (final RuntimeException | LinkageError failure) {
            CysaTor.LOGGER.debug("[FormEditor] No language text for {}: {}", nameKey, failure.toString());
        }
        final StringBuilder out = new StringBuilder();
        // The key is split on underscores and whitespace, and each part's first letter is
        // capitalised. Example: "first_form" becomes "First Form". A key made only of separators
        // returns the key itself.
        for (final String part : key.split("[_\\s]+")) {
            if (!part.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1));
            }
        }
        return out.length() == 0 ? key : out.toString();
    }

    /**
     * Remove a line that was made here. Only a line whose name is among the
     * written names is taken back, which only this maker writes.
     */
    public static boolean removeMadeLine(final MinecraftServer server, final String raceId, final String lineId) throws IOException {
        // Ids are normalised like the maker's own ids. The line id must have at least two
        // characters, and the line must have a line-name text on the server, which write sets for
        // every made or copied line.
        final String race = raceId == null ? "" : raceId.trim().toLowerCase(Locale.ROOT);
        final String line = lineId == null ? "" : lineId.trim().toLowerCase(Locale.ROOT);
        final String path = "races/" + race + "/forms/" + line;
        if (!race.matches("[a-z0-9_]{1,32}") || !line.matches("[a-z0-9_]{2,32}")
            || FormText.server().get(FormGuide.lineNameKey(race, line)) == null || !FormCatalogue.validGroupPath(path)) {
            return false;
        }
        final JsonObject group = JsonParser
            .parseString(Files.readString(FormEditing.file(path), StandardCharsets.UTF_8)).getAsJsonObject();
        // The skill is read from the group file before the file is deleted, because the character
        // costs and the skill listing are found through it.
        final String skill = group.has("formType") ? group.get("formType").getAsString().toLowerCase(Locale.ROOT) : "";
        if (group.has("forms") && group.get("forms").isJsonObject()) {
            for (final String key : group.getAsJsonObject("forms").keySet()) {
                // Each form's shown name is overwritten with empty text and its dodge entry set to
                // null, using the keys in the group file.
                FormText.put(FormGuide.formNameKey(race, line, key), "");
                FormDodge.put(FormDodge.key(race, line, key), null);
            }
        }
        Files.deleteIfExists(FormEditing.file(path));
        try {
            // The live group is removed from the race's forms. A failure here is only logged at
            // debug level, so that removing the files can go on.
            ConfigManager.getAllFormsForRace(race).remove(line);
        } catch (final RuntimeException failure) {
            CysaTor.LOGGER.debug("[FormEditor] The live group {} was already gone: {}", line, failure.toString());
        }
        FormText.put(FormGuide.lineNameKey(race, line), "");

        if (!skill.isEmpty()) {
            final Path characterFile = FormEditing.characterFile(race);
            final JsonObject character = JsonParser
                .parseString(Files.readString(characterFile, StandardCharsets.UTF_8)).getAsJsonObject();
            if (character.has("formSkillsCosts") && character.get("formSkillsCosts").isJsonObject()
                && character.getAsJsonObject("formSkillsCosts").has(skill)) {
                character.getAsJsonObject("formSkillsCosts").remove(skill);
                final String characterPath = "races/" + race + "/character";
                // A refused save of the character file is ignored here, unlike in write, and the
                // skill is unlisted anyway.
                if (ConfigManager.saveRawConfig(characterPath, GSON.toJson(character))) {
                    FormEditing.sync(server, characterPath);
                }
            }
            unlistSkill(server, skill);
            FormText.put("skill.dragonminez." + skill, "");
            FormText.put("skill.dragonminez." + skill + ".desc", "");
        }
        // Every player is told the line is gone, and entries left of its skill are cleaned.
        if (!skill.isEmpty()) {
            // The skill is noted as gone before players are cleaned, so FormGone.clean can find
            // entries left for it.
            FormGone.note(skill);
        }
        for (final ServerPlayer online : server.m_6846_().m_11314_()) {
            // Every player is sent FormLineGoneS2CPacket with the race and line, whether or not
            // the line had a skill.
            UltraNetwork.toPlayer(online, new FormLineGoneS2CPacket(race, line));
            if (!skill.isEmpty()) {
                FormGone.clean(online);
            }
        }
        FormEditing.syncText(server);
        CysaTor.LOGGER.info("[FormEditor] The made line {} of {} was removed.", line, race);
        return true;
    }

    /** Take a skill off DragonMineZ's live list and off the skills file.  */
    private static void unlistSkill(final MinecraftServer server, final String skill) throws IOException {
        final SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config != null) {
            // The live list is trimmed first, ignoring case, even when the file is missing or does
            // not list the skill.
            config.getFormSkills().removeIf(skill::equalsIgnoreCase);
        }
        final Path file = FormCatalogue.configDir().resolve("skills.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        final JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
            .getAsJsonObject();
        if (!json.has("formSkills") || !json.get("formSkills").isJsonArray()) {
            return;
        }
        final JsonArray kept = new JsonArray();
        boolean gone = false;
        for (final JsonElement e : json.getAsJsonArray("formSkills")) {
            if (e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(skill)) {
                gone = true;
            } else {
                kept.add(e);
            }
        }
        // If the file did not list the skill, nothing is saved and no skills config is sent to
        // players.
        if (!gone) {
            return;
        }
        json.add("formSkills", kept);
        if (!ConfigManager.saveRawConfig("skills", GSON.toJson(json))) {
            throw new IOException("DragonMineZ refused to write skills");
        }
        if (config != null) {
            // The sent payload is the kept file entries plus any live entries not already among
            // them, in that order, just as in listSkill.
            final Set<String> all = new LinkedHashSet<>();
            kept.forEach(item -> all.add(item.getAsString()));
            all.addAll(config.getFormSkills());
            final JsonArray merged = new JsonArray();
            all.forEach(merged::add);
            json.add("formSkills", merged);
        }
        final String sent = GSON.toJson(json);
        for (final ServerPlayer player : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C("skills", sent, false), player);
        }
    }

    // ----------------------------------------------------------------- try on

    /** A skill as it stood before a try, and the level the try left it at.  */
    private static final class SkillBefore {
        final boolean had;
        final int level;
        final int max;
        int tried;
        SkillBefore(final boolean had, final int level, final int max) {
            this.had = had;
            this.level = level;
            this.max = max;
        }
    }

    /**
     * Holds one player's try: each raised skill's earlier state, the group and form worn before
     * the try (empty when none), and the group and form the try put on.
     */
    private static final class Tried {
        final Map<String, SkillBefore> skills = new LinkedHashMap<>();
        String group = "";
        String form = "";
        String triedGroup = "";
        String triedForm = "";
    }

    /**
     * A try is kept per player UUID until undo removes it. The map is concurrent so entries can be
     * added and removed from different threads.
     */
    private static final Map<UUID, Tried> TRIED = new ConcurrentHashMap<>();

    /** Whether this player has a try of a form that can still be undone.  */
    public static boolean isTrying(final ServerPlayer player) {
        return TRIED.containsKey(player.m_20148_());
    }

    static void tryOn(final ServerPlayer player, final String path, final String formKey) throws IOException {
        if (!FormCatalogue.validGroupPath(path)) {
            FormEditing.send(player, 2, new JsonObject(),
                List.of(Component.m_237110_("gui.cysator.form_editor.err.path", path)), null);
            return;
        }
        final String race = FormCatalogue.raceOf(path);
        final JsonObject group = JsonParser.parseString(Files.readString(FormEditing.file(path), StandardCharsets.UTF_8))
            .getAsJsonObject();
        final JsonObject forms = group.has("forms") && group.get("forms").isJsonObject()
            ? group.getAsJsonObject("forms") : new JsonObject();
        // A null form key becomes "", which no forms object holds, so it ends as a gone error.
        final String key = formKey == null ? "" : formKey;
        final List<Component> errors = new ArrayList<>();
        // A try needs the form, a race line, a made character of that race and no busy state.
        final StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        final Component busy = TestKit.busy(player);
        // The checks run in order and only the first failure is reported: the form must exist, the
        // path must belong to a race, a character must have been created, TestKit must not report
        // the player busy, and the player's race must match the line's race.
        if (!forms.has(key)) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.gone", key));
        } else if (race == null) {
            errors.add(text("err.try_stack"));
        } else if (data == null || !data.getStatus().isHasCreatedCharacter()) {
            errors.add(text("err.try_character"));
        } else if (busy != null) {
            errors.add(busy);
        } else if (!race.equalsIgnoreCase(data.getCharacter().getRaceName())) {
            errors.add(text("err.try_race", Component.m_237115_("race.dragonminez." + race),
                data.getCharacter().getRaceName()));
        }
        if (!errors.isEmpty()) {
            FormEditing.send(player, 2, new JsonObject(), errors, null);
            return;
        }

        final String groupName = FormEditing.groupName(path, group);
        final String formType = group.has("formType") ? group.get("formType").getAsString().toLowerCase(Locale.ROOT) : "";
        final int level = FormEditing.levelOf(forms.get(key));
        final com.dragonminez.common.stats.character.Character character = data.getCharacter();

        // A second try reuses the same Tried, so a chain of tries is undone back to the state
        // before the first one.
        final Tried state = TRIED.computeIfAbsent(player.m_20148_(), id -> new Tried());
        final boolean wearingTried = !state.triedGroup.isEmpty()
            && state.triedGroup.equals(character.getActiveFormGroup())
            && state.triedForm.equals(character.getActiveForm());
        // The worn form is saved only when it is not the form the last try put on. Otherwise a
        // second try would save the tried form as the real one, and undo would return to it.
        if (!wearingTried) {
            // The form that is real comes back when the trying is over.
            state.group = character.getActiveFormGroup() == null ? "" : character.getActiveFormGroup();
            state.form = character.getActiveForm() == null ? "" : character.getActiveForm();
        }
        if (level > 0 && !formType.isEmpty()) {
            // The form's skill is raised to its level, and what it was is kept for the undo.
            final Skills skills = data.getSkills();
            SkillBefore before = state.skills.get(formType);
            final int now = skills.getSkillLevel(formType);
            // A new snapshot is taken only on the first try of this skill, or when its level has
            // moved since the last try. Example: level 1, try a level-3 form: saved level 1, tried
            // 3. Then try a level-2 form: now is 3, equal to tried, so level 1 stays saved.
            if (before == null || before.tried != now) {
                before = new SkillBefore(skills.hasSkill(formType), now,
                    skills.hasSkill(formType) ? skills.getMaxSkillLevel(formType) : 0);
                state.skills.put(formType, before);
            }
            final RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
            final Integer[] costs = config == null ? null : config.getFormSkillTpCosts(formType);
            // The registered maximum covers both the tried form's level and every priced level in
            // the race config, so the raised level always fits.
            final int max = Math.max(level, costs == null ? 0 : costs.length);
            skills.registerDefaultSkill(formType, max);
            // The level is only raised, never lowered: a player already at level 4 who tries a
            // level-2 form stays at 4.
            skills.setSkillLevel(formType, Math.max(level, now));
            before.tried = skills.getSkillLevel(formType);
        }
        // Wear the form and remember it as the tried one.
        character.setActiveForm(groupName, key);
        state.triedGroup = groupName;
        state.triedForm = key;
        // Stats are synced to the player and those tracking them, so the tried form shows on every
        // client that sees the player.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

        final String shown = FormText.server().get(FormGuide.formNameKey(race, groupName, key));
        CysaTor.LOGGER.info("[FormEditor] {} is trying {} of {}.", player.m_36316_().getName(), key, path);
        FormEditing.load(player, path, text("tried", shown != null && !shown.isBlank() ? shown : key));
    }

    static void undo(final ServerPlayer player, final String path) throws IOException {
        // The try is taken out of the map first, so a second undo reports that there is nothing to
        // undo.
        final Tried state = TRIED.remove(player.m_20148_());
        final Component answer;
        if (state == null) {
            answer = text("untried_none");
        } else {
            final StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data != null) {
                final Skills skills = data.getSkills();
                for (final Map.Entry<String, SkillBefore> entry : state.skills.entrySet()) {
                    final SkillBefore before = entry.getValue();
                    // Only a skill still at the level the try left it at is put back.
                    if (skills.getSkillLevel(entry.getKey()) != before.tried) {
                        continue;
                    }
                    // A skill that did not exist before the try is removed. Otherwise its earlier
                    // level and max level are put back.
                    if (!before.had) {
                        skills.removeSkill(entry.getKey());
                    } else {
                        skills.setSkillLevel(entry.getKey(), before.level);
                        if (skills.hasSkill(entry.getKey())) {
                            skills.getSkill(entry.getKey()).setMaxLevel(before.max);
                        }
                    }
                }
                final com.dragonminez.common.stats.character.Character character = data.getCharacter();
                // The form worn before is put back only while the tried one is still worn.
                if (state.triedGroup.equals(character.getActiveFormGroup())
                    && state.triedForm.equals(character.getActiveForm())) {
                    // Empty saved group and form mean the player wore no form before, so the
                    // active form is cleared instead of set.
                    if (state.group.isEmpty() && state.form.isEmpty()) {
                        character.clearActiveForm(player);
                    } else {
                        character.setActiveForm(state.group, state.form);
                        player.m_6210_();
                    }
                }
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            }
            CysaTor.LOGGER.info("[FormEditor] {} took a try of a form off again.", player.m_36316_().getName());
            answer = text("untried");
        }
        // The answer is shown on the line's page when the path is valid, otherwise on the
        // catalogue with no errors.
        if (FormCatalogue.validGroupPath(path)) {
            FormEditing.load(player, path, answer);
        } else {
            FormEditing.send(player, 0, FormCatalogue.catalogue(), List.of(), answer);
        }
    }
}
