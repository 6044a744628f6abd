/*
 * Turns raw ids and JSON fields into the text the saga editor shows, and reads the saga index
 * documents without throwing on a missing or mistyped field. Readers return an empty string, 0, or
 * a fresh empty container, while lookups such as saga and quest return null when nothing matches.
 * Names try the game's translations or registries first and fall back to pretty on the id's path.
 * Mod display names are cached in MODS for the life of the class.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraUi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** The names the editor shows, and the small readers for the documents it edits. Raw ids are turned into what the game shows,
 *  translated where a translation exists; a name the game cannot resolve is shown as a tidied form of its id. */
@OnlyIn(Dist.CLIENT)
public final class SagaNames {

    private SagaNames() {}

    // ----- Reading documents: missing or mistyped fields give an empty value --------------------------------------------------

    public static String text(JsonObject o, String key) {
        // Any primitive is read as text, so a number stored under the key comes back as its
        // digits.
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    public static int whole(JsonObject o, String key) {
        try {
            // A non-number primitive makes getAsInt throw, which lands in the catch and gives 0,
            // the same as a missing field.
            return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException failure) {
            return 0; // a hand-edited "level": "ten" is not an excuse to lose the page
        }
    }

    public static JsonArray array(JsonObject o, String key) {
        // The empty fallback is a new array not attached to o, so adding to it changes nothing in
        // the document.
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    public static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    // ----- Names the game would use ---------------------------------------------------------------------------------------------

    /** Resolve a text that may be a literal or a translation key: a key the game knows is translated, anything else is shown as
     *  it is. Line breaks become spaces and formatting codes are stripped. */
    public static String shown(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // A text is translated only when the language has it as a key, so plain titles pass
        // through unchanged.
        String resolved = I18n.m_118936_(raw) ? I18n.m_118938_(raw, new Object[0]) : raw;
        return ChatFormatting.m_126649_(resolved.replaceAll("[\r\n]+", " "));
    }

    /**
     * Example: "sagas/time_chamber" becomes "Sagas Time Chamber"; slashes and underscores split
     * words, and only each first letter is raised.
     */
    public static String pretty(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.replace('/', ' ').replace('_', ' ').split(" +")) {
            // Leading or doubled separators leave empty pieces from split, which are skipped so no
            // extra spaces appear.
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /** The id's own name: "pilaf" out of "minecraft:pilaf". */
    private static String path(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static String namespace(String id) {
        int colon = id.indexOf(':');
        // An id without a colon counts as the minecraft namespace, so "overworld" looks up
        // dimension.minecraft.overworld.
        return colon >= 0 ? id.substring(0, colon) : "minecraft";
    }

    public static String place(String id) {
        if (id == null || id.isEmpty()) return "";
        String key = "dimension." + namespace(id) + "." + path(id);
        return I18n.m_118936_(key) ? I18n.m_118938_(key, new Object[0]) : pretty(path(id));
    }

    public static String fighter(String id) {
        // A "#" id names a group, shown through a translated pattern around the tidied path, e.g.
        // "#mymod:saiyans" fills in "Saiyans".
        if (id != null && id.startsWith("#"))
            return Component.m_237110_("gui.cysator.saga_editor.fighter_group",
                    new Object[]{pretty(path(id.substring(1)))}).getString();
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        // The name counts only when the key is really registered; an unknown id, or one that does
        // not parse, falls through to its tidied path.
        if (type != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return ChatFormatting.m_126649_(type.m_20676_().getString());
        return id == null ? "" : pretty(path(id));
    }

    public static String item(String id) {
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        if (item != null && ForgeRegistries.ITEMS.containsKey(rl)) return ChatFormatting.m_126649_(item.m_41466_().getString());
        return id == null ? "" : pretty(path(id));
    }

    /** A person's translated name from the dragonminez keys, or the tidied id when none is known. */
    public static String person(String id) {
        // The three keys are tried in this order and the first one the language knows wins; with
        // none, the raw id is tidied, e.g. "old_kai" gives "Old Kai".
        for (String key : List.of("entity.dragonminez.saga_" + id, "entity.dragonminez." + id, "npc.dragonminez." + id))
            if (I18n.m_118936_(key)) return ChatFormatting.m_126649_(I18n.m_118938_(key, new Object[0]));
        return pretty(id);
    }

    /** The display name of the mod that owns an id, cached per namespace. */
    public static String mod(String id) {
        // The first lookup for a namespace fixes its entry, and the map is never cleared.
        return MODS.computeIfAbsent(namespace(id), ns -> ModList.get().getModContainerById(ns)
                // an unknown namespace is shown tidied
                .map(c -> c.getModInfo().getDisplayName()).orElse(pretty(ns)));
    }

    private static final Map<String, String> MODS = new HashMap<>();

    // ----- The index ------------------------------------------------------------------------------------------------------------

    /** Numbers with grouping commas. */
    public static String number(long value) {
        // Example: 1234567 gives "1,234,567"; Locale.ROOT keeps the commas whatever the player's
        // language.
        return String.format(Locale.ROOT, "%,d", value);
    }

    public static JsonObject saga(JsonObject list, String id) {
        for (JsonElement e : array(list, "sagas"))
            if (e.isJsonObject() && id.equals(text(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    public static JsonObject quest(JsonObject saga, int id) {
        if (saga != null) for (JsonElement e : array(saga, "quests"))
            if (e.isJsonObject() && whole(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    public static JsonObject questFile(JsonObject saga, String file) {
        if (saga != null) for (JsonElement e : array(saga, "quests"))
            if (e.isJsonObject() && file.equals(text(e.getAsJsonObject(), "file"))) return e.getAsJsonObject();
        return null;
    }

    /** The quest's place down its own saga's list (1-based), or 0 when it is not there. */
    public static int position(JsonObject saga, JsonObject quest) {
        if (saga == null || quest == null) return 0;
        int at = 0; String file = text(quest, "file");
        for (JsonElement e : array(saga, "quests")) {
            // The count rises for every entry, objects or not, so the result is always the entry's
            // index plus one.
            at++;
            if (e.isJsonObject() && file.equals(text(e.getAsJsonObject(), "file"))) return at;
        }
        return 0;
    }

    /** A quest listed with its position: "3.   The Training of Goku". */
    public static String stepped(JsonObject saga, JsonObject quest) {
        int at = position(saga, quest);
        // With no position, the name stands alone with no number in front.
        return (at > 0 ? at + ".   " : "") + questName(quest);
    }

    public static String sagaName(JsonObject saga) {
        String name = shown(text(saga, "name"));
        // The saga's name goes through shown, and an empty result falls back to its tidied id.
        return name.isEmpty() ? pretty(text(saga, "id")) : name;
    }

    public static String questName(JsonObject quest) {
        String name = shown(text(quest, "title"));
        // An empty title shows as "-" so the row never appears blank.
        String shown = name.isEmpty() ? "-" : name;
        // A broken quest is marked so it never reads the same as a working one.
        return quest != null && quest.has("broken") && quest.get("broken").isJsonPrimitive()
                && quest.get("broken").getAsBoolean() ? shown + "  ("
                + Component.m_237115_("gui.cysator.saga_editor.broken_quest").getString() + ")" : shown;
    }

    /** The parts joined with dashes, dropping parts from the end until it fits the width (the first part is always kept). */
    public static Component fitted(Font font, List<String> parts, int maxWidth) {
        List<String> use = new ArrayList<>(parts);
        // Example: if the parts Goku, Level 10 and Namek are too wide together, Namek is dropped,
        // then Level 10; a single part is returned even if it still overflows.
        while (use.size() > 1 && UltraUi.width(font, Component.m_237113_(String.join("  -  ", use))) > maxWidth)
            use.remove(use.size() - 1);
        return Component.m_237113_(String.join("  -  ", use));
    }

    /** The width of a label plus the given gap after it. */
    public static int labelWidth(Font font, Component label, int pad) {
        return UltraUi.width(font, label) + pad;
    }
}
