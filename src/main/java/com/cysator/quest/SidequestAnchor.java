/*
 * Rewrites SAGA_QUEST prerequisites in sidequest JSON files so they follow quests whose numbers
 * moved. buildMapping scans each saga folder under the quests directory and pairs the number at
 * the start of each file name with the id inside that file. fix walks every sidequest file and
 * records the first questId seen per saga, sidequest path and condition of that saga in
 * sidequest_anker.json under ownEntry. It then sets each prerequisite to the current id that
 * belongs to the recorded original. Changed sidequest files and the state file are written back,
 * and any failure ends in a logged 0.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps sidequest anchors pointing at the right quest when quest numbers shift.
 *
 * <p>A sidequest's {@code SAGA_QUEST} prerequisite names a {@code questId}. The
 * first number seen for each anchor is recorded as its original in
 * {@code sidequest_anker.json}; the anchor is then set to the number that
 * original currently has in the quest files.</p>
 */
final class SidequestAnchor {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Quest file names start with their original number: {@code 13_<name>.json}.
     */
    private static final Pattern DMZ_FILE = Pattern.compile("^(\\d+)_");

    private SidequestAnchor() {
    }

    /**
     * Carries every {@code SAGA_QUEST} prerequisite of the sidequests to the
     * current quest numbers.
     *
     * @return number of corrected anchors; 0 if nothing moved or on errors.
     */
    static int fix(Path quests, Path sidequests, Path ownEntry) {
        // If either directory is missing, nothing is read or written.
        if (!Files.isDirectory(quests) || !Files.isDirectory(sidequests)) {
            return 0;
        }
        try {
            Map<String, Map<Integer, Integer>> assignment = buildMapping(quests);

            Path stateFile = ownEntry.resolve("sidequest_anker.json");
            JsonObject noted = readStateFile(stateFile);
            boolean stateFileNew = false;
            int shifted = 0;

            try (Stream<Path> s = Files.walk(sidequests)) {
                // Files are sorted so that every run visits them in the same order.
                for (Path f : s.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                    // Backslashes become forward slashes, so the same file gets the same record
                    // key on every platform.
                    String key = sidequests.relativize(f).toString().replace('\\', '/');
                    JsonObject d;
                    try {
                        d = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                    } catch (Exception e) {
                        CysaTor.LOGGER.warn("[Quest] Sidequest {} is unreadable - anchor not checked.", key);
                        continue;
                    }
                    JsonObject ahead = d.getAsJsonObject("prerequisites");
                    if (ahead == null) {
                        continue;
                    }
                    JsonArray entries = ahead.getAsJsonArray("conditions");
                    if (entries == null) {
                        continue;
                    }
                    boolean changed = false;
                    Map<String, Integer> sagaSeen = new HashMap<>();
                    for (JsonElement e : entries) {
                        if (!e.isJsonObject()) {
                            continue;
                        }
                        JsonObject c = e.getAsJsonObject();
                        if (!"SAGA_QUEST".equals(chars(c, "type"))) {
                            continue;
                        }
                        String saga = chars(c, "sagaId");
                        if (saga == null || !c.has("questId")) {
                            continue;
                        }
                        // A questId that is not a number leaves this condition untouched.
                        int stands;
                        try {
                            stands = c.get("questId").getAsInt();
                        } catch (RuntimeException ex) {
                            continue;
                        }

                        // The record key is saga plus file path; the n-th further SAGA_QUEST
                        // condition for the same saga in one file adds "#n", so each keeps its own
                        // original (and the first keeps the key already saved).
                        int nth = sagaSeen.merge(saga, 1, Integer::sum) - 1;
                        String noteOne = saga + ":" + key + (nth > 0 ? "#" + nth : "");
                        if (!noted.has(noteOne)) {
                            // The first number seen is recorded as the anchor's original.
                            noted.addProperty(noteOne, stands);
                            stateFileNew = true;
                        }
                        int origin = noted.get(noteOne).getAsInt();

                        Map<Integer, Integer> pairList = assignment.getOrDefault(saga, Map.of());
                        // expected is the current id of the quest whose file name carries the
                        // recorded original number.
                        Integer expected = pairList.get(origin);
                        if (expected == null) {
                            // The recorded number is no original number; if it is a current
                            // number, its original is recorded instead.
                            Integer trueOrigin = null;
                            // Example: recorded 15 with pairs {14=15}. There is no key 15, but 15
                            // is the current id of original 14, so 14 is recorded and expected
                            // becomes 15. When several originals share a value, the first in map
                            // order wins.
                            for (Map.Entry<Integer, Integer> pair : pairList.entrySet()) {
                                if (pair.getValue().equals(origin)) {
                                    trueOrigin = pair.getKey();
                                    break;
                                }
                            }
                            if (trueOrigin == null) {
                                // The number is neither an original nor a current id, so the
                                // condition is left untouched.
                                continue;
                            }
                            noted.addProperty(noteOne, trueOrigin);
                            stateFileNew = true;
                            expected = pairList.get(trueOrigin);
                        }
                        // Example: original 14, pairs {14=16}, and the file holds 15, so questId
                        // is set to 16.
                        if (expected == null || expected == stands) {
                            continue; // already at the current number.
                        }

                        c.addProperty("questId", expected);
                        changed = true;
                        shifted++;
                    }
                    if (changed) {
                        // The whole document is serialized again with pretty printing, so the
                        // file's formatting can change along with the number.
                        Files.writeString(f, GSON.toJson(d), StandardCharsets.UTF_8);
                    }
                }
            }

            // The state file is written when a record was added or corrected, or when any anchor
            // moved.
            if (stateFileNew || shifted > 0) {
                Files.createDirectories(stateFile.getParent());
                Files.writeString(stateFile, GSON.toJson(noted), StandardCharsets.UTF_8);
            }
            if (shifted > 0) {
                CysaTor.LOGGER.info("[Quest] {} sidequest anchors corrected - they pointed at quests that have since moved elsewhere.", shifted);
            }
            return shifted;
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Quest] Sidequest anchors not corrected: {}", e.toString());
            return 0;
        }
    }

    /**
     * Reads per saga folder the original number from each file name
     * {@code N_<name>.json} and the current id from the file's content.
     */
    private static Map<String, Map<Integer, Integer>> buildMapping(Path quests) throws Exception {
        Map<String, Map<Integer, Integer>> leaving = new LinkedHashMap<>();
        try (Stream<Path> folder = Files.list(quests)) {
            for (Path dir : folder.filter(Files::isDirectory).toList()) {
                // The saga id is derived from the folder name.
                String saga = dir.getFileName().toString().replace("saga_", "") + "_saga";
                Map<Integer, Integer> pairList = new LinkedHashMap<>();
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path f : s.filter(p -> p.toString().endsWith(".json")).toList()) {
                        Matcher m = DMZ_FILE.matcher(f.getFileName().toString());
                        // Files whose names do not start with digits and an underscore are left
                        // out of the mapping.
                        if (!m.find()) {
                            continue;
                        }
                        try {
                            JsonObject d = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                            // Example: 13_x.json containing id 15 adds 13 -> 15. A second file
                            // with the same leading number overwrites the earlier pair.
                            pairList.put(Integer.parseInt(m.group(1)), d.get("id").getAsInt());
                        } catch (Exception ignored) {
                            // Damaged file - skipped.
                            CysaTor.LOGGER.warn("[SidequestAnchor] recovering from {}", ignored.toString());
                        }
                    }
                }
                // A saga with no usable files gets no entry, so its anchors meet an empty map in
                // fix and are skipped.
                if (!pairList.isEmpty()) {
                    leaving.put(saga, pairList);
                }
            }
        }
        return leaving;
    }

    private static JsonObject readStateFile(Path p) {
        if (!Files.isRegularFile(p)) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        } catch (Exception e) {
            // Starting from an empty object means each anchor's present number is recorded again
            // as its original.
            CysaTor.LOGGER.warn("[Quest] sidequest_anker.json is unreadable - anchors are derived anew, numbers may move.");
            return new JsonObject();
        }
    }

    private static String chars(JsonObject o, String key) {
        // Returns null for an absent key or a JSON null, so callers can skip those conditions.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
