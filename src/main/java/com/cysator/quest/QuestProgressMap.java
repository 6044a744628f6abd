/*
 * Keeps a per-world JSON log with two parts: the last recorded quest numbering per saga (the stand
 * object, original number to current number) and an ascending list of generations. Each generation
 * maps previous numbers to new numbers for the quests that moved in that step. record compares an
 * incoming numbering with the stored one, appends a generation when anything moved, and rewrites
 * the whole file. read and readStand parse the file back and return empty results when it is
 * missing or unreadable. QuestProgressMigrator reads the generation list at login.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The per-server migration chain of quest numbers, stored in
 * {@code world/cysator/questmap.json}.
 *
 * <ol>
 *   <li>{@link #record} compares the current numbering against the last
 *       recorded one and appends the shifts as generation N+1.</li>
 *   <li>On login, {@link QuestProgressMigrator} rewrites the player progress
 *       through every generation not yet applied.</li>
 * </ol>
 *
 * <p>On the very first recording the existing shifts only become the baseline;
 * no generation is written for them.</p>
 */
final class QuestProgressMap {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "questmap.json";

    private QuestProgressMap() {
    }

    static Path path(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("cysator").resolve(FILE);
    }

    /** All recorded generations in ascending order. */
    static List<Generation> read(MinecraftServer server) {
        List<Generation> aus = new ArrayList<>();
        readInto(server, aus);
        return aus;
    }

    /** Adds the recorded generations to aus; false if the log could not be read in full. */
    private static boolean readInto(MinecraftServer server, List<Generation> aus) {
        Path p = path(server);
        // A missing file means no generations, and the migrator then leaves every player
        // untouched.
        if (!Files.isRegularFile(p)) {
            return true;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("generationen");
            if (arr == null) {
                return true;
            }
            for (JsonElement el : arr) {
                JsonObject g = el.getAsJsonObject();
                Map<String, Map<Integer, Integer>> zuordnung = new LinkedHashMap<>();
                JsonObject z = g.getAsJsonObject("zuordnung");
                if (z != null) {
                    for (String saga : z.keySet()) {
                        Map<Integer, Integer> paare = new LinkedHashMap<>();
                        JsonObject inhalt = z.getAsJsonObject(saga);
                        for (String alt : inhalt.keySet()) {
                            // JSON object keys are strings, so the previous numbers are parsed
                            // back to ints; a non-numeric key throws into the catch below.
                            paare.put(Integer.parseInt(alt), inhalt.get(alt).getAsInt());
                        }
                        zuordnung.put(saga, paare);
                    }
                }
                aus.add(new Generation(g.get("nr").getAsInt(), zuordnung));
            }
            // Sort by generation number.
            aus.sort(java.util.Comparator.comparingInt(Generation::nr));
        } catch (Exception e) {
            // On a parse error, the generations added before the failure are returned as they are,
            // without the sort.
            CysaTor.LOGGER.error("[Quest] Migration log is unreadable: {}", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Compares the given numbering against the last recorded one and appends
     * the shifts as a new generation.
     *
     * @return the number of the new generation, or 0 if none was added
     */
    static int record(MinecraftServer server, Map<String, Map<Integer, Integer>> stand) {
        // Checked before anything is written, because this flag alone decides whether this is the
        // first recording.
        boolean ersterStart = !Files.isRegularFile(path(server));
        Map<String, Map<Integer, Integer>> zuletzt = readStand(server);

        // Per saga: previous number -> current number, for every number that moved.
        Map<String, Map<Integer, Integer>> zuordnung = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Integer, Integer>> saga : stand.entrySet()) {
            // davor holds the current numbers stored last time, keyed by original number; a saga
            // never recorded gives an empty map.
            Map<Integer, Integer> davor = zuletzt.getOrDefault(saga.getKey(), Map.of());
            Map<Integer, Integer> umzug = new LinkedHashMap<>();
            for (Map.Entry<Integer, Integer> e : saga.getValue().entrySet()) {
                int original = e.getKey();
                int jetzt = e.getValue();
                // An original number that was not recorded before is assumed to have sat at
                // itself. Example: original 13 was last at 14 and is now at 15, so dann is 14 and
                // the move 14 -> 15 is recorded; players holding sagaId:14 are later moved to
                // sagaId:15.
                int dann = davor.getOrDefault(original, original);
                if (dann != jetzt) {
                    umzug.put(dann, jetzt);
                }
            }
            if (!umzug.isEmpty()) {
                zuordnung.put(saga.getKey(), umzug);
            }
        }

        // First recording: existing shifts only become the baseline, nobody is migrated for them.
        if (ersterStart && !zuordnung.isEmpty()) {
            int verschoben = zuordnung.values().stream().mapToInt(Map::size).sum();
            CysaTor.LOGGER.warn("[Quest] Numbering recorded for the first time: {} numbers in {} saga(s) already sat elsewhere than in the source. Nobody is migrated for this - it cannot be told whether existing progress is in the old or the new numbering. From here on every shift is carried over.",
                verschoben, zuordnung.size());
            // The moves are dropped, but execution continues so the current numbering is still
            // written as the baseline.
            zuordnung = new LinkedHashMap<>();
        }

        // The method skips writing only when nothing moved and the numbering equals the stored
        // one. A new quest at its own original number moves nothing but changes the numbering, so
        // the file is still rewritten.
        if (zuordnung.isEmpty() && sameState(zuletzt, stand)) {
            return 0;
        }

        List<Generation> bisher = new ArrayList<>();
        if (!readInto(server, bisher)) {
            // An unreadable log is kept as it is instead of being overwritten with what could be read.
            return 0;
        }
        // Numbering starts at 1 and otherwise continues one above the last generation read, which
        // is the highest after the sort.
        int nr = bisher.isEmpty() ? 1 : bisher.get(bisher.size() - 1).nr() + 1;

        try {
            // The file is rebuilt in full from the generations that read returned, plus the new
            // generation if there is one.
            JsonArray arr = new JsonArray();
            for (Generation g : bisher) {
                arr.add(asJson(g));
            }
            if (!zuordnung.isEmpty()) {
                arr.add(asJson(new Generation(nr, zuordnung)));
            }
            JsonObject root = new JsonObject();
            root.add("generationen", arr);
            // The complete current numbering is stored, and the next call to record compares
            // against it.
            root.add("stand", asStand(stand));

            Path p = path(server);
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(root), StandardCharsets.UTF_8);
            if (zuordnung.isEmpty()) {
                CysaTor.LOGGER.info("[Quest] Quest numbering recorded, nothing moved.");
                // Returns 0 even though the file was written, for example on the first recording
                // or when only the numbering changed.
                return 0;
            }
            int verschoben = zuordnung.values().stream().mapToInt(Map::size).sum();
            CysaTor.LOGGER.info("[Quest] Generation {} recorded: {} numbers move in {} saga(s). Progress is carried over on the next login.",
                nr, verschoben, zuordnung.size());
            return nr;
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Quest] Migration log is not writable: {}", e.toString());
            return 0;
        }
    }

    private static boolean sameState(Map<String, Map<Integer, Integer>> a, Map<String, Map<Integer, Integer>> b) {
        // Map equality compares entries and ignores iteration order, so key order in the file does
        // not matter.
        return a.equals(b);
    }

    /** Last recorded numbering; empty if nothing is recorded yet. */
    static Map<String, Map<Integer, Integer>> readStand(MinecraftServer server) {
        Map<String, Map<Integer, Integer>> aus = new LinkedHashMap<>();
        Path p = path(server);
        if (!Files.isRegularFile(p)) {
            return aus;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            JsonObject stand = root.getAsJsonObject("stand");
            if (stand == null) {
                return aus;
            }
            for (String saga : stand.keySet()) {
                Map<Integer, Integer> paare = new LinkedHashMap<>();
                JsonObject inhalt = stand.getAsJsonObject(saga);
                for (String alt : inhalt.keySet()) {
                    // Same parsing as in read: string keys become ints, and a non-numeric key
                    // lands in the catch.
                    paare.put(Integer.parseInt(alt), inhalt.get(alt).getAsInt());
                }
                aus.put(saga, paare);
            }
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Quest] Migration log is unreadable: {}", e.toString());
        }
        return aus;
    }

    private static JsonObject asStand(Map<String, Map<Integer, Integer>> stand) {
        JsonObject aus = new JsonObject();
        stand.forEach((saga, paare) -> {
            JsonObject inhalt = new JsonObject();
            // Numbers are written as string keys because JSON object keys must be strings; the
            // readers parse them back.
            paare.forEach((original, jetzt) -> inhalt.addProperty(String.valueOf(original), jetzt));
            aus.add(saga, inhalt);
        });
        return aus;
    }

    private static JsonObject asJson(Generation g) {
        JsonObject o = new JsonObject();
        o.addProperty("nr", g.nr());
        JsonObject z = new JsonObject();
        g.assignment().forEach((saga, paare) -> {
            JsonObject inhalt = new JsonObject();
            paare.forEach((original, neu) -> inhalt.addProperty(String.valueOf(original), neu));
            z.add(saga, inhalt);
        });
        o.add("zuordnung", z);
        return o;
    }

    /**
     * One generation: {@code saga -> (previous number -> new number)}.
     */
    record Generation(int nr, Map<String, Map<Integer, Integer>> assignment) {
    }
}
