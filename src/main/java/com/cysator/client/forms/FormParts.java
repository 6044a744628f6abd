/*
 * Works out, per client player, which extra model pieces to draw and in which colours. A JSON
 * table in the mod's resources is parsed lazily on first use into forms keyed race/group/form,
 * motions keyed by piece name, and mount sides. The result is held in a static field that the
 * Reload listener clears, so the next call reads the table again. of() merges the active form from
 * dMZ's stats capability with any angel-look parts, and takes skin, second and hair colours from
 * the form data where it sets them, or from the character otherwise. A read that fails is logged
 * and keeps whatever was parsed before the failure, so later lookups return empty results rather
 * than throwing.
 */
package com.cysator.client.forms;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.angel.AngelLookClient;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Form parts: which extra pieces a player's active form (and angel look)
 * wears, their colours, and the motions and mounts of each piece, read from a
 * JSON table in the resources and cached until the next resource reload.
 */
@OnlyIn(Dist.CLIENT)
public final class FormParts {

    private FormParts() {}

    /**
     * MODEL and TEXTURE are what FormPartsLayer bakes and binds for every piece.
     */
    public static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("cysator", "geo/entity/form_parts.geo.json");
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/entity/form_parts.png");

    /** Parts, painting and motions of every form. */
    private static final ResourceLocation TABLE =
            ResourceLocation.fromNamespaceAndPath("cysator", "form_parts/forms.json");

    /** A form's parts, its colours and the depths of its front and back mounts. */
    public record Design(Set<String> parts, int own, int trim, int horn, int light, float front, float back) {}

    /** One motion a part can have: spin, bob, sway, flap or flicker, an axis and up to five numbers. */
    public record Motion(String kind, char axis, float a, float b, float c, float d, float e) {}

    // A hex colour from the form's entry; a missing or unreadable one falls back.
    private static int colour(JsonObject form, String key, int fallback) {
        // Strips any '#' and parses in base 16, so "#4A5068" and "4A5068" read the same. A
        // non-string, empty or non-hex value throws and gives the fallback. So does an eight-digit
        // value such as "FFFFFFFF", which is above the int range.
        try {
            return form.has(key) ? Integer.parseInt(form.get(key).getAsString().replace("#", ""), 16) : fallback;
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }

    /**
     * Returns 0 for an index past the end or for an entry that is not a JSON number; the string
     * "3" counts as not a number.
     */
    private static float number(JsonArray list, int at) {
        return at < list.size() && list.get(at).isJsonPrimitive()
                && list.get(at).getAsJsonPrimitive().isNumber() ? list.get(at).getAsFloat() : 0f;
    }

    // [kind, axis?, numbers...]: an axis letter may precede the numbers, otherwise y.
    private static Motion motion(JsonArray spec) {
        // Throws on an empty array or a non-string first entry. The loader's catch then ends the
        // whole table read, and later motions and mounts are lost.
        String kind = spec.get(0).getAsString();
        boolean axial = spec.size() > 1 && spec.get(1).isJsonPrimitive()
                && spec.get(1).getAsJsonPrimitive().isString();
        int from = axial ? 2 : 1;
        // Only the first character of the axis string is kept. ["sway","z",10,4,0.1] gives axis z
        // with a 10, b 4 and c 0.1, d and e 0; ["spin",3] gives axis y and a 3.
        return new Motion(kind, axial ? spec.get(1).getAsString().charAt(0) : 'y',
                number(spec, from), number(spec, from + 1), number(spec, from + 2),
                number(spec, from + 3), number(spec, from + 4));
    }

    private record Table(Map<String, Design> forms, Map<String, List<Motion>> motions, Map<String, Integer> mounts) {}

    /**
     * Null means the next table() call reads the resource again.
     */
    private static Table table;

    /**
     * Fills local maps and publishes them together in one Table at the end. The Table is stored
     * even after a failure, so a broken file is read once per reload, not on every call.
     */
    private static Table table() {
        Table cached = table;
        if (cached != null) return cached;
        Map<String, Design> forms = new HashMap<>();
        Map<String, List<Motion>> motions = new HashMap<>();
        Map<String, Integer> mounts = new HashMap<>();
        try (BufferedReader read = Minecraft.m_91087_().m_91098_().m_215597_(TABLE)) {
            JsonObject root = JsonParser.parseReader(read).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("forms").entrySet()) {
                JsonObject form = entry.getValue().getAsJsonObject();
                Set<String> parts = new HashSet<>();
                // parts is required. An entry without it throws, so that form and every entry
                // after it are missing.
                form.getAsJsonArray("parts").forEach(p -> parts.add(p.getAsString()));
                // depth is optional; without it the front and back depths are both 0.
                JsonArray depth = form.has("depth") ? form.getAsJsonArray("depth") : new JsonArray();
                forms.put(entry.getKey(), new Design(parts,
                        colour(form, "a", 0x4A5068), colour(form, "b", 0xE9C46A), colour(form, "c", 0xEFE6CF),
                        colour(form, "g", 0xFFFFFF), number(depth, 0), number(depth, 1)));
            }
            if (root.has("motions")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("motions").entrySet()) {
                    List<Motion> list = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(s -> list.add(motion(s.getAsJsonArray())));
                    motions.put(entry.getKey(), list);
                }
            }
            // Which side a piece is mounted on: "front" is -1, anything else 1.
            if (root.has("mounts")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("mounts").entrySet()) {
                    // Any string other than "front", such as "back", maps to 1. A non-string value
                    // throws and stops the read.
                    mounts.put(entry.getKey(), "front".equals(entry.getValue().getAsString()) ? -1 : 1);
                }
            }
        } catch (IOException | RuntimeException broken) {
            CysaTor.LOGGER.warn("[Forms] The table of form pieces could not be read: {}", broken.toString());
        }
        return table = new Table(forms, motions, mounts);
    }

    /** The motions of a piece, or none. */
    public static List<Motion> motions(String bone) {
        // The key is the full piece name after "part.", including any @ or # marks, which is how
        // the layer asks for it.
        List<Motion> earned = table().motions().get(bone);
        return earned == null ? List.of() : earned;
    }

    /** The mount side of a piece: -1 front, 1 back, 0 none. */
    public static int mount(String bone) {
        Integer side = table().mounts().get(bone);
        return side == null ? 0 : side;
    }

    /**
     * Clamps each float channel to 0..1 and packs them as 0xRRGGBB: {1, 0.5, 0} gives 255, 128, 0,
     * which is 0xFF8000. Null or fewer than three channels gives the fallback.
     */
    private static int rgb(float[] channels, int fallback) {
        if (channels == null || channels.length < 3) return fallback;
        return (Math.round(Math.max(0f, Math.min(1f, channels[0])) * 255f) << 16)
                | (Math.round(Math.max(0f, Math.min(1f, channels[1])) * 255f) << 8)
                | Math.round(Math.max(0f, Math.min(1f, channels[2])) * 255f);
    }

    /**
     * A form colour counts as set only when its hex string is non-null and non-empty.
     */
    private static boolean set(String hex) {
        return hex != null && !hex.isEmpty();
    }

    /** What the pieces read for one player: the design, and the skin, second and hair colours. */
    public record Look(Design design, int skin, int second, int hair) {}

    /** The player's look, or null when form parts are off or the player wears none. */
    public static Look of(AbstractClientPlayer player) {
        if (!UltraClientConfig.formParts()) return null;
        // A player without the stats capability gets no look.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (data == null) return null;
        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        if (ch == null) return null;
        // The angel look's parts join the form's, or make a design of their own.
        String[] angel = AngelLookClient.parts(player.m_20148_());
        Design design = null;
        if (ch.hasActiveForm()) {
            // The key joins race name, form group and form with '/', matching the keys under
            // "forms" in the table.
            design = table().forms().get(
                    ch.getRaceName() + "/" + ch.getActiveFormGroup() + "/" + ch.getActiveForm());
        }
        // With neither a form design nor angel parts there is nothing to draw.
        if (design == null && angel.length == 0) return null;
        if (angel.length > 0) {
            java.util.Set<String> all = new java.util.HashSet<>();
            if (design != null) all.addAll(design.parts());
            for (String part : angel) all.add(part);
            // A new Design holds the merged set, so the cached table entry is never changed for
            // other players. With no form, the angel's cloth and light colours are used, and the
            // trim and horn defaults match the table's.
            design = design == null
                    ? new Design(all, AngelLookClient.cloth(player.m_20148_()),
                            0xE9C46A, 0xEFE6CF, AngelLookClient.light(player.m_20148_()), 0f, 0f)
                    : new Design(all, design.own(), design.trim(), design.horn(), design.light(),
                            design.front(), design.back());
        }
        FormConfig.FormData form = ch.getActiveFormData();
        // Each colour comes from the active form when it names one, otherwise from the character.
        // second falls back to skin, and hair falls back to a dark grey.
        int skin = rgb(form != null && set(form.getBodyColor1())
                ? form.getRgbBodyColor1() : ch.getRgbBodyColor(), 0xFFFFFF);
        int second = rgb(form != null && set(form.getBodyColor2())
                ? form.getRgbBodyColor2() : ch.getRgbBodyColor2(), skin);
        int hair = rgb(form != null && set(form.getHairColor())
                ? form.getRgbHairColor() : ch.getRgbHairColor(), 0x202024);
        return new Look(design, skin, second, hair);
    }

    /** Drops the cached table on every resource reload. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void registerFormPartsReload(RegisterClientReloadListenersEvent e) {
            // Only clearing the cache is needed; the next lookup parses the reloaded table.
            e.registerReloadListener((ResourceManagerReloadListener) manager -> table = null);
        }
    }
}
