/*
 * Merges the NPC entries bundled at /cysator/npcs.json into the world's
 * dragonminez/npcs/placements.json once the server has started. deploy first calls read, which
 * turns the bundled entries into placement objects. It then calls resolveOwnStructures, which
 * turns dmz_structure entries into absolute coordinates. Finally it appends entries whose id is
 * new and replaces entries whose content changed, writing the file only when something moved.
 * nearEntity and forStructure re-read the same bundled file on every call and hand out the entries
 * that read keeps out of placements.json. An entry is merged only if its id carries the cysator_
 * prefix.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Places our NPCs into DragonMineZ's placements file on server start.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NpcInstaller {

    /**
     * Shared by every read and write here. Pretty printing keeps the rewritten placements.json
     * readable. With HTML escaping disabled, characters such as < or = inside strings are written
     * literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Leading slash makes the resource path absolute on the classpath, looked up through the
     * CysaTor class; read, raw and forStructure all open this same file.
     */
    private static final String SOURCE = "/cysator/npcs.json";
    /**
     * Both names are resolved beneath the world path in deploy, giving
     * dragonminez/npcs/placements.json; NpcLocator.fromPlacements reads the same location.
     */
    private static final String FOLDER = "dragonminez/npcs";
    private static final String FILE = "placements.json";
    /**
     * Our share of placements.json is marked by this prefix.
     */
    private static final String PREFIX = "cysator_";
    /**
     * Structure names DragonMineZ can resolve for the "structure" field. An entry naming any
     * other structure would stand at raw coordinates in the middle of nowhere.
     */
    private static final Set<String> DMZ_STRUCTURES = Set.of(
            "elder_guru", "gero_lab", "goku_house", "kamilookout",
            "roshi_house", "timechamber");

    /** Structure resolved by name via DragonMineZ's structure locator; coordinates are relative to its origin. */
    private static final String OWN_FIELD = "dmz_structure";

    /** Entries anchored near another entity; these never go into placements.json. */
    private static final String ANCHOR_FIELD = "near_entity";

    /**
     * Names accepted in the dmz_structure field. read skips any entry whose name is absent here,
     * so the lookup in resolveOwnStructures only ever sees names that are keys of this map.
     */
    private static final Map<String, ResourceKey<Structure>> LOCATABLE = Map.ofEntries(
            Map.entry("babidi", DMZStructures.BABIDI),
            Map.entry("cell_arena", DMZStructures.CELL_ARENA),
            Map.entry("elder_guru", DMZStructures.ELDER_GURU),
            Map.entry("frieza_ship", DMZStructures.FRIEZA_SHIP),
            Map.entry("gero_lab", DMZStructures.GERO_LAB),
            Map.entry("goku_house", DMZStructures.GOKU_HOUSE),
            Map.entry("kamilookout", DMZStructures.KAMILOOKOUT),
            Map.entry("oldkai_pillar", DMZStructures.OLDKAI_PILLAR),
            Map.entry("piccolo_house", DMZStructures.PICCOLO_HOUSE),
            Map.entry("roshi_house", DMZStructures.ROSHI_HOUSE),
            Map.entry("timechamber", DMZStructures.TIMECHAMBER),
            Map.entry("trunks_ship", DMZStructures.TRUNKS_SHIP),
            Map.entry("vegeta_pod", DMZStructures.VEGETA_POD),
            Map.entry("yamcha_house", DMZStructures.YAMCHA_HOUSE));

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private NpcInstaller() {
    }

    /**
     * Runs at the lowest priority, so higher-priority subscribers to ServerStartedEvent have
     * already run when the file is merged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void deploy(ServerStartedEvent incoming) {
        MinecraftServer server = incoming.getServer();
        // The target is FOLDER/FILE beneath the path the server returns for
        // LevelResource.f_78182_.
        Path world = server.m_129843_(LevelResource.f_78182_);
        Path file = world.resolve(FOLDER).resolve(FILE);
        try {
            // An empty list, whether from no usable entries or a missing or unreadable resource,
            // ends here before any directory or file is created.
            List<JsonObject> ourNpcs = read();
            if (ourNpcs.isEmpty()) {
                return;
            }
            // Creates dragonminez/npcs when needed; does nothing if it already exists.
            Files.createDirectories(file.getParent());
            JsonObject root;
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file, which the check below treats like a
                    // missing placements field.
                    root = GSON.fromJson(r, JsonObject.class);
                }
            } else {
                // A missing file is replaced by a skeleton with schema 1 and an empty placements
                // array, so the merge below fills it from scratch.
                root = new JsonObject();
                root.addProperty("schema", 1);
                root.add("placements", new JsonArray());
                CysaTor.LOGGER.warn("[NPC] {} was missing - created.", file);
            }
            // A null root or one without placements leaves the existing file untouched and merges
            // nothing.
            if (root == null || !root.has("placements")) {
                CysaTor.LOGGER.error("[NPC] {} has no 'placements' field - our NPCs stay out.", file);
                return;
            }
            // Entries added or replaced below go straight into this array, which belongs to root,
            // so writing root writes them.
            JsonArray present = root.getAsJsonArray("placements");
            // Collects the ids of every entry already present, including other mods' entries;
            // non-objects and objects without an id are ignored.
            Set<String> ids = new HashSet<>();
            for (var e : present) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                    ids.add(e.getAsJsonObject().get("id").getAsString());
                }
            }
            // Structure-relative entries get absolute coordinates before they are merged.
            resolveOwnStructures(server, ourNpcs);
            // fresh counts appended entries, renewed counts replaced ones. Both are compared after
            // structure resolution, so recomputed coordinates count as content.
            int fresh = 0;
            int renewed = 0;
            for (JsonObject npc : ourNpcs) {
                String id = npc.get("id").getAsString();
                // An existing id is replaced only when its content differs. For example, if the
                // bundled y changed from 64 to 70, replace returns true and renewed becomes 1. An
                // identical entry counts as neither.
                if (ids.contains(id)) {
                    if (replace(present, id, npc)) {
                        renewed++;
                    }
                    continue;
                }
                // New entries go to the end, so the existing entries keep their order.
                present.add(npc);
                fresh++;
            }
            // Nothing is written when nothing changed, so ordinary restarts leave the file exactly
            // as it was.
            if (fresh == 0 && renewed == 0) {
                CysaTor.LOGGER.info("[NPC] {} own NPCs, all already registered.", ourNpcs.size());
                return;
            }
            // The whole root is written back, including other mods' entries and any other
            // top-level fields read from the file.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            CysaTor.LOGGER.info(
                    "[NPC] {} new, {} brought up to the jar version (of {} own)."
                            + " They appear after a restart.",
                    fresh, renewed, ourNpcs.size());
        } catch (Exception e) {
            // Any failure, such as malformed JSON, a placements value that is not an array or a
            // missing required field, is logged here and server start continues.
            CysaTor.LOGGER.error("[NPC] {} could not be extended.", file, e);
        }
    }

    /** Turns dmz_structure entries into absolute coordinates; drops those whose structure is not found. */
    private static void resolveOwnStructures(MinecraftServer server, List<JsonObject> npcs) {
        // All dmz_structure searches happen in this one level, starting from the position
        // m_220360_ returns.
        ServerLevel overworld = server.m_129783_();
        // Iterates over a copy because entries are removed from npcs inside the loop.
        for (JsonObject npc : new ArrayList<>(npcs)) {
            if (!npc.has(OWN_FIELD)) {
                continue;
            }
            String name = npc.get(OWN_FIELD).getAsString();
            // The field is removed before the lookup, so it never reaches placements.json, whether
            // or not the structure is found.
            npc.remove(OWN_FIELD);
            var key = LOCATABLE.get(name);
            BlockPos origin = StructureLocator.locateStructure(overworld, key, overworld.m_220360_());
            if (origin == null) {
                // A placement at raw coordinates is worse than no placement - a visible gap
                // gets noticed, an NPC in the middle of nowhere does not.
                CysaTor.LOGGER.warn("[NPC] structure '{}' for {} was not found - the entry stays out so nobody ends up in the middle of nowhere.", name, npc.get("id").getAsString());
                // Removing the entry from the caller's list means deploy neither adds nor replaces
                // it. A copy already in placements.json stays as it is.
                npcs.remove(npc);
                continue;
            }
            // Bundled x, y and z are offsets from the structure origin. For example, x 3 with an
            // origin x of 120 becomes 123.0.
            npc.addProperty("x", npc.get("x").getAsDouble() + origin.m_123341_());
            npc.addProperty("y", npc.get("y").getAsDouble() + origin.m_123342_());
            npc.addProperty("z", npc.get("z").getAsDouble() + origin.m_123343_());
            // Forced to false because the coordinates are now absolute and must not be shifted
            // again by spawn.
            npc.addProperty("relative_to_spawn", false);
            CysaTor.LOGGER.info("[NPC] {} placed at {} ({} {} {}).",
                    npc.get("id").getAsString(), name,
                    npc.get("x").getAsDouble(), npc.get("y").getAsDouble(), npc.get("z").getAsDouble());
        }
    }

    /**
     * Our enabled NPC entries anchored near the given entity id, read fresh from the jar.
     */
    public static List<JsonObject> nearEntity(String anchorId) {
        // The jar is read afresh on every call, with no caching. Entries without an enabled field
        // count as enabled, and the cysator_ prefix is not checked here.
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject q : raw()) {
            // Only entries whose near_entity string equals anchorId exactly, case included, are
            // returned.
            if (q.has(ANCHOR_FIELD) && anchorId.equals(q.get(ANCHOR_FIELD).getAsString())
                    && (!q.has("enabled") || q.get("enabled").getAsBoolean())) {
                found.add(q);
            }
        }
        return found;
    }

    /** Our NPC entries from the jar, unfiltered. */
    private static List<JsonObject> raw() {
        // A missing resource yields an empty list without logging. If an element fails to parse,
        // the entries read before it are still returned after the error is logged.
        List<JsonObject> all = new ArrayList<>();
        try (InputStream in = CysaTor.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                return all;
            }
            JsonObject root = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : root.getAsJsonArray("npcs")) {
                all.add(e.getAsJsonObject());
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return all;
    }

    /**
     * Our enabled NPC entries that wait for the given sparking structure; these never go into
     * placements.json.
     */
    public static List<JsonObject> forStructure(String structureId) {
        // Same reading as raw, but a missing resource is logged, and only enabled entries whose
        // sparking_structure equals structureId are kept.
        List<JsonObject> found = new ArrayList<>();
        try (InputStream in = CysaTor.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                CysaTor.LOGGER.error("[NPC] {} is missing from the jar.", SOURCE);
                return found;
            }
            JsonObject root = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : root.getAsJsonArray("npcs")) {
                JsonObject q = e.getAsJsonObject();
                // Entries with no sparking_structure are skipped, as are those naming a different
                // one; the comparison is case-sensitive.
                if (!q.has("sparking_structure") || !structureId.equals(q.get("sparking_structure").getAsString())) {
                    continue;
                }
                // An absent enabled field counts as enabled.
                if (q.has("enabled") && !q.get("enabled").getAsBoolean()) {
                    continue;
                }
                found.add(q);
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return found;
    }

    /** @return true if the entry differed from our file's version and was replaced */
    private static boolean replace(JsonArray entries, String id, JsonObject fresh) {
        // Linear scan that acts on the first object with a matching id. It returns false when no
        // such object exists, though deploy only calls it for ids it has already seen.
        for (int i = 0; i < entries.size(); i++) {
            JsonElement e = entries.get(i);
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject previous = e.getAsJsonObject();
            if (previous.has("id") && id.equals(previous.get("id").getAsString())) {
                // JsonObject equality compares members structurally. Keeping an identical entry
                // means it is not counted as renewed, which spares the write.
                if (previous.equals(fresh)) {
                    return false;
                }
                entries.set(i, fresh);
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> read() {
        // Each bundled entry is copied field by field into a new object, so fields not named below
        // never reach placements.json.
        List<JsonObject> found = new ArrayList<>();
        try (InputStream in = CysaTor.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                CysaTor.LOGGER.error("[NPC] {} is missing from the jar.", SOURCE);
                return found;
            }
            JsonObject root = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : root.getAsJsonArray("npcs")) {
                JsonObject q = e.getAsJsonObject();
                // id is required; an entry without it throws, which ends the loop through the
                // catch below with the entries built so far.
                String id = q.get("id").getAsString();
                if (!id.startsWith(PREFIX)) {
                    // Entries without our prefix are not adopted under our name.
                    CysaTor.LOGGER.error("[NPC] {} does not start with '{}' - skipped.", id, PREFIX);
                    continue;
                }
                // Sparking and anchored entries have no fixed position and stay out of placements.json.
                if (q.has("sparking_structure") || q.has(ANCHOR_FIELD)) {
                    continue;
                }

                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                // Entries without an entity field get dragonminez:quest_npc.
                String variant = q.has("entity") ? q.get("entity").getAsString() : "dragonminez:quest_npc";
                p.addProperty("entity", variant);
                // npc_id, dimension, x, y and z are required; optional fields get defaults below.
                p.addProperty("npc_id", q.get("npc_id").getAsString());
                if (q.has("model")) {
                    p.addProperty("model", q.get("model").getAsString());
                }
                if (q.has("texture")) {
                    p.addProperty("texture", q.get("texture").getAsString());
                }
                p.addProperty("dimension", q.get("dimension").getAsString());
                // relative_to_spawn and surface default to false, and yaw defaults to 0.
                p.addProperty("relative_to_spawn",
                        q.has("relative_to_spawn") && q.get("relative_to_spawn").getAsBoolean());
                p.addProperty("x", q.get("x").getAsDouble());
                p.addProperty("y", q.get("y").getAsDouble());
                p.addProperty("z", q.get("z").getAsDouble());
                p.addProperty("yaw", q.has("yaw") ? q.get("yaw").getAsFloat() : 0f);
                p.addProperty("surface", q.has("surface") && q.get("surface").getAsBoolean());

                // A structure name outside DMZ_STRUCTURES drops the whole entry.
                if (q.has("structure")) {
                    String s = q.get("structure").getAsString();
                    if (!DMZ_STRUCTURES.contains(s)) {
                        // An unknown structure would be taken as raw coordinates without any
                        // error message, so the entry is skipped instead.
                        CysaTor.LOGGER.error("[NPC] {} names structure '{}', which DMZ cannot resolve (possible: {})."
                                        + " The entry is skipped, otherwise it would stand at raw coordinates in the middle of nowhere.",
                                id, s, DMZ_STRUCTURES);
                        continue;
                    }
                    p.addProperty("structure", s);
                }
                // dmz_structure is copied so resolveOwnStructures can find it; it removes the
                // field again once it has used it.
                if (q.has("dmz_structure")) {
                    String s = q.get("dmz_structure").getAsString();
                    if (!LOCATABLE.containsKey(s)) {
                        CysaTor.LOGGER.error("[NPC] {} names {} '{}', which is not a known DragonMineZ structure (possible: {})."
                                + " The entry is skipped.", id, OWN_FIELD, s, LOCATABLE.keySet());
                        continue;
                    }
                    p.addProperty(OWN_FIELD, s);
                }
                // enabled and override default to true when absent.
                p.addProperty("enabled", !q.has("enabled") || q.get("enabled").getAsBoolean());
                p.addProperty("override", !q.has("override") || q.get("override").getAsBoolean());
                // Only entries that passed every check above reach the result.
                found.add(p);
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return found;
    }
}
