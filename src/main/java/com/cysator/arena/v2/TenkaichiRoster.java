/*
 * Loads the Tenkaichi roster JSON lazily and keeps it as immutable era, family and branch records.
 * It also builds three indexes over the same fighter ids: an ordered list, a set for membership
 * tests, and an id-to-family map. Every public accessor calls load first. Load is synchronized and
 * guarded by a flag, so the file is parsed at most once per process. If the file is missing or
 * malformed, all fields keep their empty defaults. A fighter id listed more than once keeps only
 * its first occurrence, so all indexes agree on one family per id.
 */
package com.cysator.arena.v2;

import com.cysator.CysaTor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Tenkaichi announcer's roster, read from a bundled JSON file: eras hold families,
 * families hold branches, and each branch is one fighter id with its label.
 */
public final class TenkaichiRoster {

    private static final String PATH = "/data/cysator/arena/tenkaichi_roster.json";

    /**
     * These empty defaults are what callers see until a read succeeds; load swaps in all four
     * structures only after the whole file has parsed.
     */
    private static List<Era> eras = List.of();
    private static List<String> orderedIds = List.of();
    private static Set<String> idLookup = Set.of();
    private static Map<String, String> familyOf = Map.of();
    /**
     * Never reset, so a failed read is not retried and later calls keep returning the empty
     * defaults.
     */
    private static boolean read;

    private TenkaichiRoster() {}

    /** Read once per process. A roster that cannot be read stays empty instead of crashing. */
    private static synchronized void load() {
        if (read) return;
        // The flag is set before the attempt, so a missing or broken file still counts as read.
        read = true;
        try (InputStream flow = CysaTor.class.getResourceAsStream(PATH)) {
            if (flow == null) {
                CysaTor.LOGGER.error("[Arena v2] {} is missing - the announcer offers nobody.", PATH);
                return;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(flow, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Era> outEras = new ArrayList<>();
            // A LinkedHashSet keeps file order and also detects duplicates, because add returns
            // false for an id it already holds.
            Set<String> outIds = new LinkedHashSet<>();
            Map<String, String> outFamily = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("eras")) {
                JsonObject era = e.getAsJsonObject();
                List<Family> families = new ArrayList<>();
                for (JsonElement f : era.getAsJsonArray("families")) {
                    JsonObject family = f.getAsJsonObject();
                    List<Branch> branches = new ArrayList<>();
                    for (JsonElement b : family.getAsJsonArray("branches")) {
                        JsonObject branch = b.getAsJsonObject();
                        String id = branch.get("id").getAsString();
                        // If an id shows up in two families, the second branch is skipped entirely
                        // and familyOf keeps the first family; the later family can end up with
                        // fewer branches, or none.
                        if (!outIds.add(id)) {
                            CysaTor.LOGGER.warn(
                                    "[Arena v2] {} lists {} twice; keeping the first.", PATH, id);
                            continue;
                        }
                        branches.add(new Branch(id, branch.get("label").getAsString()));
                        // Only branches that were kept reach this map, so its family always
                        // matches the family whose branch list holds the id.
                        outFamily.put(id, family.get("id").getAsString());
                    }
                    families.add(new Family(family.get("id").getAsString(),
                            family.get("name").getAsString(), List.copyOf(branches)));
                }
                outEras.add(new Era(era.get("name").getAsString(), List.copyOf(families)));
            }
            eras = List.copyOf(outEras);
            orderedIds = List.copyOf(outIds);
            // A hashed copy beside the ordered list, so contains does not scan the list.
            idLookup = Set.copyOf(outIds);
            familyOf = Map.copyOf(outFamily);
            CysaTor.LOGGER.info("[Arena v2] Tenkaichi roster: {} fighters in {} eras.",
                    orderedIds.size(), eras.size());
        } catch (Exception unreadable) {
            CysaTor.LOGGER.error("[Arena v2] {} is unreadable.", PATH, unreadable);
        }
    }

    public static List<Era> eras() { load(); return eras; }

    /** Fighter ids in file order: era-grouped, family-grouped, branch-ordered. */
    public static List<String> ids() { load(); return orderedIds; }

    public static boolean contains(String fighterId) {
        load();
        // The null check is needed because the immutable set from Set.copyOf throws
        // NullPointerException when asked whether it contains null.
        return fighterId != null && idLookup.contains(fighterId);
    }

    /** The family a fighter sits in, or null. */
    public static String familyOf(String fighterId) {
        load();
        // Returns null for an id that is not in the roster, including every id when the file could
        // not be read.
        return familyOf.get(fighterId);
    }

    /** One fighter id inside a family, with its label. */
    public record Branch(String id, String label) {}

    /** A family of fighters and its branches. */
    public record Family(String id, String name, List<Branch> branches) {}

    /** An era's name and the families listed under it. */
    public record Era(String name, List<Family> families) {}
}
