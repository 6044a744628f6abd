/*
 * Holds every Angel-path setting as a whole number, read once from a JSON file in the Forge config
 * folder and then cached in memory. The static block fills SPEC with each key's default, range and
 * note. The first get or on call runs load, which starts from the defaults and lays the file's
 * valid values over them, held to range. load rewrites the file when it is missing, is not a JSON
 * object, or lacks or spoils a key. override changes the cached map in place or, given null, drops
 * it so the next read goes back to the file; all state is static and shared by every caller.
 */
package com.cysator.angelpath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * ANGEL PATH — one file to tune them all: {@code config/cysator/angel.json}
 * ═══════════════════════════════════════════════════════════════════════════
 *
 * Every dial of the Angel path lives here — the career, teaching, the Table,
 * guard duty and the arts — each with a default, a hard min/max range (values
 * outside it are held to it), and a {@code _about} note beside it.
 *
 * Turn a career rule off with its {@code ...on} dial, like the others:
 *   {@code "career.on": 0} — the stages beyond the seven, teaching, the table
 *   {@code "guard.on":  0} — the Guardian rank, posting and reports
 *   {@code "arts.on":   0} — every art at once  ({@code step.on} … {@code weight.on} individually)
 */
public final class AngelOptions {

    /** A dial and its default, hard range and one sentence for the file. */
    private record Spec(int fallback, int min, int max, String about) {}

    /**
     * Insertion order is kept, so keys appear in the written file and in its _about block in the
     * order the static block adds them; load and write both walk this map.
     */
    private static final java.util.Map<String, Spec> SPEC = new java.util.LinkedHashMap<>();

    static {
        // ── The career ──────────────────────────────────────────────────────
        add("career.on",                   1, 0, 1,   "1: the ranks of service beyond the seven stages (Instructor, Guardian, Emissary), teaching, the Table, guard duty and the arts. 0: none of it.");

        // ── Teaching ────────────────────────────────────────────────────────
        add("teach.on",                    1, 0, 1,   "1: an Instructor may take a student.");
        add("teach.lessonsPerCourse",      3, 1, 3,   "Lessons in one course (pace, stillness, blows - in that order).");
        add("teach.dayCap",                6, 1, 24,  "Lessons per real day that pay the teacher; more are still taught.");
        add("teach.pairRestMinutes",       60, 0, 1440, "Minutes before the same student may pay the same teacher again.");
        add("teach.tpPercent",             50, 0, 300, "Percent of a foe's worth of TP (the Journal's measure) a paid lesson gives the teacher.");
        add("teach.guidancePercent",       8, 1, 25,  "How much a lesson lifts the student's power, in percent.");
        add("teach.guidanceMinutes",       20, 1, 120, "How long the lift lasts, in minutes.");
        add("teach.guidanceCapPercent",    12, 1, 25,  "The most any guidance lifts a fighter, in percent (the lifts never add).");
        add("teach.offerSeconds",          60, 15, 600, "How long an offer of lessons waits for its answer.");
        add("teach.reach",                 12, 4, 32, "How close teacher and student stay, in blocks.");
        add("teach.paceBlocks",            60, 20, 400, "Lesson of pace: blocks the teacher walks or flies with the student close behind.");
        add("teach.stillSeconds",          20, 5, 120, "Lesson of stillness: seconds the two stand quiet together.");
        add("teach.strikeBlows",           8, 2, 40,  "Lesson of blows: blows the student lands (on the teacher where blows are allowed, else on foes).");
        add("teach.lessonMinutes",         6, 1, 30,  "A lesson that is not done within this many minutes is let go.");
        add("rank.tpFactor",               3, 0, 20,  "A rank reached pays that many foes' worth of TP per rank number, once.");

        // ── The Table ───────────────────────────────────────────────────────
        add("table.on",                    1, 0, 1,   "1: Whis's Table (dishes, favour).");
        // Each step's range is checked alone; nothing keeps step1 below step2 and so on, and
        // AngelTable.stepOf copes by taking the highest step whose threshold is met.
        add("table.step1",                 3, 1, 100, "Dishes for the first step of favour.");
        add("table.step2",                 8, 1, 200, "Dishes for the second step of favour.");
        add("table.step3",                 15, 1, 300, "Dishes for the third step of favour.");
        add("table.step4",                 25, 1, 500, "Dishes for the fourth step of favour.");
        add("table.discountPerStep",       5, 0, 20,  "Percent off Whis's prices for each step of favour.");
        add("table.feastMinutes",          10, 1, 60, "Three new dishes within this many minutes make a feast, which is worth two more.");

        // ── The Guardians ───────────────────────────────────────────────────
        add("guard.on",                    1, 0, 1,   "1: a Guardian may take a post on a sanctuary and file reports.");
        add("guard.askSeconds",            60, 15, 600, "How long a request to a visitor (leave, welcome) waits for an answer.");
        add("guard.noticeRestMinutes",     10, 0, 240, "Minutes before the same visitor is told of to the same Guardian again.");
        add("guard.reportDays",            7, 1, 60,  "Days between reports to the Grand Priest.");
        add("guard.reportTpFactor",        2, 0, 20,  "A report pays that many foes' worth of TP.");
        add("guard.reportStarmarks",       2, 0, 20,  "Starmarks a report gives.");

        // ── The arts ────────────────────────────────────────────────────────
        add("arts.on",                     1, 0, 1,   "1: the Angel's arts (Step, Reading, Glance, Stopped Moment, Weight).");
        add("step.on",                     1, 0, 1,   "1: Angel Step.");
        add("step.range",                  18, 4, 48, "Blocks Angel Step carries.");
        add("step.costPct",                6, 0, 100, "Ki Angel Step takes, in percent of the maximum.");
        add("step.wait",                   8, 0, 600, "Seconds before Angel Step again.");
        add("reading.on",                  1, 0, 1,   "1: Ki Reading.");
        add("reading.radius",              64, 8, 160, "Blocks Ki Reading looks out to.");
        add("reading.seconds",             8, 2, 60,  "Seconds Ki Reading shows.");
        add("reading.costPct",             5, 0, 100, "Ki Ki Reading takes, in percent of the maximum.");
        add("reading.wait",                45, 0, 600, "Seconds before Ki Reading again.");
        add("glance.on",                   1, 0, 1,   "1: Glance.");
        add("glance.seconds",              8, 2, 60,  "Seconds Glance waits for a blow.");
        add("glance.costPct",              12, 0, 100, "Ki Glance takes, in percent of the maximum.");
        add("glance.wait",                 60, 0, 900, "Seconds before Glance again.");
        add("glance.softenPercent",        70, 10, 95, "How much of the blow Glance turns aside, in percent.");
        add("moment.on",                   1, 0, 1,   "1: Stopped Moment.");
        add("moment.seconds",              6, 2, 30,  "Seconds the moment stands.");
        add("moment.radius",               7, 2, 24,  "Blocks across the moment reaches.");
        add("moment.costPct",              20, 0, 100, "Ki Stopped Moment takes, in percent of the maximum.");
        add("moment.wait",                 90, 0, 1800, "Seconds before Stopped Moment again.");
        add("weight.on",                   1, 0, 1,   "1: Weight.");
        add("weight.radius",               9, 2, 24,  "Blocks Weight reaches round the Angel.");
        add("weight.seconds",              5, 1, 30,  "Seconds the weight lies on a foe.");
        add("weight.costPct",              15, 0, 100, "Ki Weight takes, in percent of the maximum.");
        add("weight.wait",                 40, 0, 900, "Seconds before Weight again.");
    }

    /**
     * A repeated key would replace the earlier Spec but keep its first position in the map.
     */
    private static void add(String key, int fallback, int min, int max, String about) {
        SPEC.put(key, new Spec(fallback, min, max, about));
    }

    private AngelOptions() {}

    /**
     * Null until the first load and again after override(null); once set, every get reads from
     * this same map without touching the file.
     */
    private static java.util.Map<String, Integer> values;

    /**
     * Resolved on each call against Forge's config directory, giving config/cysator/angel.json
     * there.
     */
    private static java.nio.file.Path file() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("cysator").resolve("angel.json");
    }

    /**
     * Synchronized so that concurrent first calls read and write the file only once; later calls
     * return the cached map at once.
     */
    private static synchronized java.util.Map<String, Integer> load() {
        if (values != null) return values;
        // Seeding every key with its default first means a key the file lacks or spoils still has
        // a value.
        java.util.Map<String, Integer> read = new java.util.LinkedHashMap<>();
        for (var e : SPEC.entrySet()) read.put(e.getKey(), e.getValue().fallback());
        java.nio.file.Path file = file();
        // Starts true, so a missing file, or one whose top level is not a JSON object, is written
        // out in full with the defaults.
        boolean rewrite = true;
        if (java.nio.file.Files.isRegularFile(file)) {
            try (java.io.Reader r = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                JsonElement root = com.google.gson.JsonParser.parseReader(r);
                if (root.isJsonObject()) {
                    JsonObject obj = root.getAsJsonObject();
                    // From here the file is kept as it is unless some key below turns out missing
                    // or unreadable; keys in the file that SPEC lacks, _about included, are never
                    // looked at.
                    rewrite = false;
                    for (var e : SPEC.entrySet()) {
                        JsonElement v = obj.get(e.getKey());
                        // An absent key, or one holding an object, an array or null, keeps its
                        // default and asks for a rewrite so the file gains a proper entry.
                        if (v == null || !v.isJsonPrimitive()) { rewrite = true; continue; }
                        try {
                            // Booleans count as 1 or 0 and numbers are rounded, so true gives 1
                            // and 2.5 gives 3; a string that is not a number throws here, is
                            // caught just below, and leaves the default.
                            int n = v.getAsJsonPrimitive().isBoolean() ? (v.getAsBoolean() ? 1 : 0) : (int) Math.round(v.getAsDouble());
                            Spec s = e.getValue();
                            // Out-of-range values are held to the range in memory only: with
                            // teach.dayCap at 30 the value read is 24, yet the file keeps 30
                            // unless some other key forces a rewrite.
                            read.put(e.getKey(), Math.max(s.min(), Math.min(s.max(), n)));
                        } catch (RuntimeException bad) { rewrite = true; }
                    }
                }
            } catch (java.io.IOException | RuntimeException bad) {
                rewrite = false;
                // A read or parse failure is only logged; read still holds the defaults, and they
                // become the values.
                com.cysator.CysaTor.LOGGER.warn("[AngelPath] config/cysator/angel.json could not be read ({}); the defaults are used.", bad.toString());
            }
        }
        // Cached before writing, so a failed write still leaves the loaded values in use.
        values = read;
        if (rewrite) write(read);
        return values;
    }

    /**
     * Writes the given values in map order, then an _about object with one note per SPEC key; the
     * file is replaced whole, so any keys it held that are not in the map are lost.
     */
    private static void write(java.util.Map<String, Integer> now) {
        try {
            java.nio.file.Path file = file();
            java.nio.file.Files.createDirectories(file.getParent());
            JsonObject obj = new JsonObject();
            for (var e : now.entrySet()) obj.addProperty(e.getKey(), e.getValue());
            JsonObject about = new JsonObject();
            for (var e : SPEC.entrySet()) {
                Spec s = e.getValue();
                // Each note gets its default and range appended; teach.pairRestMinutes, for
                // example, becomes its sentence followed by (default 60, 0 to 1440).
                about.addProperty(e.getKey(), s.about() + " (default " + s.fallback() + ", " + s.min() + " to " + s.max() + ")");
            }
            obj.add("_about", about);
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
            try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(file, java.nio.charset.StandardCharsets.UTF_8)) {
                gson.toJson(obj, w);
            }
        } catch (java.io.IOException | RuntimeException t) {
            com.cysator.CysaTor.LOGGER.warn("[AngelPath] config/cysator/angel.json could not be written: {}", t.toString());
        }
    }

    /** The current value: the file, or the default, held to its range. */
    public static int get(String key) {
        // Every SPEC key is in the loaded map, because load seeds them all and override adds no
        // others, so the lines below are reached only for keys SPEC lacks.
        Integer v = load().get(key);
        if (v != null) return v;
        Spec s = SPEC.get(key);
        // For such a key s is null and the result is 0, so an unknown key reads as 0 and on()
        // treats it as off.
        return s == null ? 0 : s.fallback();
    }

    /** True when the dial is on (any value but 0). */
    public static boolean on(String key) {
        // Any nonzero value counts, though the ...on dials are ranged 0 to 1.
        return get(key) != 0;
    }

    /** Lay a value over the loaded map; null drops the map so the file is read again. */
    public static synchronized void override(String key, Integer value) {
        // load runs first, so the map exists before it is changed or dropped.
        java.util.Map<String, Integer> now = load();
        if (value == null) {
            values = null;
            return;
        }
        Spec s = SPEC.get(key);
        // The value is clamped like a file value and lives only in memory; it is never written to
        // the file and is lost once override(null) drops the map. Keys SPEC lacks are ignored.
        if (s != null) now.put(key, Math.max(s.min(), Math.min(s.max(), value)));
    }

    /**
     * Built fresh from SPEC on each call, so it ignores the file and any overrides, and callers
     * may change the map it returns.
     */
    public static java.util.Map<String, Integer> defaults() {
        java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
        for (var e : SPEC.entrySet()) out.put(e.getKey(), e.getValue().fallback());
        return out;
    }
}
