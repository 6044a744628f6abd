/*
 * Turns catalogue ids and group references into on-screen names, and reads race, group, skill and
 * reference lists from the catalogue JSON that UtilitiesClient supplies. Every name lookup tries
 * one or more language keys built by FormGuide, in a fixed order, through the exception-guarded
 * has check, and falls back to a humanized id when no key resolves. A key the server's form text
 * (FormText's client snapshot) names is shown with that text instead of its translation. The list
 * readers walk the "races", "stack", "skillIds", "refs" and "baseline" members and treat a missing
 * member as empty, or as the default in the baseline case. Group and reference names are
 * lowercased before matching so that validation sets and lookups agree.
 */
package com.cysator.client.utilities;

import com.cysator.utilities.FormGuide;
import com.cysator.utilities.FormText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Ids to their resolved on-screen lines. */
@OnlyIn(Dist.CLIENT)
public final class FormNames {

    /** Sentinel race id for a stack form; never a language key suffix. */
    public static final String STACK = "*stack";

    private FormNames() {
    }

    /** "ssj_aura" to "Ssj Aura", for an id with no language entry. */
    public static String humanize(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Runs of underscores or whitespace split the id, and a leading separator yields an empty
        // first part that is skipped: "_ssj_aura" becomes "Ssj Aura". Only the first letter of
        // each part is raised, so "SSJ_aura" stays "SSJ Aura".
        for (String part : id.split("[_\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Any runtime exception from the lookup counts as an absent key, so a lookup that fails during
     * name resolution falls through to the next candidate instead of breaking the screen.
     */
    private static boolean has(String key) {
        try {
            return FormText.clientText(key) != null || I18n.m_118936_(key);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /** The server's edited text for a key when the client holds one, else the key's translation. */
    private static Component shown(String key) {
        String own = FormText.clientText(key);
        return own != null && !own.isBlank() ? Component.m_237113_(own) : Component.m_237115_(key);
    }

    /** A race id's display name, or a prettified fallback when untranslated. */
    public static Component race(String id) {
        if (STACK.equals(id)) {
            return Component.m_237115_("gui.cysator.forms.stack_races");
        }
        // The id is concatenated unchecked, so a null id produces the key suffix "null" and ends
        // in the humanized fallback.
        String key = "race.dragonminez." + id;
        return has(key) ? shown(key) : Component.m_237113_(humanize(id));
    }

    /** A progression sign's own title; folder name only when untranslated. */
    public static Component line(String race, String group, String formType) {
        // No line name is looked up for a missing race or for stack forms.
        String own = race == null || STACK.equals(race)
                ? null : FormGuide.lineNameKey(race, group);
        // Candidates are tried in order: the race's own line key, then the skill name key of
        // formType, then the humanized group folder name.
        if (own != null && has(own)) {
            return shown(own);
        }
        if (formType != null && !formType.isEmpty() && has(FormGuide.skillNameKey(formType))) {
            return shown(FormGuide.skillNameKey(formType));
        }
        return Component.m_237113_(humanize(group));
    }

    /** A catalogue group's title, from its group name and form type. */
    public static Component line(String race, JsonObject group) {
        // The group name is lowercased to match the keys FormGuide builds, and a missing
        // "formType" becomes an empty string, which skips the skill-name candidate. A missing
        // "group" member is not guarded.
        return line(race, group.get("group").getAsString().toLowerCase(Locale.ROOT),
                group.has("formType") ? group.get("formType").getAsString() : "");
    }

    /** A form's display name, or a prettified fallback when untranslated. */
    public static Component form(String race, String group, String key) {
        // A stack or missing race is passed as null so the raceless key is built. The group is
        // lowercased but the form key is passed as given.
        String name = FormGuide.formNameKey(race != null && !STACK.equals(race) ? race : null,
                group.toLowerCase(Locale.ROOT), key);
        return has(name) ? shown(name) : Component.m_237113_(humanize(key));
    }

    /**
     * Resolve a {@code group.formName} reference to a display name: first
     * against the given race, then as a raceless share, and otherwise the
     * prettified form name. A reference without a group is shown as is.
     */
    public static Component reference(String race, String reference) {
        int dot = reference.indexOf('.');
        // Covers both no dot (-1) and a leading dot (0). Only the first dot splits, so
        // "ssj.grade.2" gives group "ssj" and form "grade.2".
        if (dot <= 0) {
            return Component.m_237113_(reference);
        }
        String group = reference.substring(0, dot);
        String form = reference.substring(dot + 1);

        // The race is passed without the null or stack check that form applies.
        String name = FormGuide.formNameKey(race, group, form);
        if (has(name)) {
            return shown(name);
        }
        String stack = FormGuide.formNameKey(null, group, form);
        return has(stack) ? shown(stack) : Component.m_237113_(humanize(form));
    }

    /** Race ids in catalogue order. */
    public static List<String> raceIds() {
        List<String> ids = new ArrayList<>();
        JsonObject c = UtilitiesClient.catalogue();
        if (c.has("races")) {
            for (JsonElement e : c.getAsJsonArray("races")) {
                // Every race entry must carry an "id" string. A catalogue without "races" yields
                // an empty list.
                ids.add(e.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    /** Progression lines for {@code race}; {@link #STACK} for stack forms. */
    public static JsonArray groups(String race) {
        JsonObject c = UtilitiesClient.catalogue();
        if (STACK.equals(race)) {
            // The stack sentinel reads the top-level "stack" array instead of searching races.
            return c.has("stack") ? c.getAsJsonArray("stack") : new JsonArray();
        }
        if (c.has("races")) {
            for (JsonElement e : c.getAsJsonArray("races")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("id").getAsString().equals(race)) {
                    return r.getAsJsonArray("groups");
                }
            }
        }
        // An unknown race, or a catalogue without races, gets a new empty array.
        return new JsonArray();
    }

    /** The catalogue entry for one chain, or null. */
    public static JsonObject group(String race, String path) {
        for (JsonElement e : groups(race)) {
            // Matches the full path exactly and returns the first hit, or null when no group has
            // that path.
            if (e.getAsJsonObject().get("path").getAsString().equals(path)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Skill ids listed in the catalogue. */
    public static Set<String> skillIds() {
        Set<String> out = new HashSet<>();
        JsonObject c = UtilitiesClient.catalogue();
        if (c.has("skillIds")) {
            for (JsonElement e : c.getAsJsonArray("skillIds")) {
                // Repeated ids collapse because the result is a set.
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Group names and shipped paths for {@code race}, lowercased for matching. */
    public static Set<String> groupNames(String race) {
        Set<String> out = new HashSet<>();
        List<JsonArray> sources = new ArrayList<>();
        sources.add(groups(race));
        // The stack sentinel's own groups are already in sources, so stack groups are added only
        // for a real race, which avoids reading them twice.
        if (!STACK.equals(race)) {
            sources.add(groups(STACK));
        }
        for (JsonArray source : sources) {
            for (JsonElement e : source) {
                out.add(e.getAsJsonObject().get("group").getAsString().toLowerCase(Locale.ROOT));
                String path = e.getAsJsonObject().get("path").getAsString();
                // Keeps the last path segment: "forms/saiyan/ssj" adds "ssj", and a path with no
                // slash is added whole. Unlike the group name, this segment is not lowercased.
                out.add(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        return out;
    }

    /** Every {@code group.form} reference accepted, for validation. */
    public static Set<String> accepted(String race) {
        Set<String> out = new HashSet<>();
        for (String ref : catalogueList("refs")) {
            // Catalogue refs are lowercased so they compare equal to the lowercased entries
            // referable builds.
            out.add(ref.toLowerCase(Locale.ROOT));
        }
        if (out.isEmpty()) {
            // No refs in the catalogue: fall back to the referable set.
            out.addAll(referable(race));
        }
        return out;
    }

    public static int baseline() {
        JsonObject c = UtilitiesClient.catalogue();
        // 80 is returned only when the catalogue has no "baseline" member.
        return c.has("baseline") ? c.get("baseline").getAsInt() : 80;
    }

    /**
     * Each element of the named array must be a JSON string. A missing key gives an empty list.
     */
    public static List<String> catalogueList(String key) {
        List<String> out = new ArrayList<>();
        JsonObject c = UtilitiesClient.catalogue();
        if (c.has(key)) {
            for (JsonElement e : c.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Every {@code group.form} reference from the stack groups and the race's groups. */
    public static List<String> referable(String race) {
        List<String> out = new ArrayList<>();
        JsonObject c = UtilitiesClient.catalogue();
        List<JsonArray> sources = new ArrayList<>();
        // Stack groups always come first, followed by the race's own groups. A null race or the
        // stack sentinel yields stack references only.
        if (c.has("stack")) {
            sources.add(c.getAsJsonArray("stack"));
        }
        if (race != null && !STACK.equals(race)) {
            sources.add(groups(race));
        }
        for (JsonArray groups : sources) {
            for (JsonElement g : groups) {
                String group = g.getAsJsonObject().get("group").getAsString().toLowerCase(Locale.ROOT);
                for (JsonElement f : g.getAsJsonObject().getAsJsonArray("forms")) {
                    // Both halves are lowercased: group "SSJ" with form "Grade2" becomes
                    // "ssj.grade2".
                    out.add(group + "." + f.getAsString().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }
}
