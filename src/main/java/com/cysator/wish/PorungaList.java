/*
 * Runs once when the server has started: it reads the world's dragonminez/wishes/porunga.json and
 * filters its JSON array in place through clean. Only when something changed does it write the
 * array back and ask WishManager to reload. clean walks the array backwards and tests isToken
 * first, then one of three predicates chosen by its two flags. All of them read fields through
 * string, which yields null for absent or non-primitive values. Any read, parse or write failure
 * is logged and ends the handler without a reload.
 */
package com.cysator.wish;

import com.cysator.CysaTor;
import com.cysator.form.NoeaCompat;
import com.dragonminez.common.wish.WishManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cleans Porunga's wish list in the world when the server starts:
 *
 *   - Wishes handing out items that no longer exist ({@link #DEAD_ITEMS})
 *     are dropped.
 *   - If Dragon Block Noea is not installed, its wishes are dropped and our
 *     Cell Max wish is put in.
 *   - If Noea is installed, its wishes are kept; depending on
 *     {@link NoeaCompat}, either its Cell Max wish stays or ours replaces it.
 *
 * When the list changed, the file is rewritten (Gson re-serialization, so a
 * hand-edited porunga.json loses its formatting) and the wishes are reloaded.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class PorungaList {

    /** Item ID of our Cell Max wish. */
    static final String TOKEN_ITEM = "cysator:cell_max_wish";

    /** Lang key of our Cell Max wish's name. */
    static final String TOKEN_NAME = "wish.porunga.cellmax.name";

    /**
     * Pretty printing writes the array back indented, one field per line.
     */
    private static final Gson GSON =
            new GsonBuilder()
                    .setPrettyPrinting()
                    .create();

    /** Names of Dragon Block Noea's wishes. */
    private static final Set<String> NOEA_NAMES =
            Set.of(
                    "wish.porunga.massivetp.name",
                    "wish.porunga.godki.name",
                    "wish.porunga.gamma.name",
                    "wish.porunga.frieza_bio_data.name",
                    "wish.porunga.piccolo_bio_data.name",
                    "wish.porunga.waifu.name",
                    "wish.porunga.majin_android.name",
                    "wish.porunga.super_radar.name"
                    );

    /** Items that no longer exist; wishes handing them out are dropped. */
    private static final Set<String> DEAD_ITEMS =
            Set.of("cysator:gamma_completion_wish", "cysator:super_dragon_ball_radar");

    private PorungaList() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Path file =
                server.m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes/porunga.json");

        // A world without the file is left as it is: nothing is created, and a directory at that
        // path is skipped too.
        if (!Files.isRegularFile(file)) return;

        try {
            // Malformed JSON makes JsonParser throw a RuntimeException, caught below, so a broken
            // file is logged rather than overwritten.
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonArray()) {
                CysaTor.LOGGER.warn("[Wishes] {} is not a JSON array - left alone.", file);
                return;
            }
            JsonArray list = parsed.getAsJsonArray();
            // Counted before clean because clean mutates this same array in place.
            int before = list.size();

            boolean noeaListPresent = NoeaCompat.otherModPresent();
            boolean noeaCellMax = NoeaCompat.skip("bioevolution");
            // The flags are inverted for clean. For example, with Noea installed and skip
            // returning true, removeNoea and keepOwnCellMax are both false, so only dead entries
            // and our own token go. An unchanged list returns here, so the file is neither
            // rewritten nor reloaded.
            if (!clean(list, !noeaListPresent, !noeaCellMax)) return; // already clean

            Files.writeString(file, GSON.toJson(list), StandardCharsets.UTF_8);
            CysaTor.LOGGER.info(
                    "[Wishes] Porunga's list in this world: {} entries before, {} now - {}, dead entries gone. Reloading.",
                    before,
                    list.size(),
                    !noeaListPresent
                            ? "Dragon Block Noea's entries removed (Noea is not installed), our Cell Max wish in"
                            : (noeaCellMax
                                    ? "Dragon Block Noea's wishes kept, including its Cell Max"
                                    : "Dragon Block Noea's wishes kept, its Cell Max replaced by ours"));
            // The reload runs only after the write succeeded; a failing write jumps to the catch
            // and skips it.
            WishManager.loadWishes(server);
        } catch (IOException | RuntimeException e) {
            // Leave the file alone.
            CysaTor.LOGGER.error(
                    "[Wishes] Porunga's list could not be cleaned ({}) - left alone: {}",
                    file,
                    e.toString());
        }
    }

    /**
     * The pure transform, usable without a server. Returns true if the list
     * changed.
     *
     * <ul>
     *   <li>{@code removeNoea} = Noea is absent: remove Noea's wishes too.
     *   <li>{@code keepOwnCellMax} = our Cell Max wish is used: keep exactly
     *       one of it and drop other wishes with its name. When false, our
     *       wish is removed.
     * </ul>
     */
    public static boolean clean(JsonArray list, boolean removeNoea, boolean keepOwnCellMax) {
        boolean changed = false;
        boolean hasToken = false;

        // Walks from the end so that list.remove(i) only shifts elements already visited. Because
        // of this order, the surviving token is the last one in the file: with tokens at 0 and 2,
        // index 2 is kept and index 0 removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonElement e = list.get(i);
            // Non-object entries are never inspected or removed.
            if (!e.isJsonObject()) continue;
            JsonObject w = e.getAsJsonObject();

            if (isToken(w)) {
                if (hasToken || !keepOwnCellMax) {
                    list.remove(i); // a duplicate, or our wish is not wanted
                    changed = true;
                }
                // Set on every token, kept or removed, so the add below only runs when the array
                // held no token at all.
                hasToken = true;
                continue;
            }

            // Noea absent uses foreignOrDead. Noea present with our Cell Max uses duplicateOrDead,
            // which also removes any other wish named TOKEN_NAME. Otherwise only dead items go, so
            // another Cell Max wish survives.
            boolean drop =
                    removeNoea
                            ? foreignOrDead(w)
                            : keepOwnCellMax ? duplicateOrDead(w) : dead(w);
            if (drop) {
                list.remove(i);
                changed = true;
            }
        }

        // Add our Cell Max wish if it is wanted but missing.
        if (!hasToken && keepOwnCellMax) {
            // The new token is appended at the end with count 1; its description key is written
            // only here.
            JsonObject w = new JsonObject();
            w.addProperty("type", "item");
            w.addProperty("name", TOKEN_NAME);
            w.addProperty("description", "wish.porunga.cellmax.desc");
            w.addProperty("itemId", TOKEN_ITEM);
            w.addProperty("count", 1);
            list.add(w);
            changed = true;
        }
        return changed;
    }

    static boolean isToken(JsonObject w) {
        return TOKEN_ITEM.equals(string(w, "itemId"));
    }

    /** A wish handing out an item that no longer exists. */
    static boolean dead(JsonObject w) {
        String item = string(w, "itemId");
        return item != null && DEAD_ITEMS.contains(item);
    }

    /** Another wish using our Cell Max name, or one handing out a dead item. */
    static boolean duplicateOrDead(JsonObject w) {
        String item = string(w, "itemId");
        // Token wishes are handled before this is called, so a TOKEN_NAME match here is always
        // some other item's wish. && binds tighter than ||, so the null check guards only the
        // DEAD_ITEMS lookup.
        return TOKEN_NAME.equals(string(w, "name")) || item != null && DEAD_ITEMS.contains(item);
    }

    /**
     * True for Noea's wishes (by name, by noeabosses item or within its item
     * list), wishes handing out a dead item, and any other wish using our
     * Cell Max name.
     */
    static boolean foreignOrDead(JsonObject w) {
        String name = string(w, "name");
        // Names come first: the fixed Noea set, or any wish.noeabosses. key, drops the wish
        // without looking at its items.
        if (name != null && (NOEA_NAMES.contains(name) || name.startsWith("wish.noeabosses.")))
            return true;

        String item = string(w, "itemId");
        if (item != null && (item.startsWith("noeabosses:") || DEAD_ITEMS.contains(item)))
            return true;

        // A Cell Max wish other than our token.
        if (TOKEN_NAME.equals(name)) return true;

        // Bundle wishes carry an items array, and one noeabosses entry among them is enough to
        // drop the whole wish; non-object entries and a non-array items value are ignored.
        JsonElement items = w.get("items");
        if (items != null && items.isJsonArray()) {
            for (JsonElement it : items.getAsJsonArray()) {
                if (it.isJsonObject() && string(it.getAsJsonObject(), "itemId") != null
                        && string(it.getAsJsonObject(), "itemId").startsWith("noeabosses:"))
                    return true;
            }
        }
        // Wishes from other sources, with other items, fall through here and are kept.
        return false;
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // Absent keys, JSON null, objects and arrays give null. Numbers and booleans come back in
        // string form, so an itemId of 5 reads as "5" and matches nothing.
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }
}
