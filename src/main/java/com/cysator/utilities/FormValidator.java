package com.cysator.utilities;

import com.dragonminez.common.hair.HairManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Validates form data and returns the translatable errors found.
 */
public final class FormValidator {

    private static final Set<String> COLOURS = Set.of("bodyColor1", "bodyColor2", "bodyColor3", "extraFormColor", "hairColor",
            "eye1Color", "eye2Color", "auraColor", "extraAuraColor", "lightningColor", "tintColor");
    private static final Map<String, double[]> RANGES = Map.ofEntries(
            Map.entry("unlockOnSkillLevel", new double[]{0, 50}), Map.entry("requiredDMZLevel", new double[]{0, 100_000}),
            Map.entry("auraLayer", new double[]{-1, 5}), Map.entry("extraAuraLayer", new double[]{-1, 5}),
            Map.entry("tintIntensity", new double[]{0, 1}), Map.entry("strMultiplier", new double[]{0, 1000}),
            Map.entry("skpMultiplier", new double[]{0, 1000}), Map.entry("stmMultiplier", new double[]{0, 1000}),
            Map.entry("defMultiplier", new double[]{0, 1000}), Map.entry("vitMultiplier", new double[]{0, 1000}),
            Map.entry("pwrMultiplier", new double[]{0, 1000}), Map.entry("eneMultiplier", new double[]{0, 1000}),
            Map.entry("speedMultiplier", new double[]{0, 10}), Map.entry("attackSpeed", new double[]{0, 10}),
            Map.entry("staminaDrainMultiplier", new double[]{0, 100}), Map.entry("energyDrain", new double[]{-1_000, 1_000}),
            Map.entry("staminaDrain", new double[]{-1_000, 1_000}), Map.entry("healthDrain", new double[]{-1_000, 1_000}),
            Map.entry("maxMastery", new double[]{1, 100_000}), Map.entry("masteryPerHitDealt", new double[]{0, 1_000}),
            Map.entry("masteryPerHitReceived", new double[]{0, 1_000}), Map.entry("passiveMasteryEveryFiveSeconds", new double[]{0, 1_000}),
            Map.entry("maxCostMultiplier", new double[]{0, 10}), Map.entry("maxStatsMultiplier", new double[]{0, 100}),
            Map.entry("unlockOnMastery", new double[]{0, 100_000}), Map.entry("stackOnMastery", new double[]{0, 100_000}),
            Map.entry("instantTransformOnMastery", new double[]{0, 100_000}), Map.entry("allowFreeTransformOnMastery", new double[]{0, 100_000}),
            Map.entry("stackDrainMultiplier", new double[]{0, 100}), Map.entry("shareMasteryMultiplier", new double[]{0, 100}));
    private static final Set<String> INTEGERS = Set.of("unlockOnSkillLevel", "requiredDMZLevel", "auraLayer", "extraAuraLayer");
    private static final Set<String> BOOLEANS = Set.of("keepBaseFormHeadBones", "hasLightnings", "formStackable");
    private static final Set<String> STRINGS = Set.of("name", "formCombo", "customModel", "transformationAnimation", "extraFormLayer",
            "hairType", "forcedHairCode", "auraType", "extraAuraType", "formRequisite", "formRequisiteType");
    private static final Set<String> LISTS = Set.of("incompatibleWith", "shareMasteryWith");
    private static final Set<String> OBJECTS = Set.of("modelScaling", "outlineShader", "triggerItemCosts", "durationItemCosts", "mobEffects");
    private static final int MAX_LIST = 16;

    private FormValidator() {
    }

    /**
     * Accepts only 1 to 32 characters drawn from lowercase letters, digits and underscore, and
     * rejects null; for example "form_2" passes while "Form-2" or an empty string fails.
     */
    public static boolean validKey(String value) {
        return value != null && value.matches("[a-z0-9_]{1,32}");
    }

    /**
     * Runs every check instead of stopping at the first failure, so one call reports all problems
     * and an empty list means the form passed; the order of errors follows the order of checks
     * below.
     */
    public static List<Component> validate(JsonObject form, String key, String requisiteRace) {
        List<Component> errors = new ArrayList<>();
        if (!validKey(key)) {
            errors.add(Component.m_237115_("gui.cysator.form_editor.err.key"));
        }
        // Any key outside the six known sets is reported once as unknown, but is not otherwise
        // inspected.
        for (Map.Entry<String, JsonElement> entry : form.entrySet()) {
            String name = entry.getKey();
            if (!COLOURS.contains(name) && !RANGES.containsKey(name) && !BOOLEANS.contains(name) && !STRINGS.contains(name)
                    && !LISTS.contains(name) && !OBJECTS.contains(name)) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.unknown", name));
            }
        }
        // Only keys present in the form are checked. Map.ofEntries gives no fixed iteration order,
        // so range errors may come out in any order.
        RANGES.forEach((name, bounds) -> {
            if (!form.has(name)) return;
            // Each field gets at most one error, tested in this order: not a finite number, then
            // outside the inclusive bounds, then not whole for INTEGERS keys; auraLayer 7 yields
            // only the range error, while 2.5 yields the whole-number error.
            Double value = number(form.get(name));
            if (value == null || value.isNaN() || value.isInfinite()) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.number", label(name)));
            } else if (value < bounds[0] || value > bounds[1]) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", label(name), fmt(bounds[0]), fmt(bounds[1])));
            } else if (INTEGERS.contains(name) && value != Math.rint(value)) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.whole", label(name)));
            }
        });
        // Booleans are checked only when present, and must be real JSON booleans; a string such as
        // "true" fails.
        for (String name : BOOLEANS) {
            if (form.has(name) && (!form.get(name).isJsonPrimitive() || !form.get(name).getAsJsonPrimitive().isBoolean())) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.boolean", label(name)));
            }
        }
        // An absent colour comes back as "" from string() and passes; a present value must be ""
        // or # followed by exactly six hex digits, and a non-string value comes back as null and
        // fails.
        for (String name : COLOURS) {
            String value = string(form, name);
            if (value == null || !(value.isEmpty() || value.matches("#[0-9A-Fa-f]{6}"))) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.colour", label(name)));
            }
        }

        // An empty model means none is set, so it skips the catalogue lookup; a non-string value
        // is reported with a null argument.
        String model = string(form, "customModel");
        if (model == null || !(model.isEmpty() || FormCatalogue.models().contains(model))) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.model", model));
        }
        String animation = string(form, "transformationAnimation");
        if (animation == null || !(animation.isEmpty() || FormCatalogue.animations().contains(animation))) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.animation", animation));
        }
        for (String name : new String[]{"auraType", "extraAuraType"}) {
            String value = string(form, name);
            // Aura names are lowercased with Locale.ROOT before lookup, so the check ignores case.
            if (value == null || !(value.isEmpty() || FormCatalogue.auraTypes().contains(value.toLowerCase(Locale.ROOT)))) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.aura", value));
            }
        }
        String hair = string(form, "hairType");
        // Unlike the neighbouring fields there is no empty-string exemption here, so an absent or
        // empty hairType passes only if HAIR_TYPES itself contains "".
        if (hair == null || !FormCatalogue.HAIR_TYPES.contains(hair.toLowerCase(Locale.ROOT))) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.hair", hair));
        }
        String code = string(form, "forcedHairCode");
        // The 8192-character cap is tested before HairManager.fromCode, so longer codes are
        // rejected without being parsed; a null result from fromCode also counts as invalid.
        if (code == null || !(code.isEmpty() || (code.length() <= 8192 && HairManager.fromCode(code) != null))) {
            errors.add(Component.m_237115_("gui.cysator.form_editor.err.hair_code"));
        }
        String layer = string(form, "extraFormLayer");
        if (layer == null || !(layer.isEmpty() || FormCatalogue.textureExists(layer))) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.layer", layer));
        }
        String combo = string(form, "formCombo");
        // formCombo may be empty or absent but must be a string of at most 64 characters.
        if (combo == null || combo.length() > 64) {
            errors.add(Component.m_237115_("gui.cysator.form_editor.err.combo"));
        }

        // The same referable set for requisiteRace serves both formRequisite and the reference
        // lists below.
        Set<String> raceForms = FormCatalogue.referable(requisiteRace);
        String requisite = string(form, "formRequisite");
        // A non-string requisite gets a single error with an empty argument.
        if (requisite == null) errors.add(Component.m_237110_("gui.cysator.form_editor.err.requisite", ""));
        else for (String part : requisite.split(",")) {
            String trimmed = part.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty() && !raceForms.contains(trimmed)) errors.add(Component.m_237110_("gui.cysator.form_editor.err.requisite", trimmed));
        }
        String requisiteType = string(form, "formRequisiteType");
        // The match is exact and case-sensitive, and an absent key reads as "", which fails, so
        // this field must always be present as "all" or "any".
        if (!"all".equals(requisiteType) && !"any".equals(requisiteType)) {
            errors.add(Component.m_237115_("gui.cysator.form_editor.err.requisite_type"));
        }
        // A value that is not an array or has more than MAX_LIST entries gets one error, and its
        // elements are skipped.
        for (String name : LISTS) {
            if (!form.has(name)) continue;
            if (!form.get(name).isJsonArray() || form.getAsJsonArray(name).size() > MAX_LIST) {
                errors.add(Component.m_237110_("gui.cysator.form_editor.err.list", label(name), MAX_LIST));
                continue;
            }
            for (JsonElement element : form.getAsJsonArray(name)) {
                // Primitive elements, numbers included, are read as strings, so 3 is checked as
                // "3"; objects and arrays become null and are reported. Empty entries pass, and
                // "ultimate.ultimate" is accepted even when it is not in the race set.
                String value = element.isJsonPrimitive() ? element.getAsString().trim().toLowerCase(Locale.ROOT) : null;
                if (value == null || !(value.isEmpty() || raceForms.contains(value) || "ultimate.ultimate".equals(value))) {
                    errors.add(Component.m_237110_("gui.cysator.form_editor.err.reference", label(name), value));
                }
            }
        }

        if (form.has("modelScaling")) {
            JsonElement scaling = form.get("modelScaling");
            // The scale must be exactly three numbers, each in 0.1 to 4.0; because ok is combined
            // with &=, one bad component fails the whole value with a single error.
            boolean ok = scaling.isJsonArray() && scaling.getAsJsonArray().size() == 3;
            if (ok) {
                for (JsonElement element : scaling.getAsJsonArray()) {
                    Double number = number(element);
                    ok &= number != null && number >= 0.1 && number <= 4.0;
                }
            }
            if (!ok) {
                errors.add(Component.m_237115_("gui.cysator.form_editor.err.scaling"));
            }
        }
        if (form.has("outlineShader")) {
            JsonElement element = form.get("outlineShader");
            if (!element.isJsonObject()) {
                errors.add(Component.m_237115_("gui.cysator.form_editor.err.shader"));
            } else {
                JsonObject object = element.getAsJsonObject();
                // Shader properties are checked against their own whitelist and reported with an
                // "outlineShader." prefix.
                for (String property : object.keySet()) {
                    if (!Set.of("enabled", "primaryColor", "secondaryColor", "outlineThickness").contains(property)) {
                        errors.add(Component.m_237110_("gui.cysator.form_editor.err.unknown", "outlineShader." + property));
                    }
                }
                for (String colour : new String[]{"primaryColor", "secondaryColor"}) {
                    String value = string(object, colour);
                    // Unlike top-level colours, an empty string fails here, and an absent property
                    // reads as "" and fails too, so both colours are required whenever
                    // outlineShader is present.
                    if (value == null || !value.matches("#[0-9A-Fa-f]{6}")) {
                        errors.add(Component.m_237110_("gui.cysator.form_editor.err.colour", label("outlineShader." + colour)));
                    }
                }
                // When thickness is absent, 1.5 is used, which falls within 0 to 10 and so passes.
                Double thickness = object.has("outlineThickness") ? number(object.get("outlineThickness")) : Double.valueOf(1.5);
                if (thickness == null || thickness < 0.0 || thickness > 10.0) {
                    errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", label("outlineShader.outlineThickness"), "0", "10"));
                }
            }
        }
        // The mob effect and item cost checks append to the same list, so their errors come last.
        effects(form, errors);
        items(form, "triggerItemCosts", errors);
        items(form, "durationItemCosts", errors);
        return errors;
    }

    /**
     * Both the list error and each element error carry the literal "mobEffects" rather than a
     * label.
     */
    private static void effects(JsonObject form, List<Component> errors) {
        if (!form.has("mobEffects")) return;
        if (!form.get("mobEffects").isJsonArray() || form.getAsJsonArray("mobEffects").size() > MAX_LIST) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.list", "mobEffects", MAX_LIST));
            return;
        }
        for (JsonElement element : form.getAsJsonArray("mobEffects")) {
            // An element that is not an object is reported with "?" because it has no id to show.
            if (!element.isJsonObject()) { errors.add(Component.m_237110_("gui.cysator.form_editor.err.effect", "?")); continue; }
            JsonObject effect = element.getAsJsonObject();
            String effectId = string(effect, "effectId");
            // A missing effectId reads as "" and is still resolved; the effect error is added when
            // resolution gives null or the id is not in the effect registry.
            ResourceLocation id = effectId == null ? null : ResourceLocation.m_135820_(effectId);
            if (id == null || !ForgeRegistries.MOB_EFFECTS.containsKey(id)) errors.add(Component.m_237110_("gui.cysator.form_editor.err.effect", effectId));
            // The amplifier defaults to 0 when absent and must be a whole number from 0 to 255.
            Double amplifier = effect.has("amplifier") ? number(effect.get("amplifier")) : Double.valueOf(0.0);
            if (amplifier == null || amplifier < 0 || amplifier > 255 || amplifier != Math.rint(amplifier)) errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", "amplifier", "0", "255"));
            // Duration defaults to -1, which passes as a special value; any other value must be a
            // whole number from 1 to 1,000,000, so 0, 20.5 and -2 all fail.
            Double duration = effect.has("durationTicks") ? number(effect.get("durationTicks")) : Double.valueOf(-1.0);
            if (duration == null || (duration != -1.0 && (duration < 1 || duration > 1_000_000)) || duration != Math.rint(duration)) errors.add(Component.m_237115_("gui.cysator.form_editor.err.duration"));
        }
    }

    /**
     * The same checks serve both cost lists; only the name and range of the quantity field depend
     * on key.
     */
    private static void items(JsonObject form, String key, List<Component> errors) {
        if (!form.has(key)) return;
        if (!form.get(key).isJsonArray() || form.getAsJsonArray(key).size() > MAX_LIST) {
            errors.add(Component.m_237110_("gui.cysator.form_editor.err.list", label(key), MAX_LIST)); return;
        }
        for (JsonElement element : form.getAsJsonArray(key)) {
            if (!element.isJsonObject()) { errors.add(Component.m_237110_("gui.cysator.form_editor.err.item", "?")); continue; }
            JsonObject cost = element.getAsJsonObject();
            String item = string(cost, "itemId"), tag = string(cost, "itemTag");
            // itemId takes precedence: a tag is looked at only when itemId is empty or absent. It
            // is checked only for a valid location after an optional leading '#', never against a
            // registry, and an entry with neither gets an error with an empty argument.
            boolean hasItem = item != null && !item.isEmpty(), hasTag = tag != null && !tag.isEmpty();
            if (hasItem) {
                ResourceLocation id = ResourceLocation.m_135820_(item);
                if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) errors.add(Component.m_237110_("gui.cysator.form_editor.err.item", item));
            } else if (hasTag) {
                if (ResourceLocation.m_135820_(tag.startsWith("#") ? tag.substring(1) : tag) == null) errors.add(Component.m_237110_("gui.cysator.form_editor.err.item", tag));
            } else errors.add(Component.m_237110_("gui.cysator.form_editor.err.item", ""));
            String nbt = string(cost, "nbt");
            // Any exception from parsing the nbt string is caught and reported; the error names
            // the list key, not the entry.
            if (nbt != null && !nbt.isEmpty()) {
                try { TagParser.m_129359_(nbt); }
                catch (Exception exception) { errors.add(Component.m_237110_("gui.cysator.form_editor.err.nbt", key)); }
            }
            // Trigger costs take a whole count from 1 to 64, and duration costs take whole
            // durationSeconds from 1 to 86,400; an absent quantity defaults to 1 and passes.
            String quantityField = "triggerItemCosts".equals(key) ? "count" : "durationSeconds";
            double[] quantityRange = "triggerItemCosts".equals(key) ? new double[]{1, 64} : new double[]{1, 86_400};
            Double quantity = cost.has(quantityField) ? number(cost.get(quantityField)) : Double.valueOf(1.0);
            if (quantity == null || quantity < quantityRange[0] || quantity > quantityRange[1] || quantity != Math.rint(quantity)) errors.add(Component.m_237110_("gui.cysator.form_editor.err.range", quantityField, fmt(quantityRange[0]), fmt(quantityRange[1])));
        }
    }

    /**
     * Dotted outlineShader names map to shorter language suffixes, and every other name is used as
     * is; the raw name is always passed along with the key.
     */
    private static Component label(String name) {
        String lang = switch (name) {
            case "outlineShader.primaryColor" -> "outlinePrimary";
            case "outlineShader.secondaryColor" -> "outlineSecondary";
            case "outlineShader.outlineThickness" -> "outlineThickness";
            case "outlineShader.enabled" -> "outlineEnabled";
            default -> name;
        };
        return Component.m_264568_("gui.cysator.forms.n." + lang, name);
    }

    /**
     * Only JSON numbers yield a value; numeric strings such as "5", booleans, objects and a null
     * element all give null.
     */
    private static Double number(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() ? element.getAsDouble() : null;
    }

    /**
     * There are three outcomes: "" when the key is absent, null when the value is not a JSON
     * string (a JSON null included), and otherwise the text. Callers tell missing from malformed
     * by this difference.
     */
    private static String string(JsonObject object, String key) {
        if (!object.has(key)) return "";
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    /**
     * Whole values print without a fraction, so 100000.0 becomes "100000", while 0.5 stays "0.5".
     */
    private static String fmt(double value) { return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value); }

    /**
     * The output array keeps the list's order.
     */
    public static JsonArray strings(List<String> values) { JsonArray array = new JsonArray(); values.forEach(array::add); return array; }
}
