/*
 * Reads a world's saga manifests and quest files into Saga and QuestFile objects, decides who owns
 * each saga and quest, and writes or shelves quest files on disk. Ctx.of derives every path from
 * the server once. load walks the sagas folder, reads each manifest's id and questFolder, then
 * fills the saga with that folder's quest files in file-name order. between, slug and nextId give
 * new quests names and ids that fit that order, while write and shelve change the disk without
 * ever deleting a file. The shipped index is read from the jar once and cached for ownerOf and
 * originOf.
 */
package com.cysator.utilities.saga;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The Quest Editor's eyes. Reads the saga tree kept in the world's {@code dragonminez}
 * folder - {@code sagas/<saga>.json} manifests plus their quest folders - and answers
 * the questions the screen asks: which quest sits where, what belongs to DragonMineZ
 * and what belongs to DMZ Ultra.
 */
public final class SagaStore {

    /** DragonMineZ's own saga folders, in their reading order. */
    public static final List<String> DMZ_FOLDERS = List.of(
            "saga_saiyan", "saga_frieza", "saga_android", "saga_future", "saga_buu", "saga_movies");

    /** Title prefix of the quests written by DMZ Ultra. */
    public static final String ULTRA_KEY = "quest.cysator.";

    // How a quest came to be, in one word the editor can explain.
    public static final String OWNER_DMZ = "dmz";
    public static final String OWNER_ULTRA = "ultra";
    /**
     * Also the answer for any saga or quest that is neither DragonMineZ's nor listed as shipped.
     */
    public static final String OWNER_OWN = "own";

    /**
     * Shared by pretty and write, so what is shown and what is saved match; HTML escaping is off
     * so characters such as '<' or '=' stay literal in the files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SagaStore() {}

    /** Where everything lives for this save: DMZ's tree, Ultra's own folder, and the dimension ids. */
    public record Ctx(Path dmz, Path own, Set<String> dimensions) {

        public static Ctx of(MinecraftServer server) {
            Path world = server.m_129843_(LevelResource.f_78182_);
            // Dimension ids go into a TreeSet, so they come out sorted and without duplicates.
            Set<String> dims = new TreeSet<>();
            for (ResourceKey<Level> key : server.m_129784_()) dims.add(key.m_135782_().toString());
            // DragonMineZ's tree and DMZ Ultra's own folder are siblings under the world folder.
            return new Ctx(world.resolve("dragonminez"), world.resolve("cysator"), dims);
        }

        public Path quests() {
            return dmz.resolve("quests");
        }

        public Path sagas() {
            return dmz.resolve("sagas");
        }

        public Path folder(String folderName) {
            return quests().resolve(folderName);
        }

        /**
         * Opens a new SagaEdits over the own folder on every call; nothing here caches it.
         */
        public SagaEdits edits() {
            return SagaEdits.open(own);
        }
    }

    /** One quest file, as it sits on disk. */
    public static final class QuestFile {
        public final String file;
        public final int id;
        /**
         * Not final, so the document can be replaced after loading while file and id stay fixed.
         */
        public JsonObject json;
        public final boolean broken;

        QuestFile(String file, int id, JsonObject json) {
            this.file = file;
            // Any negative id is folded to -1 and marks the file broken, so either field can be
            // tested; maxId starts at 0 and so never counts a broken file.
            this.id = Math.max(id, -1);
            this.json = json;
            this.broken = id < 0;
        }
    }

    /** One saga: its manifest and the ordered quests of its folder. */
    public static final class Saga {
        public final String id;
        public final String folder;
        public final String manifestFile;
        public final JsonObject manifest;
        /**
         * Filled by load in file-name order; this order is the quest order that between keeps when
         * naming new files.
         */
        public final List<QuestFile> quests = new ArrayList<>();

        Saga(String id, String folder, String manifestFile, JsonObject manifest) {
            this.id = id;
            this.folder = folder;
            this.manifestFile = manifestFile;
            this.manifest = manifest;
        }

        public QuestFile quest(String fileName) {
            for (QuestFile q : quests) if (q.file.equals(fileName)) return q;
            return null;
        }

        public QuestFile questById(int id) {
            // Linear scans that return the first match, so with duplicate ids the earliest file by
            // name wins.
            for (QuestFile q : quests) if (q.id == id) return q;
            return null;
        }

        public int indexOf(String fileName) {
            for (int i = 0; i < quests.size(); i++) if (quests.get(i).file.equals(fileName)) return i;
            return -1;
        }

        public int maxId() {
            // Starting at 0 means an empty saga, or one of only broken files, gives 0 and nextId
            // gives 1; ids 1, 2 and 5 give 6.
            int max = 0;
            for (QuestFile q : quests) max = Math.max(max, q.id);
            return max;
        }

        /** The next free quest id: one past the highest. */
        public int nextId() {
            return maxId() + 1;
        }
    }

    /** Folder and saga ids must be plain names: letters, digits and underscores. */
    public static boolean plainName(String value) {
        // Length 1 to 64; null and the empty string both fail.
        return value != null && value.matches("[A-Za-z0-9_]{1,64}");
    }

    /** A quest file name: letters, digits, '_', '~' or '-', ending in .json. */
    public static boolean questFileName(String value) {
        // The part before .json must be 1 to 96 characters, so a bare .json fails.
        return value != null && value.matches("[A-Za-z0-9_~\\-]{1,96}\\.json");
    }

    /** A readable slug out of a title, used when a new file needs a name. */
    public static String slug(String text) {
        // Lowercases, turns every run of other characters into one underscore, then trims edge
        // underscores: "Goku's Big Fight!" becomes goku_s_big_fight.
        String s = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        // Cut to 24 characters, then trailing underscores are dropped again because the cut can
        // land just after one.
        if (s.length() > 24) s = s.substring(0, 24).replaceAll("_+$", "");
        // Null, empty or all-punctuation titles fall back to quest.
        return s.isEmpty() ? "quest" : s;
    }

    /**
     * A file name that sorts strictly between two existing ones, built from the previous
     * file's prefix, a tilde and a one- or two-letter marker, e.g. {@code 02~a_slug.json}.
     * Null when no such name fits.
     */
    public static String between(String prev, String next, String slug) {
        // The prefix of the previous file, or the lowest prefixes when there is none.
        List<String> prefixes = new ArrayList<>();
        if (prev != null) {
            // The prefix is everything before the first underscore, e.g. 02 from 02_intro.json; a
            // name with no underscore, or one at index 0, only loses its .json.
            int cut = prev.indexOf('_');
            prefixes.add(cut > 0 ? prev.substring(0, cut) : prev.replace(".json", ""));
        } else {
            // With no previous file the prefixes 00 then 0 are tried: with next 01_start.json the
            // first try, 00~a_fight.json, already fits.
            prefixes.add("00");
            prefixes.add("0");
        }
        for (String prefix : prefixes) {
            for (int length = 1; length <= 2; length++) {
                // 26 one-letter markers a to z, then 676 two-letter ones aa to zz, with n / 26 and
                // n % 26 picking the two letters.
                int count = length == 1 ? 26 : 676;
                for (int n = 0; n < count; n++) {
                    String letters = length == 1 ? String.valueOf((char) ('a' + n))
                            : "" + (char) ('a' + n / 26) + (char) ('a' + n % 26);
                    // Both separators: "02~a_name" and "02~b-name".
                    for (String separator : List.of("_", "-")) {
                        // '~' sorts after '_' and the digits, so with prev 02_intro.json, next
                        // 03_boss.json and slug fight, 02~a_fight.json is above prev, below next
                        // and returned at once.
                        String name = prefix + "~" + letters + separator + slug + ".json";
                        if (prev != null && name.compareTo(prev) <= 0) continue;
                        // '-' sorts before '_', so when the underscore form reaches next the dash
                        // form may still fit: with next 02~a_b.json and slug x, 02~a_x.json is
                        // skipped and 02~a-x.json returned.
                        if (next != null && name.compareTo(next) >= 0) continue;
                        return name;
                    }
                }
            }
        }
        // Reached only when every prefix, marker and separator fails the bounds.
        return null;
    }

    public static JsonObject read(Path file) throws IOException {
        // Throws IOException when reading fails and a RuntimeException when the text is not a JSON
        // object; load catches both.
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Every saga manifest on disk, each with its quests, DragonMineZ's sagas first. */
    public static List<Saga> load(Ctx ctx) {
        List<Saga> out = new ArrayList<>();
        // No sagas folder means an empty list, not an error.
        if (!Files.isDirectory(ctx.sagas())) return out;
        try (Stream<Path> manifests = Files.list(ctx.sagas())) {
            // Only .json names, in path order, so manifests are read in a stable order.
            for (Path m : manifests.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try {
                    JsonObject manifest = read(m);
                    String id = text(manifest, "id");
                    String folder = text(manifest, "questFolder");
                    // A manifest without a usable id or questFolder, or with a name plainName
                    // rejects, is skipped without a log line.
                    if (id == null || folder == null || !plainName(folder) || !plainName(id)) continue;
                    Saga saga = new Saga(id, folder, m.getFileName().toString(), manifest);
                    Path dir = ctx.folder(folder);
                    // A missing quest folder still yields a saga, just with no quests.
                    if (Files.isDirectory(dir)) {
                        try (Stream<Path> files = Files.list(dir)) {
                            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json"))
                                    .sorted().toList()) {
                                try {
                                    JsonObject json = read(f);
                                    // whole accepts 2, "2" or 2.0; a missing, negative or
                                    // unreadable id becomes -1, so the file is still listed but
                                    // broken.
                                    Integer number = whole(json.get("id"));
                                    saga.quests.add(new QuestFile(f.getFileName().toString(),
                                            number == null || number < 0 ? -1 : number, json));
                                } catch (IOException | RuntimeException failure) {
                                    // One bad quest file is logged and left out; the rest of the
                                    // saga still loads.
                                    CysaTor.LOGGER.warn("[SagaEditor] {} is not readable and is left out: {}",
                                            f.getFileName(), failure.toString());
                                }
                            }
                        }
                    }
                    out.add(saga);
                } catch (IOException | RuntimeException failure) {
                    // A failing manifest drops only that saga; the others keep loading.
                    CysaTor.LOGGER.warn("[SagaEditor] saga file {} is not readable: {}",
                            m.getFileName(), failure.toString());
                }
            }
        } catch (IOException failure) {
            CysaTor.LOGGER.warn("[SagaEditor] saga folder is not readable: {}", failure.toString());
        }
        // DragonMineZ's folders in their listed order first, every other saga after,
        // ties broken by saga id.
        out.sort(Comparator.comparingInt((Saga s) -> DMZ_FOLDERS.contains(s.folder)
                ? DMZ_FOLDERS.indexOf(s.folder) : 100).thenComparing(s -> s.id));
        // DragonMineZ sagas now rank 0 to 5 by list position and every other saga ranks 100.
        return out;
    }

    public static Saga find(List<Saga> sagas, String id) {
        // First saga with that id, or null.
        for (Saga s : sagas) if (s.id.equals(id)) return s;
        return null;
    }

    // ----------------------------------------------------------------------- //
    //  JSON helpers                                                            //
    // ----------------------------------------------------------------------- //

    public static String text(JsonObject o, String key) {
        // Only primitives count: a number comes back as its text, while arrays, objects and JSON
        // null give null.
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /**
     * A whole number out of whatever an editor may have typed - {@code 2}, {@code "2"},
     * {@code 2.0}. Anything else is null.
     */
    public static Integer whole(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            // Numbers must be finite, have no fractional part and fit an int: 2.0 gives 2, while
            // 2.5 and 3e10 give null.
            if (e.getAsJsonPrimitive().isNumber()) {
                double d = e.getAsDouble();
                return Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d)
                        || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE ? null : (int) d;
            }
            // Strings are stripped then parsed as an int, so " 7 " gives 7 but "2.0" or true throw
            // and give null.
            return Integer.parseInt(e.getAsString().strip());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** A whole long out of a number or a numeric string, or the fallback. */
    public static long wholeLong(JsonElement e, long fallback) {
        if (e == null || !e.isJsonPrimitive()) return fallback;
        try {
            // Same reading for longs, except that any failing or non-primitive value yields
            // fallback rather than null.
            return e.getAsJsonPrimitive().isNumber() ? e.getAsBigDecimal().longValueExact() : Long.parseLong(e.getAsString().strip());
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }

    // ----------------------------------------------------------------------- //
    //  What DragonMineZ ships versus what DMZ Ultra adds                         //
    // ----------------------------------------------------------------------- //

    private static Map<String, Set<String>> shipped;

    /**
     * Folder name to the quest files DMZ Ultra ships, read from the index inside
     * its own jar.
     */
    public static synchronized Map<String, Set<String>> shipped() {
        // Built once under the class lock; every later call returns the same map.
        if (shipped == null) {
            Map<String, Set<String>> index = new HashMap<>();
            try (InputStream in = SagaStore.class.getResourceAsStream("/cysator/index.json")) {
                // With no index resource the map stays empty and is still cached.
                if (in != null) {
                    JsonObject quests = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("quests");
                    for (var e : quests.entrySet()) {
                        Set<String> files = new LinkedHashSet<>();
                        for (JsonElement f : e.getValue().getAsJsonArray()) {
                            String name = f.getAsString();
                            // Entries may omit .json; both spellings end up as file names
                            // comparable with QuestFile.file.
                            files.add(name.endsWith(".json") ? name : name + ".json");
                        }
                        index.put(e.getKey(), files);
                    }
                }
            } catch (IOException | RuntimeException failure) {
                CysaTor.LOGGER.warn("[SagaEditor] DMZ Ultra's quest index is unreadable: {}", failure.toString());
            }
            // Stored even after a failure, so an empty or partly read index is never read again.
            shipped = index;
        }
        return shipped;
    }

    /** Who a whole saga belongs to: made here, DragonMineZ's, or shipped by DMZ Ultra. */
    public static String ownerOf(Saga saga, SagaEdits edits) {
        // Order matters: a folder made in this save is own even if its name is a DragonMineZ
        // folder; only then does a DMZ folder count as dmz, and an unknown folder falls back to
        // own.
        if (edits.made(saga.folder)) return OWNER_OWN;
        if (DMZ_FOLDERS.contains(saga.folder)) return OWNER_DMZ;
        return shipped().containsKey(saga.folder) ? OWNER_ULTRA : OWNER_OWN;
    }

    /** Per file, more precisely: Ultra authored only some quests even inside DMZ's folders. */
    public static String originOf(Saga saga, QuestFile quest, SagaEdits edits) {
        String title = text(quest.json, "title");
        // An Ultra title prefix or a listing in the shipped index wins first, so an Ultra quest
        // inside saga_frieza is still ultra.
        if ((title != null && title.startsWith(ULTRA_KEY))
                || shipped().getOrDefault(saga.folder, Set.of()).contains(quest.file)) return OWNER_ULTRA;
        // A file counts as dmz only inside a DragonMineZ folder when the edits record neither
        // adding that file nor making that folder; everything else is own.
        if (DMZ_FOLDERS.contains(saga.folder) && !edits.added(saga.folder, quest.file)
                && !edits.made(saga.folder)) return OWNER_DMZ;
        return OWNER_OWN;
    }

    /** Pretty-printed, ready to be read and diffed by a human. */
    public static String pretty(JsonObject json) {
        return GSON.toJson(json);
    }

    /** Writes a quest file through a temporary file, backing up the original once. */
    public static void write(Path file, JsonObject json, boolean keepCopy) throws IOException {
        // Parents are created so writing into a new quest folder needs no separate step.
        Files.createDirectories(file.getParent());
        if (keepCopy && Files.isRegularFile(file)) {
            Path bak = file.resolveSibling(file.getFileName() + ".bak");
            // The .bak is made only when none exists, so it keeps the file as first seen rather
            // than the previous save; keepCopy false skips it.
            if (!Files.exists(bak)) Files.copy(file, bak);
        }
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        // Writing the .tmp first means the quest file is replaced only after the full text is on
        // disk.
        Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Moves a quest file and its backup into the {@code removed} folder - never a delete. */
    public static void shelve(Ctx ctx, Path file, String folderName) throws IOException {
        Path to = ctx.dmz().resolve("removed").resolve(folderName);
        Files.createDirectories(to);
        // One stamp for both moves keeps the file and its .bak paired, as stamp_02_intro.json and
        // stamp_02_intro.json.bak.
        String stamp = String.valueOf(System.currentTimeMillis());
        Files.move(file, to.resolve(stamp + "_" + file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        // The backup is looked up beside the original location, which the move above leaves
        // unchanged.
        Path bak = file.resolveSibling(file.getFileName() + ".bak");
        if (Files.exists(bak)) {
            Files.move(bak, to.resolve(stamp + "_" + file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
