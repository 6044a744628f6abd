/*
 * The form rules the Form Creator shares between the server (FormEditing, FormLineMaker,
 * FormCatalogue) and the client screens (FormEditorScreen, FormLineScreen, FormNames,
 * FormBrowserScreen, AscensionNames): the editable fields and the sections they are shown in, the
 * four strength presets and their prices, how names become file, form and skill ids, the
 * translation keys of lines, forms and skills, and the review of a form being edited, which gives
 * one flag per problem (red when DragonMineZ would refuse or misread it, yellow when it only looks
 * wrong). Everything here is static and computes from its arguments alone.
 */
package com.cysator.utilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Shared rules of the form editor: fields, strengths, ids and the review.
 */
public final class FormGuide {

    private FormGuide() {}

    /** The sections of the editor's all-settings mode, in the order they are listed. */
    public enum Section {
        NAME, STRENGTH, LOOKS, MASTERY, COSTS, ADVANCED;

        /** The section's name in translation keys, e.g. "looks". */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How a field is edited. */
    public enum Kind {
        /** Free text. */
        TEXT,
        /** A number with a fraction. */
        NUMBER,
        /** A whole number. */
        WHOLE,
        /** A colour that may be left empty (the form's own colour is kept). */
        COLOUR,
        /** A colour that always has a value. */
        COLOUR_SET,
        /** On or off. */
        SWITCH,
        /** One of a list of options. */
        PICK,
        /** A list of group.form references. */
        FORMS,
        /** A list with rows of its own (effects, item costs). */
        SPECIAL
    }

    /**
     * One editable field: its key in the editor, section, kind, range (numbers only), label and
     * description keys, the key it has in the form file ({@code raw}) and the block it is listed
     * under in its section.
     */
    public record Field(String key, Section section, Kind kind, double min, double max,
                        String labelKey, String descKey, String raw, String block) {
        /** Whether the field holds a number. */
        public boolean numeric() {
            return kind == Kind.NUMBER || kind == Kind.WHOLE;
        }
    }

    /** A problem the review found: the field it is about, whether it is an error, and what it says. */
    public record Flag(String field, boolean error, Component text) {}

    /**
     * A strength preset: strength and defence multipliers, energy drain, speed multiplier and the
     * suggested price of a form of this strength at level 1.
     */
    public record Strength(String id, double str, double def, double drain, double speed, long price) {
        /** The preset's name key. */
        public String nameKey() {
            return "gui.cysator.forms.strength." + id;
        }
    }

    /**
     * The line a form belongs to, as the review compares it: race (null for the shared stack
     * list), group, skill, its price list (null when the race has none), whether it is sold and
     * bought from a master, the baseline drain, the drain already running under a stacked form,
     * the unlock level of each saved form, and the references, auras, animations and models the
     * server accepts.
     */
    public record Line(String race, String group, String formType, long[] list, boolean sellable, boolean master,
                       int baseline, double stackDrain, Map<String, Integer> levels, Set<String> accepted,
                       Set<String> auras, Set<String> anims, Set<String> models) {}

    /** The four presets, weakest first; an index into this list is a form's strength. */
    public static final List<Strength> STRENGTHS = List.of(
            new Strength("light", 1.3, 1.2, 40.0, 1.05, 1_000L),
            new Strength("strong", 1.8, 1.5, 80.0, 1.1, 5_000L),
            new Strength("mighty", 2.6, 2.0, 120.0, 1.2, 20_000L),
            new Strength("godly", 4.0, 3.0, 200.0, 1.3, 80_000L));

    /** Number fields that get a live line saying what their value means. */
    public static final Set<String> WITH_MEANING = Set.of("strMultiplier", "skpMultiplier", "defMultiplier",
            "pwrMultiplier", "speedMultiplier", "energyDrain", "staminaDrain", "healthDrain", "maxMastery",
            "unlockOnMastery", "dodgeChance", "dodgeCooldown");

    /** Skill id parts DragonMineZ reads as its own skills wherever they stand in an id. */
    private static final List<String> RESERVED_SKILLS = List.of("superform", "godform", "legendaryform", "androidform");

    /** File names Windows keeps for devices. */
    private static final String DEVICES = "con|prn|aux|nul|com[0-9]|lpt[0-9]";

    /** Every field, in the order the editor lists them. */
    public static final List<Field> FIELDS = List.of(
            field("key", Section.NAME, Kind.TEXT, 0, 0, "key", "identity"),
            field("display", Section.NAME, Kind.TEXT, 0, 0, "name", "identity"),
            field("strMultiplier", Section.STRENGTH, Kind.NUMBER, 0, 1000, "strMultiplier", "stats"),
            field("skpMultiplier", Section.STRENGTH, Kind.NUMBER, 0, 1000, "skpMultiplier", "stats"),
            field("defMultiplier", Section.STRENGTH, Kind.NUMBER, 0, 1000, "defMultiplier", "stats"),
            field("pwrMultiplier", Section.STRENGTH, Kind.NUMBER, 0, 1000, "pwrMultiplier", "stats"),
            field("speedMultiplier", Section.STRENGTH, Kind.NUMBER, 0, 10, "speedMultiplier", "stats"),
            field("dodgeChance", Section.STRENGTH, Kind.NUMBER, 0, 100, "dodge.chance", "dodge"),
            field("dodgeStamina", Section.STRENGTH, Kind.NUMBER, 0, 100, "dodge.staminaCost", "dodge"),
            field("dodgeCooldown", Section.STRENGTH, Kind.WHOLE, 0, 1200, "dodge.cooldownTicks", "dodge"),
            field("auraColor", Section.LOOKS, Kind.COLOUR, 0, 0, "auraColor", "aura"),
            field("auraType", Section.LOOKS, Kind.PICK, 0, 0, "auraType", "aura"),
            field("auraLayer", Section.LOOKS, Kind.WHOLE, -1, 5, "auraLayer", "aura"),
            field("extraAuraType", Section.LOOKS, Kind.PICK, 0, 0, "extraAuraType", "aura"),
            field("extraAuraLayer", Section.LOOKS, Kind.WHOLE, -1, 5, "extraAuraLayer", "aura"),
            field("hasLightnings", Section.LOOKS, Kind.SWITCH, 0, 0, "hasLightnings", "aura"),
            field("lightningColor", Section.LOOKS, Kind.COLOUR, 0, 0, "lightningColor", "aura"),
            field("hairType", Section.LOOKS, Kind.PICK, 0, 0, "hairType", "colors"),
            field("hairColor", Section.LOOKS, Kind.COLOUR, 0, 0, "hairColor", "colors"),
            field("forcedHairCode", Section.LOOKS, Kind.TEXT, 0, 0, "forcedHairCode", "colors"),
            field("eye1Color", Section.LOOKS, Kind.COLOUR, 0, 0, "eye1Color", "colors"),
            field("eye2Color", Section.LOOKS, Kind.COLOUR, 0, 0, "eye2Color", "colors"),
            field("bodyColor1", Section.LOOKS, Kind.COLOUR, 0, 0, "bodyColor1", "colors"),
            field("bodyColor2", Section.LOOKS, Kind.COLOUR, 0, 0, "bodyColor2", "colors"),
            field("bodyColor3", Section.LOOKS, Kind.COLOUR, 0, 0, "bodyColor3", "colors"),
            field("customModel", Section.LOOKS, Kind.PICK, 0, 0, "customModel", "model"),
            field("extraFormLayer", Section.LOOKS, Kind.TEXT, 0, 0, "extraFormLayer", "model"),
            field("modelScalingx", Section.LOOKS, Kind.NUMBER, 0.1, 10, "modelScaling[0]", "model"),
            field("modelScalingy", Section.LOOKS, Kind.NUMBER, 0.1, 10, "modelScaling[1]", "model"),
            field("modelScalingz", Section.LOOKS, Kind.NUMBER, 0.1, 10, "modelScaling[2]", "model"),
            field("transformationAnimation", Section.LOOKS, Kind.PICK, 0, 0, "transformationAnimation", "model"),
            field("unlockOnSkillLevel", Section.MASTERY, Kind.WHOLE, 0, 50, "unlockOnSkillLevel", "getting"),
            field("unlockCost", Section.MASTERY, Kind.WHOLE, -1, 2_000_000_000, "prices", "getting"),
            field("formRequisite", Section.MASTERY, Kind.FORMS, 0, 0, "formRequisite", "requisite"),
            field("formRequisiteType", Section.MASTERY, Kind.PICK, 0, 0, "formRequisiteType", "requisite"),
            field("unlockOnMastery", Section.MASTERY, Kind.NUMBER, 0, 100_000, "unlockOnMastery", "requisite"),
            field("maxMastery", Section.MASTERY, Kind.NUMBER, 1, 100_000, "maxMastery", "mastery"),
            field("masteryPerHitDealt", Section.MASTERY, Kind.NUMBER, 0, 1000, "masteryPerHitDealt", "mastery"),
            field("masteryPerHitReceived", Section.MASTERY, Kind.NUMBER, 0, 1000, "masteryPerHitReceived", "mastery"),
            field("passiveMasteryEveryFiveSeconds", Section.MASTERY, Kind.NUMBER, 0, 1000,
                    "passiveMasteryEveryFiveSeconds", "mastery"),
            field("shareMasteryWith", Section.MASTERY, Kind.FORMS, 0, 0, "shareMasteryWith", "mastery"),
            field("energyDrain", Section.COSTS, Kind.NUMBER, -1000, 1000, "energyDrain", "drains"),
            field("staminaDrain", Section.COSTS, Kind.NUMBER, -1000, 1000, "staminaDrain", "drains"),
            field("healthDrain", Section.COSTS, Kind.NUMBER, -1000, 1000, "healthDrain", "drains"),
            field("triggerItemCosts", Section.COSTS, Kind.SPECIAL, 0, 0, "triggerItemCosts", "items"),
            field("durationItemCosts", Section.COSTS, Kind.SPECIAL, 0, 0, "durationItemCosts", "items"),
            field("mobEffects", Section.COSTS, Kind.SPECIAL, 0, 0, "mobEffects", "effects"),
            field("incompatibleWith", Section.ADVANCED, Kind.FORMS, 0, 0, "incompatibleWith", "stacking"),
            field("formStackable", Section.ADVANCED, Kind.SWITCH, 0, 0, "formStackable", "stacking"),
            field("stackOnMastery", Section.ADVANCED, Kind.NUMBER, 0, 100_000, "stackOnMastery", "stacking"),
            field("allowFreeTransformOnMastery", Section.ADVANCED, Kind.NUMBER, 0, 100_000,
                    "allowFreeTransformOnMastery", "stacking"),
            field("outlineEnabled", Section.ADVANCED, Kind.SWITCH, 0, 0, "outlineShader.enabled", "shader"),
            field("outlinePrimary", Section.ADVANCED, Kind.COLOUR_SET, 0, 0, "outlineShader.primaryColor", "shader"),
            field("outlineSecondary", Section.ADVANCED, Kind.COLOUR_SET, 0, 0, "outlineShader.secondaryColor", "shader"),
            field("outlineThickness", Section.ADVANCED, Kind.NUMBER, 0, 10, "outlineShader.outlineThickness", "shader"));

    private static Field field(String key, Section section, Kind kind, double min, double max, String raw, String block) {
        return new Field(key, section, kind, min, max, "gui.cysator.forms.field." + key,
                "gui.cysator.forms.field." + key + ".desc", raw, block);
    }

    /** The field with this editor key, or null. */
    public static Field field(String key) {
        for (Field f : FIELDS) {
            if (f.key().equals(key)) return f;
        }
        return null;
    }

    // ---- strengths ------------------------------------------------------

    /** Puts a preset's numbers into a form. */
    public static void applyStrength(JsonObject form, Strength s) {
        form.addProperty("strMultiplier", s.str());
        form.addProperty("skpMultiplier", s.str());
        form.addProperty("pwrMultiplier", s.str());
        form.addProperty("defMultiplier", s.def());
        form.addProperty("energyDrain", s.drain());
        form.addProperty("speedMultiplier", s.speed());
    }

    /** The preset a form's numbers match, or -1 when they match none (a custom strength). */
    public static int strengthOf(JsonObject form) {
        double str = number(form, "strMultiplier", 1.0);
        double def = number(form, "defMultiplier", 1.0);
        double drain = number(form, "energyDrain", 0.0);
        double speed = number(form, "speedMultiplier", 1.0);
        for (int i = 0; i < STRENGTHS.size(); i++) {
            Strength s = STRENGTHS.get(i);
            if (near(str, s.str()) && near(def, s.def()) && near(drain, s.drain()) && near(speed, s.speed())) {
                return i;
            }
        }
        return -1;
    }

    /** What a strength does, against the baseline drain. */
    public static Component describe(Strength s, int baseline) {
        double share = baseline <= 0 ? 0.0 : s.drain() / baseline;
        return Component.m_237110_("gui.cysator.forms.strength.describe", num(s.str()), num(s.def()),
                num(s.speed()), num(Math.round(share * 100.0)));
    }

    /**
     * Suggested prices for forms of these strengths at levels 1, 2, ...: a preset's price times
     * the level, always above the price before it.
     */
    public static long[] defaultPrices(int[] strengths) {
        long[] out = new long[strengths.length];
        long last = 0L;
        for (int i = 0; i < strengths.length; i++) {
            int s = Math.max(0, Math.min(STRENGTHS.size() - 1, strengths[i]));
            long price = Math.max(STRENGTHS.get(s).price() * (i + 1L), last + STRENGTHS.get(0).price());
            out[i] = price;
            last = price;
        }
        return out;
    }

    /** Gives a new form the mastery DragonMineZ ships its own forms with. */
    public static void shippedMastery(JsonObject form) {
        form.addProperty("maxMastery", 100.0);
        form.addProperty("masteryPerHitDealt", 0.04);
        form.addProperty("masteryPerHitReceived", 0.04);
        form.addProperty("passiveMasteryEveryFiveSeconds", 0.006);
    }

    // ---- ids --------------------------------------------------------------

    /** A name as an id: accents folded, lower case, letters and digits only, at most {@code max} long. */
    public static String slug(String name, int max) {
        String folded = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return folded.length() > max ? folded.substring(0, max) : folded;
    }

    /**
     * An id for a name that none of {@code taken} has: the slug, with 2, 3, ... added while it
     * is taken; {@code fallback} stands in for a name with fewer than two usable characters, and
     * a device name of Windows gets the fallback added.
     */
    public static String unique(String name, Set<String> taken, int max, String fallback) {
        String base = slug(name, max);
        if (base.length() < 2) base = slug(fallback, max);
        if (base.matches(DEVICES)) base = base + fallback;
        if (base.length() > max) base = base.substring(0, max);
        String id = base;
        for (int n = 2; taken.contains(id); n++) {
            String suffix = String.valueOf(n);
            id = base.substring(0, Math.min(base.length(), max - suffix.length())) + suffix;
        }
        return id;
    }

    /** Whether DragonMineZ reads a skill id as one of its own: it holds one of the reserved parts. */
    public static boolean reservedSkillId(String skill) {
        if (skill == null) return false;
        String id = skill.toLowerCase(Locale.ROOT);
        for (String reserved : RESERVED_SKILLS) {
            if (id.contains(reserved)) return true;
        }
        return false;
    }

    /**
     * A skill id for a line's name: its slug, as the line id is, with each reserved part split
     * before its "form", and made unique against {@code taken}.
     */
    public static String skillId(String name, Set<String> taken, int max) {
        String id = slug(name, Integer.MAX_VALUE);
        for (String reserved : RESERVED_SKILLS) {
            id = id.replace(reserved, reserved.substring(0, reserved.length() - 4) + "_form");
        }
        if (id.length() > max) id = id.substring(0, max).replaceAll("_+$", "");
        if (id.length() < 2) id = "skill";
        String base = id;
        for (int n = 2; taken.contains(id) || reservedSkillId(id); n++) {
            String suffix = "_" + n;
            id = base.substring(0, Math.min(base.length(), max - suffix.length())) + suffix;
        }
        return id;
    }

    // ---- keys -------------------------------------------------------------

    /** The translation key of a race's line. */
    public static String lineNameKey(String race, String line) {
        return "race.dragonminez." + race + ".group." + line;
    }

    /** The translation key of a form; a null race gives the shared stack list's key. */
    public static String formNameKey(String race, String group, String form) {
        return race == null ? "race.dragonminez.stack.form." + group + "." + form
                : "race.dragonminez." + race + ".form." + group + "." + form;
    }

    /** The translation key of a skill. */
    public static String skillNameKey(String skill) {
        return "skill.dragonminez." + skill;
    }

    /** A number as shown: whole numbers with thousands separators, others with up to two decimals. */
    public static String num(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.ROOT, "%,d", (long) value);
        }
        String text = String.format(Locale.ROOT, "%,.2f", value);
        return text.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    // ---- meaning and review ----------------------------------------------

    /** What a number field's value does to the form, said in words. */
    public static Component meaning(String k, JsonObject form, Line line, double extra) {
        String p = "gui.cysator.forms.meaning.";
        switch (k) {
            case "strMultiplier", "skpMultiplier", "defMultiplier", "pwrMultiplier", "speedMultiplier" -> {
                double v = number(form, k, 1.0);
                return Component.m_237110_(p + (v >= 1.0 ? "more" : "less"),
                        num(Math.round(Math.abs(v - 1.0) * 100.0)));
            }
            case "energyDrain", "staminaDrain", "healthDrain" -> {
                double v = number(form, k, 0.0) + ("energyDrain".equals(k) ? line.stackDrain() : 0.0);
                if (v == 0.0) return Component.m_237115_(p + "drain_none");
                if (v < 0.0) return Component.m_237110_(p + "drain_gain", num(-v));
                return "energyDrain".equals(k) && line.baseline() > 0
                        ? Component.m_237110_(p + "drain_share", num(v), num(Math.round(v * 100.0 / line.baseline())))
                        : Component.m_237110_(p + "drain", num(v));
            }
            case "maxMastery" -> {
                return Component.m_237110_(p + "mastery", num(number(form, k, 100.0)));
            }
            case "unlockOnMastery" -> {
                double v = number(form, k, 0.0);
                return v <= 0 ? Component.m_237115_(p + "mastery_none") : Component.m_237110_(p + "mastery_needed", num(v));
            }
            case "dodgeChance" -> {
                return Component.m_237110_(p + "dodge", num(extra));
            }
            case "dodgeCooldown" -> {
                return Component.m_237110_(p + "cooldown", num(extra / 20.0));
            }
            case "unlockOnSkillLevel" -> {
                int level = (int) number(form, k, 0.0);
                if (level <= 0) return Component.m_237115_(p + "level_free");
                if (line.list() != null && level <= line.list().length) {
                    long price = line.list()[level - 1];
                    return price < 0 ? Component.m_237110_(p + "level_not_sold", level)
                            : Component.m_237110_(p + "level_price", level, num(price));
                }
                return Component.m_237110_(p + "level", level);
            }
            default -> {
                return Component.m_237113_(num(extra));
            }
        }
    }

    /**
     * Reviews a form being edited. {@code key} is null for a new form, {@code cost} -1 when the
     * line has no price list. Errors are what DragonMineZ would refuse or misread; warnings are
     * what only looks wrong.
     */
    public static List<Flag> review(JsonObject form, String key, String displayName, long cost, Line line) {
        List<Flag> flags = new ArrayList<>();
        String p = "gui.cysator.forms.flag.";
        if (key == null && (displayName == null || displayName.isBlank())) {
            flags.add(new Flag("display", true, Component.m_237115_(p + "no_name")));
        }
        if (key != null && !key.matches("[a-z0-9_]{1,32}")) {
            flags.add(new Flag("key", true, Component.m_237115_(p + "bad_key")));
        }
        // Numbers outside their range.
        for (Field f : FIELDS) {
            if (!f.numeric() || !form.has(f.key()) || !form.get(f.key()).isJsonPrimitive()
                    || !form.get(f.key()).getAsJsonPrimitive().isNumber()) continue;
            double v = form.get(f.key()).getAsDouble();
            if (v < f.min() || v > f.max()) {
                flags.add(new Flag(f.key(), true, Component.m_237110_(p + "range",
                        Component.m_237115_(f.labelKey()), num(f.min()), num(f.max()))));
            } else if (f.kind() == Kind.WHOLE && v != Math.rint(v)) {
                flags.add(new Flag(f.key(), true, Component.m_237110_(p + "whole", Component.m_237115_(f.labelKey()))));
            }
        }
        // Colours must be #RRGGBB (a plain colour may be empty).
        for (Field f : FIELDS) {
            if (f.kind() != Kind.COLOUR && f.kind() != Kind.COLOUR_SET) continue;
            // A dotted raw name (outlineShader.primaryColor) is read inside its object.
            int dot = f.raw().indexOf('.');
            JsonElement holder = dot < 0 ? form : form.get(f.raw().substring(0, dot));
            JsonElement value = holder instanceof JsonObject o ? o.get(f.raw().substring(dot + 1)) : null;
            if (value == null || !value.isJsonPrimitive()) continue;
            String c = value.getAsString();
            if ((!c.isEmpty() || f.kind() == Kind.COLOUR_SET) && !c.matches("#[0-9a-fA-F]{6}")) {
                flags.add(new Flag(f.key(), true, Component.m_237110_(p + "colour", Component.m_237115_(f.labelKey()))));
            }
        }
        // Looks the server does not know.
        unknown(form, "auraType", line.auras(), flags);
        unknown(form, "extraAuraType", line.auras(), flags);
        unknown(form, "transformationAnimation", line.anims(), flags);
        unknown(form, "customModel", line.models(), flags);
        // References to forms that do not exist.
        for (String k : new String[] {"formRequisite", "shareMasteryWith", "incompatibleWith"}) {
            for (String ref : references(form, k)) {
                if (line.accepted() != null && !line.accepted().isEmpty()
                        && !line.accepted().contains(ref.toLowerCase(Locale.ROOT))) {
                    flags.add(new Flag(k, true, Component.m_237110_(p + "reference", ref)));
                }
            }
        }
        // A requisite mastery with no requisite form does nothing.
        if (number(form, "unlockOnMastery", 0.0) > 0 && references(form, "formRequisite").isEmpty()) {
            flags.add(new Flag("unlockOnMastery", false, Component.m_237115_(p + "mastery_alone")));
        }
        if (line.race() != null) {
            int level = (int) number(form, "unlockOnSkillLevel", 0.0);
            // Two forms of one line at the same level unlock together.
            for (Map.Entry<String, Integer> e : line.levels().entrySet()) {
                if (level > 0 && e.getValue() == level && !e.getKey().equals(key)) {
                    flags.add(new Flag("unlockOnSkillLevel", false,
                            Component.m_237110_(p + "same_level", level, e.getKey())));
                }
            }
            if (level > 0 && line.list() != null && level > line.list().length + 1) {
                flags.add(new Flag("unlockOnSkillLevel", true, Component.m_237110_(p + "level_gap", level,
                        line.list().length + 1)));
            } else if (level > 0 && line.list() != null && cost < 0 && line.sellable()) {
                flags.add(new Flag("unlockCost", false, Component.m_237110_(p + "not_sold", level)));
            }
        }
        // A strong form that costs nothing to hold.
        if (number(form, "strMultiplier", 1.0) >= STRENGTHS.get(1).str() && number(form, "energyDrain", 0.0) <= 0.0) {
            flags.add(new Flag("energyDrain", false, Component.m_237115_(p + "free_power")));
        }
        return flags;
    }

    private static void unknown(JsonObject form, String k, Set<String> known, List<Flag> flags) {
        if (known == null || known.isEmpty() || !form.has(k) || !form.get(k).isJsonPrimitive()) return;
        String v = form.get(k).getAsString();
        if (!v.isEmpty() && !known.contains(v)) {
            flags.add(new Flag(k, true, Component.m_237110_("gui.cysator.forms.flag.unknown", v)));
        }
    }

    /** The group.form references a field holds: a comma list for the requisite, else an array. */
    private static List<String> references(JsonObject form, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = form.get(k);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonPrimitive()) {
            for (String part : e.getAsString().split(",")) {
                if (!part.isBlank()) out.add(part.strip());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement part : (JsonArray) e) {
                if (part.isJsonPrimitive() && !part.getAsString().isBlank()) out.add(part.getAsString().strip());
            }
        }
        return out;
    }

    private static double number(JsonObject form, String k, double fallback) {
        JsonElement e = form.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : fallback;
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1e-6;
    }
}
