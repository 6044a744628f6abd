/*
 * Merges the True form into the Ultra Instinct forms file and reshapes the skill configuration so
 * that True Ultra Instinct is a separate one-level skill sold only by Merus, while whyNot decides
 * whether a player may have it. installForm reads the form group bundled in the jar and fills in
 * any missing forms and fields of the config copy. It also swaps a known earlier look of the True
 * form for the shipped look, writes only when something changed, then deletes a leftover
 * trueultrainstinct.json. registerSkill edits the live SkillsConfig first and then applies the
 * same three edits to skills.json, writing only on change, so a repeated run leaves the file
 * alone.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.cysator.entity.SparkingMasters;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Keeps True Ultra Instinct inside the Ultra Instinct form group and as its own skill sold by Merus.
 *
 * <p>The form is merged into the group's forms file on boot: missing fields are completed from the
 * form shipped in the jar, and the skill config is trimmed and completed in memory and in
 * skills.json.</p>
 */
public final class TrueUltraInstinct {

    /**
     * Skill key in skills.json and in the live config, and also the name of the forms file that
     * dropOwnGroup deletes.
     */
    public static final String SKILL = "trueultrainstinct";
    /** The form group that holds the True form. */
    public static final String GROUP = "ultrainstinct";
    /**
     * Key of the True form inside the group's forms object; only this form gets its unlock level
     * forced and an earlier look replaced, and the dodge handler compares the active form against
     * it.
     */
    public static final String FORM = "true";

    /**
     * Skill key of Ultra Instinct; it equals GROUP, so the same string names both the skill and
     * the forms group.
     */
    public static final String ULTRA_INSTINCT = "ultrainstinct";
    /** Ultra Instinct skill level required before True Ultra Instinct is available. */
    public static final int UI_LEVELS = 2;
    /** The skill level the True form unlocks on. */
    public static final int FORM_LEVEL = 2;
    /**
     * Saga id combined with GATE_QUEST to build the quest key that whyNot checks.
     */
    public static final String SAGA = "moro_saga";
    /** The saga quest that has to be completed first. */
    public static final int GATE_QUEST = 22;
    public static final int LEVEL = 1;
    /** TP price of the skill. */
    public static final int COST = 900_000;
    /**
     * Teacher key in skillOfferings; the only teacher left selling SKILL after either rewrite.
     */
    private static final String MASTER = "merus";
    /**
     * Pretty-printing writer shared by both config rewrites.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TrueUltraInstinct() { }

    /**
     * {@code null} only with Ultra Instinct fully learned, the gate quest completed and Merus within
     * 16 blocks; otherwise the message telling why not.
     */
    public static Component whyNot(ServerPlayer player, StatsData stats) {
        // Checks run in a fixed order and the first failure decides the message: with Ultra
        // Instinct at level 1 the quest and Merus are never looked at, and the player is told only
        // about the missing levels.
        if (stats.getSkills().getSkillLevel(ULTRA_INSTINCT) < UI_LEVELS) {
            return Component.m_237115_("message.cysator.true_ui.needs_ultra_instinct");
        }
        if (!stats.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey(SAGA, GATE_QUEST))) {
            return Component.m_237115_("message.cysator.true_ui.locked");
        }
        // Any Merus entity in the area around the player counts; the list is only tested for
        // emptiness.
        boolean master = !player.m_9236_()
                .m_45976_(SparkingMasters.Merus.class, player.m_20191_().m_82400_(16.0)).isEmpty();
        return master ? null : Component.m_237115_("message.cysator.true_ui.needs_merus");
    }

    /**
     * The merge and the removal are independent, and each catches and logs its own failure, so one
     * failing cannot stop the other.
     */
    public static void installForm() {
        // Both steps work under the dragonminez/forms folder of the game's config directory.
        java.nio.file.Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez/forms");
        joinUltraInstinct(root);
        dropOwnGroup(root);
    }

    /** Our form joins the existing Ultra Instinct category instead of starting one of its own. */
    private static void joinUltraInstinct(java.nio.file.Path root) {
        // Without the jar copy there is nothing to merge from, so the config file is left as it
        // is.
        JsonObject shipped = shipped();
        if (shipped == null) return;
        java.nio.file.Path file = root.resolve(GROUP + ".json");
        try {
            // A missing file is seeded with a full copy of the shipped group; fresh also forces
            // the write below, because every later fill then finds nothing to add.
            boolean fresh = !java.nio.file.Files.isRegularFile(file);
            JsonObject group = fresh
                    ? shipped.deepCopy()
                    : JsonParser.parseString(java.nio.file.Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The shipped group must have a forms object; if it does not, the RuntimeException is
            // caught below and nothing is written.
            JsonObject shippedForms = shipped.get("forms").getAsJsonObject();
            JsonObject forms = group.has("forms") && group.get("forms").isJsonObject()
                    ? group.getAsJsonObject("forms") : null;
            // A group without a usable forms object gets an empty one, so every shipped form is
            // then added whole.
            if (forms == null) { forms = new JsonObject(); group.add("forms", forms); }
            boolean changed = fresh;
            // Forms present in the config but not shipped are never visited, so added forms
            // survive untouched.
            for (Map.Entry<String, JsonElement> form : shippedForms.entrySet()) {
                if (!forms.has(form.getKey())) {
                    forms.add(form.getKey(), form.getValue().deepCopy());
                    changed = true;
                    continue;
                }
                // Existing forms only get their missing fields; the True form also gets its unlock
                // level and replaces an earlier look.
                changed |= fillAll(forms.getAsJsonObject(form.getKey()), form.getValue().getAsJsonObject(),
                        TrueUltraInstinct.FORM.equals(form.getKey()));
                // fillAll runs first, so newLook compares a look whose missing fields have already
                // been taken from the shipped form.
                if (TrueUltraInstinct.FORM.equals(form.getKey())) {
                    changed |= newLook(forms.getAsJsonObject(form.getKey()), form.getValue().getAsJsonObject());
                }
            }
            // Unlike the per-form fill, these two top-level fields are overwritten whenever their
            // text differs from the shipped value, so a renamed group or changed form type is
            // reverted.
            changed |= fill(group, shipped, "groupName");
            changed |= fill(group, shipped, "formType");
            if (changed) {
                // The folder is created in case the file is new and the folder does not exist yet.
                java.nio.file.Files.createDirectories(root);
                // The whole group is rewritten pretty-printed with a trailing line separator; an
                // unchanged file is never rewritten.
                java.nio.file.Files.writeString(file, GSON.toJson(group) + System.lineSeparator(), StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[TrueUI] {} merged into forms/{}.json - Sign, Mastered and True share one category.",
                        FORM, GROUP);
            }
        } catch (java.io.IOException | RuntimeException failure) {
            // Parse errors, a root that is not an object and IO failures all end here and are
            // logged, and startup carries on.
            CysaTor.LOGGER.error("[TrueUI] Could not merge the form into the Ultra Instinct group: {}", failure.toString());
        }
    }

    /** Our skill needs no category of its own - the form lives in ultrainstinct.json, so a
     *  trueultrainstinct.json left behind is removed. */
    private static void dropOwnGroup(java.nio.file.Path root) {
        java.nio.file.Path file = root.resolve(SKILL + ".json");
        try {
            // A missing file is the normal case and produces no log line.
            if (java.nio.file.Files.isRegularFile(file)) {
                java.nio.file.Files.delete(file);
                CysaTor.LOGGER.info("[TrueUI] forms/{}.json removed - True Ultra Instinct has no category of its own.", SKILL);
            }
        } catch (java.io.IOException failure) {
            CysaTor.LOGGER.error("[TrueUI] Could not remove forms/{}.json: {}", SKILL, failure.toString());
        }
    }

    /**
     * Reads the group file bundled in the jar; it returns null after logging when the resource is
     * absent, unreadable or not a JSON object.
     */
    private static JsonObject shipped() {
        try (java.io.InputStream in = TrueUltraInstinct.class
                .getResourceAsStream("/data/cysator/dmz_config_overlay/forms/" + GROUP + ".json")) {
            if (in == null) {
                CysaTor.LOGGER.error("[TrueUI] The form is missing from the jar.");
                return null;
            }
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException | RuntimeException failure) {
            CysaTor.LOGGER.error("[TrueUI] The form is unreadable: {}", failure.toString());
            return null;
        }
    }

    // A field is overwritten with the shipped value when it is missing, blank or different
    private static boolean fill(JsonObject own, JsonObject shipped, String field) {
        JsonElement wanted = shipped.get(field);
        JsonElement mine = own.get(field);
        // A shipped value that is missing or JSON null leaves the field alone and reports no
        // change.
        if (wanted == null || wanted.isJsonNull()) return false;
        // Only a non-empty primitive counts as usable, so an object, array or empty string is
        // replaced. Comparison uses the string form, so a shipped number 2 and a stored string "2"
        // count as equal.
        boolean usable = mine != null && !mine.isJsonNull() && mine.isJsonPrimitive() && !mine.getAsString().isEmpty();
        if (!usable || !mine.getAsString().equals(wanted.getAsString())) {
            own.add(field, wanted.deepCopy());
            return true;
        }
        return false;
    }

    /**
     * Earlier looks of the form. A look matches when every listed field has the listed value
     * (case-insensitive), so a hand-made look is left alone.
     */
    private static final String[][][] EARLIER_LOOKS = {
            // per look: {field, value} pairs that identify it
            {{"hairColor", "#E9EDF6"}, {"eye1Color", "#EEF3FF"}, {"auraType", "god"}, {"auraColor", "#FFFFFF"}},
            {{"hairColor", ""}, {"eye1Color", "#C4CAD6"}, {"auraType", "kakarot"}, {"auraColor", "#DDE7FF"}},
    };
    /** The fields that make up the look. */
    private static final String[] LOOK_FIELDS = {
            "hairColor", "eye1Color", "eye2Color", "auraType", "auraLayer", "auraColor",
            "extraAuraLayer", "extraAuraColor", "extraAuraType", "hasLightnings", "lightningColor",
            "tintColor", "tintIntensity", "outlineShader",
    };

    /** Replaces an earlier look with the shipped one; any other look is kept. */
    private static boolean newLook(JsonObject mine, JsonObject shipped) {
        // One earlier look matching in all of its listed fields is enough; fields outside that
        // look's pairs are not compared.
        boolean earlier = false;
        for (String[][] look : EARLIER_LOOKS) {
            boolean same = true;
            for (String[] field : look) {
                JsonElement value = mine.get(field[0]);
                // A missing or non-primitive field means no match. The second look expects an
                // empty hairColor, so a stored empty string matches it but an absent hairColor
                // does not.
                if (value == null || !value.isJsonPrimitive() || !field[1].equalsIgnoreCase(value.getAsString())) {
                    same = false;
                    break;
                }
            }
            earlier |= same;
        }
        if (!earlier) return false;
        // Only look fields are copied, and only those the shipped form defines; a look field
        // absent from the shipped form keeps its stored value.
        for (String field : LOOK_FIELDS) {
            JsonElement wanted = shipped.get(field);
            if (wanted != null) mine.add(field, wanted.deepCopy());
        }
        CysaTor.LOGGER.info("[TrueUI] True Ultra Instinct takes its own look: the fighter's own hair, silver eyes, a blazing silver aura.");
        return true;
    }

    /** Every missing or null field is completed from the shipped form; existing values stay. */
    private static boolean fillAll(JsonObject mine, JsonObject shipped, boolean forceUnlock) {
        // Only absent or JSON null fields are filled, each with a deep copy so that no shipped
        // element is shared with the config tree.
        boolean changed = false;
        for (Map.Entry<String, JsonElement> field : shipped.entrySet()) {
            JsonElement current = mine.get(field.getKey());
            if (current == null || current.isJsonNull()) {
                mine.add(field.getKey(), field.getValue().deepCopy());
                changed = true;
            }
        }
        // Only the True form has its unlock level forced.
        if (forceUnlock) {
            // The unlock level is reset when it is missing or different: a stored 3 becomes 2 and
            // counts as a change, while a stored 2 is left alone.
            JsonElement unlock = mine.get("unlockOnSkillLevel");
            if (unlock == null || unlock.isJsonNull() || !unlock.isJsonPrimitive()
                    || unlock.getAsInt() != FORM_LEVEL) {
                mine.addProperty("unlockOnSkillLevel", FORM_LEVEL);
                changed = true;
            }
        }
        return changed;
    }

    public static void registerSkill() {
        // The live skill list first: Ultra Instinct is cut down to its levels and the own skill is
        // added when missing.
        try {
            // The live config may not be loaded yet; any failure here, including a missing
            // SkillsConfig, is logged only at debug level, and the file update below still runs.
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            if (skills != null && skills.getSkills() != null) {
                var existing = skills.getSkills().get(ULTRA_INSTINCT);
                // Only a cost list longer than UI_LEVELS is cut: with three costs the first two
                // are kept, and the entry is replaced by a new SkillCosts rather than edited in
                // place.
                if (existing != null && existing.getCosts() != null && existing.getCosts().size() > UI_LEVELS) {
                    java.util.List<Integer> trimmed = new java.util.ArrayList<>(existing.getCosts().subList(0, UI_LEVELS));
                    java.util.List<String> races = existing.getAllowedRaces() == null
                            ? new java.util.ArrayList<>() : new java.util.ArrayList<>(existing.getAllowedRaces());
                    skills.getSkills().put(ULTRA_INSTINCT, new SkillsConfig.SkillCosts(trimmed, races));
                    CysaTor.LOGGER.info("[TrueUI] Ultra Instinct is down to {} levels ({} TP).", UI_LEVELS, trimmed);
                }
                var own = skills.getSkills().get(SKILL);
                // An own entry that already has costs is kept, so a changed price survives;
                // otherwise it gets the single COST level and a copy of Ultra Instinct's allowed
                // races, or none if Ultra Instinct is absent.
                if (own == null || own.getCosts() == null || own.getCosts().isEmpty()) {
                    java.util.List<String> races = existing != null && existing.getAllowedRaces() != null
                            ? new java.util.ArrayList<>(existing.getAllowedRaces()) : new java.util.ArrayList<>();
                    skills.getSkills().put(SKILL, new SkillsConfig.SkillCosts(
                            new java.util.ArrayList<>(java.util.List.of(COST)), races));
                }
                // Sold by Merus and by nobody else - removed from every other teacher.
                java.util.List<String> offerings = skills.getSkillOfferings()
                        .computeIfAbsent(MASTER, ignored -> new java.util.ArrayList<>());
                // Merus's list is created when absent, loses Ultra Instinct and gains SKILL once;
                // afterwards every other teacher's list loses SKILL.
                offerings.remove(ULTRA_INSTINCT);
                if (!offerings.contains(SKILL)) offerings.add(SKILL);
                skills.getSkillOfferings().forEach((teacher, list) -> {
                    if (!MASTER.equals(teacher)) list.remove(SKILL);
                });
            }
        } catch (Throwable notReady) {
            CysaTor.LOGGER.debug("[TrueUI] Skill list not ready yet: {}", notReady.toString());
        }

        // The file gets the same three edits as the live list, each reporting whether it changed
        // anything.
        java.nio.file.Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez/skills.json");
        try {
            // Without a skills.json there is nothing to edit, and no file is created.
            if (!java.nio.file.Files.isRegularFile(file)) return;
            JsonObject root = JsonParser.parseString(
                    java.nio.file.Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each edit runs whatever the others return, because the right side of |= is always
            // evaluated.
            boolean changed = trimUltraInstinct(root);
            changed |= teachOwnSkill(root);
            changed |= rearrangeOfferings(root);
            if (changed) {
                java.nio.file.Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[TrueUI] skills.json updated: Ultra Instinct has {} levels, True Ultra Instinct is its own skill ({} TP) sold by Merus.",
                        UI_LEVELS, COST);
            }
        } catch (Exception failure) {
            // A parse, type or IO failure here is only logged as a warning; the live edits above
            // stay in effect.
            CysaTor.LOGGER.warn("[TrueUI] Could not update {}: {}", file, failure.toString());
        }
    }

    /** Cuts the Ultra Instinct cost list down to its first UI_LEVELS entries. */
    private static boolean trimUltraInstinct(JsonObject root) {
        JsonObject all = block(root, "skills");
        JsonElement entry = all == null ? null : all.get(ULTRA_INSTINCT);
        if (entry == null || !entry.isJsonObject()) return false;

        JsonElement prices = entry.getAsJsonObject().get("costs");
        // With two or fewer prices nothing is cut, which keeps repeated runs from rewriting the
        // file.
        if (prices == null || !prices.isJsonArray() || prices.getAsJsonArray().size() <= UI_LEVELS) return false;

        JsonArray kept = new JsonArray();
        // The kept prices are copied into a new array that replaces the old one.
        for (int level = 0; level < UI_LEVELS; level++) kept.add(prices.getAsJsonArray().get(level).deepCopy());
        entry.getAsJsonObject().add("costs", kept);
        return true;
    }

    /** Adds our own skill row when it is absent or has no costs, with Ultra Instinct's allowed
     *  races; existing costs are left untouched. */
    private static boolean teachOwnSkill(JsonObject root) {
        JsonObject all = block(root, "skills");
        if (all == null) return false;

        JsonElement known = all.get(SKILL);
        // An entry that is not an object, or has a missing or empty costs array, is overwritten
        // with a fresh row.
        if (known != null && known.isJsonObject()) {
            JsonElement prices = known.getAsJsonObject().get("costs");
            if (prices != null && prices.isJsonArray() && !prices.getAsJsonArray().isEmpty()) return false;
        }

        JsonArray allowed = new JsonArray();
        JsonElement ultra = all.get(ULTRA_INSTINCT);
        // Races come from Ultra Instinct's entry; without such an array the new row gets an empty
        // list.
        JsonElement theirs = ultra != null && ultra.isJsonObject() ? ultra.getAsJsonObject().get("allowedRaces") : null;
        if (theirs != null && theirs.isJsonArray()) {
            for (JsonElement race : theirs.getAsJsonArray()) allowed.add(race.deepCopy());
        }
        JsonArray prices = new JsonArray();
        prices.add(COST);
        JsonObject entry = new JsonObject();
        entry.add("costs", prices);
        entry.add("allowedRaces", allowed);
        all.add(SKILL, entry);
        return true;
    }

    /** Merus sells our skill instead of Ultra Instinct; no other teacher sells our skill. */
    private static boolean rearrangeOfferings(JsonObject root) {
        JsonObject offerings = block(root, "skillOfferings");
        if (offerings == null) return false;

        boolean changed = false;
        // The keys are copied first because teacher arrays are replaced in the object during the
        // loop.
        for (String teacher : new java.util.ArrayList<>(offerings.keySet())) {
            JsonElement value = offerings.get(teacher);
            if (value == null || !value.isJsonArray()) continue;

            boolean isMerus = MASTER.equals(teacher);
            JsonArray before = value.getAsJsonArray();
            JsonArray kept = new JsonArray();
            boolean sellsOwn = false;
            boolean touched = false;
            for (JsonElement element : before) {
                // Every entry is read as a string; a failure here ends the whole skills.json
                // update through the caller's catch.
                String name = element.getAsString();
                if (!isMerus && SKILL.equals(name)) { touched = true; continue; }       // only Merus sells it
                if (isMerus && ULTRA_INSTINCT.equals(name)) { touched = true; continue; } // Merus no longer sells Ultra Instinct
                // All copies of SKILL already in Merus's list are kept; sellsOwn only stops
                // another from being appended.
                sellsOwn |= SKILL.equals(name);
                kept.add(element);
            }
            // Merus's list [ultrainstinct, x] becomes [x, trueultrainstinct]; a teacher with no
            // matching entries is left as it was and does not count as a change.
            if (isMerus && !sellsOwn) { kept.add(SKILL); touched = true; }
            if (touched) { offerings.add(teacher, kept); changed = true; }
        }
        // Merus without an entry gets one selling our skill.
        if (!offerings.has(MASTER)) {
            // This runs after the loop, so it fires only when skillOfferings had no merus key at
            // all.
            JsonArray merus = new JsonArray();
            merus.add(SKILL);
            offerings.add(MASTER, merus);
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the named child only when it is a JSON object; callers treat null as nothing to
     * change.
     */
    private static JsonObject block(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : null;
    }
}
