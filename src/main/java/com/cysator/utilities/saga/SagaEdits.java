/*
 * Keeps the editor's record of which pack folders it has locked or created, which files it added
 * or marked as keeping their places, and the highest quest id seen per folder. open loads this
 * record once, and save writes all of it back. Every query and mark method works only on the
 * in-memory sets, so nothing reaches disk until save runs; lock is the one method that saves by
 * itself, after taking its snapshot. Insertion-ordered sets and maps keep the saved JSON in the
 * order entries were first recorded. Folder names are the keys throughout, and each folder's
 * snapshot lives under own at the path snapshot builds.
 */
package com.cysator.utilities.saga;

import com.cysator.CysaTor;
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
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The editor's own record of its work, kept in {@value #FILE} next to the pack it edits.
 */
public final class SagaEdits {

    /**
     * The record's file name, resolved against own by open and save; save also writes a sibling
     * with a .tmp suffix.
     */
    public static final String FILE = "saga_editor.json";

    /**
     * Pretty printing keeps the saved record readable by hand; with HTML escaping off, characters
     * such as < or = in folder and file names are written as themselves rather than as unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The directory that holds both the record file and the snapshot tree; fixed for the object's
     * life.
     */
    private final Path own;
    /**
     * Folders locked for editing; markMade always adds here as well, so a folder made through this
     * object stays locked until release.
     */
    private final Set<String> locked = new LinkedHashSet<>();
    private final Set<String> made = new LinkedHashSet<>();
    /** Files the editor added, per folder. */
    private final Map<String, Set<String>> added = new LinkedHashMap<>();
    /** Files recorded as keeping their places, per folder. */
    private final Map<String, Set<String>> keepPlaces = new LinkedHashMap<>();
    /** The highest quest id recorded for each folder. */
    private final Map<String, Integer> highest = new LinkedHashMap<>();

    /**
     * Private, so open is the only way to get an instance and every instance starts from whatever
     * the file holds.
     */
    private SagaEdits(Path own) {
        this.own = own;
    }

    public static SagaEdits open(Path own) {
        SagaEdits edits = new SagaEdits(own);
        // A missing file is not an error: the object comes back empty, and the first save creates
        // the file.
        Path file = own.resolve(FILE);
        if (Files.isRegularFile(file)) {
            try {
                // The root must be a JSON object; any other shape throws from getAsJsonObject and
                // lands in the catch below with nothing read.
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                strings(root, "locked", edits.locked);
                strings(root, "made", edits.made);
                map(root, "added", edits.added);
                map(root, "keepPlaces", edits.keepPlaces);
                // Values that are not whole numbers, or are zero or below, are dropped, so every
                // loaded mark is at least 1 and above the default of 0 that highest returns.
                if (root.has("highest") && root.get("highest").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("highest").entrySet()) {
                        Integer value = SagaStore.whole(e.getValue());
                        if (value != null && value > 0) edits.highest.put(e.getKey(), value);
                    }
                }
            } catch (IOException | RuntimeException failure) {
                // An unreadable file is logged; whatever was read before the failure is kept.
                CysaTor.LOGGER.warn("[SagaEditor] {} is unreadable: {}", file, failure.toString());
            }
        }
        return edits;
    }

    /**
     * Each primitive in the named array is taken as a string, numbers included; a missing key, a
     * non-array value or non-primitive entries are skipped, so a partly malformed file still
     * loads.
     */
    private static void strings(JsonObject root, String key, Set<String> into) {
        if (!root.has(key) || !root.get(key).isJsonArray()) return;
        for (JsonElement e : root.getAsJsonArray(key)) if (e.isJsonPrimitive()) into.add(e.getAsString());
    }

    /**
     * A folder whose value is not an array is still recorded with an empty set; table leaves empty
     * sets out, so such a folder disappears on the next save.
     */
    private static void map(JsonObject root, String key, Map<String, Set<String>> into) {
        if (!root.has(key) || !root.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(key).entrySet()) {
            Set<String> files = new LinkedHashSet<>();
            if (e.getValue().isJsonArray()) for (JsonElement f : e.getValue().getAsJsonArray()) if (f.isJsonPrimitive()) files.add(f.getAsString());
            into.put(e.getKey(), files);
        }
    }

    // ----------------------------------------------------------------- records

    public boolean locked(String folder) {
        return locked.contains(folder);
    }

    /** Whether this file is recorded as keeping its places. */
    public boolean keepsPlaces(String folder, String fileName) {
        Set<String> files = keepPlaces.get(folder);
        return files != null && files.contains(fileName);
    }

    public boolean made(String folder) {
        return made.contains(folder);
    }

    /** Whether this editor recorded adding this file to the folder. */
    public boolean added(String folder, String fileName) {
        Set<String> files = added.get(folder);
        return files != null && files.contains(fileName);
    }

    /** The files recorded as added to this folder. */
    public Set<String> addedIn(String folder) {
        // An unknown folder gives an immutable empty set; a known one gives the set the record
        // itself holds, so changes made through it change the record.
        return added.getOrDefault(folder, Set.of());
    }

    /** A folder the editor created itself is marked as made and locked at once. */
    public void markMade(String folder) {
        // Unlike lock, this takes no snapshot and saves nothing; the caller must save for the
        // marks to reach disk.
        made.add(folder);
        locked.add(folder);
    }

    public void markAdded(String folder, String fileName) {
        // The folder's set is created on first use; adding the same name twice leaves one entry.
        added.computeIfAbsent(folder, k -> new LinkedHashSet<>()).add(fileName);
    }

    /** Forgets that this file was added. */
    public void unmarkAdded(String folder, String fileName) {
        Set<String> files = added.get(folder);
        // The folder's entry stays even when its set becomes empty; save skips empty sets, so the
        // folder leaves the file on the next save.
        if (files != null) files.remove(fileName);
    }

    /** Records or forgets that this file keeps its places. */
    public void markPlaces(String folder, String fileName, boolean keep) {
        if (keep) {
            keepPlaces.computeIfAbsent(folder, k -> new LinkedHashSet<>()).add(fileName);
        } else {
            Set<String> files = keepPlaces.get(folder);
            if (files != null) files.remove(fileName);
        }
    }

    /** Follows a rename so the record keeps naming the file that actually exists. */
    public void renamed(String folder, String from, String to) {
        // Both tables are checked, so a file recorded in either keeps its record under the new
        // name; a name that was not recorded is not created by a rename.
        for (Map<String, Set<String>> table : List.of(added, keepPlaces)) {
            Set<String> files = table.get(folder);
            if (files != null && files.remove(from)) files.add(to);
        }
    }

    // ----------------------------------------------------------------- highest

    /**
     * The highest quest id recorded for this folder, defaulting to 0.
     */
    public int highest(String folder) {
        return highest.getOrDefault(folder, 0);
    }

    public void raise(String folder, int id) {
        // The mark only ever rises: after a mark of 7, raise(f, 3) keeps 7 and raise(f, 9) stores
        // 9. An id of 0 or below never stores anything, because it cannot exceed the default.
        if (id > highest(folder)) highest.put(folder, id);
    }

    /**
     * Forgets the lock, the "made" flag, the added files and the place records of this folder. The {@link #highest} mark stays.
     */
    public void release(String folder) {
        // Nothing is saved here and the snapshot directory stays on disk; because lock copies only
        // when no snapshot exists, a later lock of this folder keeps the earlier snapshot.
        locked.remove(folder);
        made.remove(folder);
        added.remove(folder);
        keepPlaces.remove(folder);
    }

    /** Locks a folder, first copying its JSON files into a snapshot if none exists yet. */
    public void lock(Path folder, String folderName) throws IOException {
        // An already locked folder is left as it is, so a second call neither copies nor saves.
        if (locked.contains(folderName)) return;
        Path snapshot = snapshot(own, folderName);
        // An existing snapshot is never overwritten, so it keeps the folder's state from the first
        // copy; a folder that does not exist is still locked, only without a snapshot.
        if (Files.isDirectory(folder) && !Files.exists(snapshot)) {
            Files.createDirectories(snapshot);
            try (Stream<Path> files = Files.list(folder)) {
                // Only the JSON files directly inside the folder are copied; subfolders are not
                // walked.
                for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                    Files.copy(f, snapshot.resolve(f.getFileName().toString()));
                }
            } catch (IOException | RuntimeException failure) {
                discard(snapshot);
                throw failure;
            }
        }
        // The lock is recorded only after every copy succeeds; if a copy throws, the partial
        // snapshot is removed, the folder stays unlocked and nothing is saved.
        locked.add(folderName);
        save();
    }

    /**
     * Static, so a path can be built without an instance: own /pack and folder a give
     * /pack/saga_editor/snapshots/a.
     */
    public static Path snapshot(Path own, String folderName) {
        return own.resolve("saga_editor").resolve("snapshots").resolve(folderName);
    }

    public Path snapshot(String folderName) {
        return snapshot(own, folderName);
    }

    /** Removes an incomplete snapshot so a later lock copies the folder again. */
    private static void discard(Path snapshot) {
        try (Stream<Path> files = Files.list(snapshot)) {
            for (Path f : files.toList()) Files.deleteIfExists(f);
            Files.deleteIfExists(snapshot);
        } catch (IOException | RuntimeException failure) {
            CysaTor.LOGGER.warn("[SagaEditor] {} could not be removed: {}", snapshot, failure.toString());
        }
    }

    // ------------------------------------------------------------------ IO

    public void save() throws IOException {
        // The whole file is rebuilt from memory each time, so anything in the old file that open
        // did not read is dropped.
        JsonObject root = new JsonObject();
        root.add("locked", array(locked));
        root.add("made", array(made));
        root.add("added", table(added));
        root.add("keepPlaces", table(keepPlaces));
        JsonObject marks = new JsonObject();
        // Each mark is written as a number property keyed by its folder name.
        highest.forEach(marks::addProperty);
        root.add("highest", marks);
        // own is created first, since a pack that was never edited may not have it yet.
        Files.createDirectories(own);
        Path target = own.resolve(FILE);
        Path temp = own.resolve(FILE + ".tmp");
        // The new record is written to a temporary file and then moved over the target, so a write
        // that fails leaves the previous record in place rather than a half-written one.
        Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonArray array(Set<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    private static JsonObject table(Map<String, Set<String>> values) {
        JsonObject out = new JsonObject();
        // Folders with empty sets are skipped, which is how unmarked or renamed-away entries
        // disappear from disk.
        for (Map.Entry<String, Set<String>> e : values.entrySet()) if (!e.getValue().isEmpty()) out.add(e.getKey(), array(e.getValue()));
        return out;
    }
}
