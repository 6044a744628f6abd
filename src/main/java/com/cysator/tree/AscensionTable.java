/*
 * Holds the ascension ladders that pay Training Points as a counter climbs. A built-in list is
 * built once per call to defaults(). load() reads the pack file, or an empty object when there is
 * none, and passes it to apply(). apply() lays each pack entry over a fresh copy of the defaults,
 * validating each one through parse(), and then replaces the static ladders, scale, enabled flag
 * and problem list in one pass. The query methods read whatever the last apply() left behind.
 * Until load() runs, they see the built-in ladders at scale 1.
 */
package com.cysator.tree;

import com.cysator.CysaTor;
import com.cysator.journal.Regalia;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Ladder Ascension's table: the ladders, and the Training Points a climb along each one pays.
 *
 * <p>A ladder belongs to one of the seven chapters and climbs through up to eight steps: reach the
 * goal, take the points. A step may also hand over Starmarks, a {@code title} or a {@code look}.</p>
 *
 * <p>The defaults are the built-in ladders. A pack overrides any of them, or adds new ones, up to
 * 96 in all, from {@code config/cysator/ascension.json}:</p>
 * <pre>{
 *   "tpScale": 1.0,
 *   "ladders": [
 *     { "id": "blows", "chapter": "warrior", "counter": "j.HITS", "steps": [
 *       { "goal": 200, "tp": 60, "title": "" },
 *       { "goal": 2000, "tp": 160, "look": "bronze" },
 *       { "goal": 9000, "tp": 600 } ] },
 *     { "id": "blows", "remove": true }
 *   ]
 * }</pre>
 *
 * <p>{@code tpScale} multiplies every step's pay (0 pays nothing, up to 100); a "look" must name a
 * look that can be given; a "title" must name a known title. A pack file that cannot be read falls
 * back to the built-in table and says why. {@code ascension.example.json} carries the defaults to
 * copy from.</p>
 */
public final class AscensionTable {

    /**
     * Chapter numbers index CHAPTERS, so they must stay 0..6 in the same order as the names.
     */
    public static final int WARRIOR = 0, FORMS = 1, MASTERY = 2, SKILLS = 3, WORLDS = 4,
            GODS = 5, LEGENDS = 6;
    /** Chapter names as the file spells them. */
    public static final String[] CHAPTERS = {"warrior", "forms", "mastery", "skills", "worlds",
            "gods", "legends"};
    /** Limits: the most TP a step pays, the most steps a ladder has, the most ladders in the table. */
    public static final long MOST_TP = 100_000L;
    /**
     * apply() enforces MOST_LADDERS on the merged table. parse() enforces MOST_STEPS and MOST_TP
     * for each entry.
     */
    public static final int MOST_STEPS = 8, MOST_LADDERS = 96;

    /** One step: reach {@code goal} to take {@code tp}, plus optional Starmarks, a title and a look. */
    public record Step(long goal, long tp, int marks, String title, String look) {}

    /** One ladder: its id, the chapter, the counter it climbs, whether it is hidden, and its steps. */
    public record Ladder(String id, int chapter, String counter, boolean hidden, List<Step> steps) {}

    /**
     * Used only to write the example file; pretty printing keeps it readable for anyone copying
     * from it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The state starts as the defaults so the queries answer before any load; apply() replaces all
     * four fields together.
     */
    private static List<Ladder> ladders = defaults();
    private static boolean enabled = true;
    private static double tpScale = 1.0;
    /**
     * Starts empty and is replaced by an unmodifiable copy on each apply(); load() overwrites it
     * when the file itself fails.
     */
    private static List<String> problems = List.of();

    /**
     * Everything in this class is static, so it is never instantiated.
     */
    private AscensionTable() {}

    // the building blocks, read like the tables they build:
    private static Ladder ladder(String id, int chapter, String counter, boolean hidden,
                                 long[] goals, long[] tp, int[] marks, String[] titles, String[] looks) {
        // The loop runs over goals, so tp and any non-null marks, titles and looks arrays must be
        // at least as long as goals. A shorter one throws ArrayIndexOutOfBoundsException.
        List<Step> steps = new ArrayList<>();
        for (int i = 0; i < goals.length; i++) {
            // A null array means none for every step: 0 marks, and a blank title and look, which
            // toJson() later leaves out.
            steps.add(new Step(goals[i], tp[i],
                    marks == null ? 0 : marks[i],
                    titles == null ? "" : titles[i],
                    looks == null ? "" : looks[i]));
        }
        // The step list is copied into an unmodifiable list, so a built Ladder cannot be changed
        // through it.
        return new Ladder(id, chapter, counter, hidden, List.copyOf(steps));
    }

    /** A ladder of plain step-rewards: goals and their Training Points. */
    private static Ladder plain(String id, int chapter, String counter, long[] goals, long[] tp) {
        // Plain ladders are never hidden and carry no marks, titles or looks.
        return ladder(id, chapter, counter, false, goals, tp, null, null, null);
    }

    /** A plain ladder that also hands Starmarks over at some of its steps. */
    private static Ladder marked(String id, int chapter, String counter, long[] goals, long[] tp, int[] marks) {
        return ladder(id, chapter, counter, false, goals, tp, marks, null, null);
    }

    /**
     * Varargs shorthand so the default tables read as n(10, 50, ...) instead of new long[]{...}.
     */
    private static long[] n(long... values) {
        return values;
    }

    /** A per-step title/look array of the given size, blank except for its last entries. */
    private static String[] pad(int size, String... at) {
        // Blank strings are used rather than nulls, because the titles and looks are tested with
        // isEmpty() later.
        String[] out = new String[size];
        Arrays.fill(out, "");
        // Items are right-aligned so they land on the top steps. For example, pad(4,
        // "ascension_ascendant") gives ["", "", "", "ascension_ascendant"]. pad(5, a, b, c) puts
        // a, b and c at indexes 2, 3 and 4. Any items beyond size are dropped.
        for (int i = 0; i < at.length && i < size; i++) {
            out[size - at.length + i] = at[i];
        }
        return out;
    }

    // --- The built-in ladders -------------------------------------------------------------------

    private static List<Ladder> defaults() {
        // The list is rebuilt fresh on every call, so apply() and writeExample() each start from
        // the untouched built-in ladders and never from a pack's changes.
        List<Ladder> list = new ArrayList<>();

        // --- Warrior --------------------------------------------------------------------------
        list.add(marked("hunter", WARRIOR, "j.DEFEAT", n(10, 50, 250, 1000, 5000), n(200, 500, 1500, 4000, 9000), new int[]{0, 0, 1, 2, 3}));
        // Marks run parallel to goals. Here the second giants step, at 15 defeats, pays 1200 TP
        // and 1 Starmark.
        list.add(marked("giants", WARRIOR, "j.DEFEAT_STRONG", n(3, 15, 50, 150), n(400, 1200, 3500, 8000), new int[]{0, 1, 2, 3}));
        list.add(plain("blows", WARRIOR, "j.HITS", n(100, 1_000, 5_000, 25_000), n(200, 800, 3000, 8000)));
        list.add(plain("ki", WARRIOR, "j.KI_ATTACKS", n(20, 200, 1_000, 5_000), n(300, 1000, 3000, 7000)));
        list.add(plain("techniques_used", WARRIOR, "j.STRIKES", n(30, 300, 1_500), n(300, 1200, 4000)));
        list.add(plain("evade", WARRIOR, "j.EVADES", n(25, 250, 1_500), n(300, 1200, 4000)));
        list.add(plain("guard", WARRIOR, "j.BLOCKS", n(25, 250, 1_500), n(300, 1200, 4000)));
        list.add(plain("dash", WARRIOR, "j.DASHES", n(50, 500, 3_000), n(200, 800, 2500)));
        list.add(plain("transformed", WARRIOR, "j.DEFEAT_TRANSFORMED", n(10, 60, 300), n(500, 2000, 6000)));
        list.add(plain("training", WARRIOR, "j.TP_GAINED", n(5_000, 50_000, 500_000, 5_000_000), n(500, 2000, 6000, 15000)));
        list.add(plain("spars", WARRIOR, "j.SPARS_WON", n(1, 10, 50, 200), n(400, 1500, 5000, 10000)));
        list.add(plain("rival", WARRIOR, "j.RIVAL_WINS", n(1, 5, 15), n(800, 3000, 8000)));
        list.add(plain("bounties", WARRIOR, "j.BOUNTIES", n(1, 10, 50), n(500, 2000, 6000)));
        list.add(plain("events", WARRIOR, "j.EVENTS_WON", n(1, 10, 50), n(500, 2000, 6000)));
        list.add(plain("waves", WARRIOR, "j.WAVES", n(5, 25, 100), n(400, 1800, 5500)));
        list.add(plain("tournaments", WARRIOR, "j.TOURNAMENTS", n(1, 5, 20), n(1500, 5000, 12000)));

        // --- Forms ----------------------------------------------------------------------------
        list.add(plain("forms_owned", FORMS, "c.forms", n(1, 3, 6, 10, 15), n(500, 1500, 3500, 7000, 12000)));
        // The top step also hands over a title.
        list.add(ladder("forms_mastered", FORMS, "c.mastered", false, n(1, 3, 6, 10),
                n(800, 2500, 6000, 12000), new int[]{0, 1, 2, 4}, pad(4, "ascension_ascendant"), null));
        list.add(plain("transforms", FORMS, "j.TRANSFORMS", n(1, 25, 100, 500), n(200, 800, 2500, 6000)));
        list.add(plain("lines", FORMS, "c.lines", n(1, 3, 5, 8), n(600, 2000, 5000, 10000)));

        // --- Mastery --------------------------------------------------------------------------
        list.add(plain("seals", MASTERY, "j.SEALS", n(1, 3, 9, 18, 36), n(800, 2500, 6000, 12000, 20000)));
        // The step lists are built in parallel. Here the top heirs step, 12 heirs, pays 20000 TP,
        // 10 Starmarks and the title from pad.
        list.add(ladder("heirs", MASTERY, "c.heirs", false, n(1, 3, 6, 12), n(3000, 8000, 12000, 20000),
                new int[]{2, 4, 6, 10}, pad(4, "ascension_pathwalker"), null));
        list.add(plain("renown", MASTERY, "c.rank", n(3, 5, 8, 10, 12), n(500, 2000, 5000, 10000, 20000)));
        list.add(plain("lessons", MASTERY, "j.DAILIES", n(5, 25, 100, 300), n(300, 1500, 5000, 12000)));

        // --- Skills ---------------------------------------------------------------------------
        list.add(plain("techniques", SKILLS, "c.techniques", n(1, 5, 10, 20, 35), n(300, 1000, 2500, 6000, 10000)));
        list.add(plain("skill_levels", SKILLS, "c.skills", n(5, 20, 50, 100), n(400, 1500, 4000, 9000)));

        // --- Worlds ---------------------------------------------------------------------------
        list.add(plain("landings", WORLDS, "j.LANDINGS", n(1, 10, 50, 200), n(300, 1000, 3000, 8000)));
        list.add(plain("universes", WORLDS, "c.universes", n(2, 5, 8, 12), n(500, 1500, 4000, 8000)));
        // The top two steps hand over looks.
        list.add(ladder("charted", WORLDS, "c.charted", false, n(1, 3, 6, 12),
                n(2000, 6000, 12000, 20000), new int[]{2, 4, 8, 15}, null,
                new String[]{"", "", "rose", "twelve"}));
        list.add(plain("freed", WORLDS, "j.WORLDS_FREED", n(1, 5, 15, 40), n(600, 2000, 6000, 12000)));
        list.add(plain("taken", WORLDS, "j.WORLDS_TAKEN", n(1, 5, 15, 40), n(600, 2000, 6000, 12000)));
        list.add(plain("voyages", WORLDS, "j.VOYAGES", n(1, 3, 10), n(1000, 4000, 10000)));
        list.add(plain("champions", WORLDS, "j.CHAMPIONS", n(1, 6, 12), n(1000, 5000, 12000)));
        list.add(plain("sagas", WORLDS, "c.sagas", n(1, 3, 6, 10), n(1000, 3000, 8000, 15000)));
        list.add(plain("quests", WORLDS, "c.quests", n(1, 10, 50, 200), n(200, 1000, 4000, 10000)));

        // --- Gods -----------------------------------------------------------------------------
        list.add(plain("angel", GODS, "c.angel", n(1, 3, 5, 7), n(1500, 5000, 12000, 20000)));
        list.add(plain("destroyer", GODS, "c.destroyer", n(1, 2, 3), n(2000, 8000, 20000)));
        list.add(plain("god_ki", GODS, "c.godki", n(1), n(5000)));
        // The top three steps hand over titles.
        list.add(ladder("kai", GODS, "c.kai", false, n(1, 2, 4, 5, 6),
                n(1500, 4000, 9000, 16000, 20000), new int[]{1, 1, 2, 3, 4},
                pad(5, "ascension_kai_keeper", "ascension_kai_supreme", "ascension_kai_elder"),
                null));
        // Every step hands over a title.
        list.add(ladder("angel_rank", GODS, "c.angel_rank", false, n(1, 2, 3),
                n(3000, 8000, 15000), new int[]{1, 2, 4},
                pad(3, "angel_instructor", "angel_guardian", "angel_emissary"), null));
        list.add(plain("angel_taught", GODS, "c.angel_taught", n(3, 15, 50), n(500, 2000, 6000)));
        list.add(plain("angel_table", GODS, "c.angel_dishes", n(3, 10, 25), n(300, 1200, 4000)));
        list.add(plain("angel_reports", GODS, "c.angel_reports", n(1, 4, 12), n(500, 2000, 6000)));

        // --- Legends: hidden ladders ----------------------------------------------------------
        list.add(ladder("over_9000", LEGENDS, "c.bp", true, n(9001), n(900), null, null, null));
        // Legend ladders are single-step and hidden. This flag is one that toJson() writes out and
        // parse() reads back.
        list.add(ladder("fusion", LEGENDS, "j.FUSIONS", true, n(1), n(2000), null, null, null));
        list.add(ladder("golden", LEGENDS, "form:supersaiyan", true, n(1), n(3000), new int[]{3}, null, null));
        list.add(ladder("spirit_bomb", LEGENDS, "technique:spiritbomb", true, n(1), n(2500), null, null, null));
        // pad(1, x) gives just [x], so the only step carries the title.
        list.add(ladder("shenron", LEGENDS, "j.DRAGON", true, n(1), n(1500), new int[]{2}, pad(1, "ascension_legend"), null));

        // An unmodifiable copy, so callers of ladders() cannot change the default table.
        return List.copyOf(list);
    }

    // --- Queries --------------------------------------------------------------------------------

    public static List<Ladder> ladders() {
        // Returns the unmodifiable list that the last apply() built, in table order: defaults
        // first, with pack additions after them.
        return ladders;
    }

    /**
     * This is a linear scan. Ids are unique because apply() keys the table by id.
     */
    public static Ladder ladder(String id) {
        for (Ladder ladder : ladders) {
            if (ladder.id().equals(id)) {
                return ladder;
            }
        }
        // Returns null for an unknown id, including one that a pack removed.
        return null;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static double tpScale() {
        return tpScale;
    }

    /** What one step of a ladder pays now: its Training Points, scaled pack-wide. */
    public static long pay(Step step) {
        // Math.round turns the product into a long. For example, 600 TP at scale 1.5 pays 900, and
        // any step pays 0 at scale 0. The max keeps the result from going below zero.
        return Math.max(0L, Math.round(step.tp() * tpScale));
    }

    /** Complaints from the last load or apply (empty when the file was fine). */
    public static List<String> problems() {
        return problems;
    }

    /**
     * Sums the scaled pay of every step. With the default table at scale 1, this is the TP that a
     * full climb of all 48 built-in ladders would pay.
     */
    public static long totalTp() {
        long total = 0;
        for (Ladder ladder : ladders) {
            for (Step step : ladder.steps()) {
                // The scaled pay is used rather than step.tp(), so the total follows tpScale.
                total += pay(step);
            }
        }
        return total;
    }

    /**
     * Counts the steps without reading their pay. It is unaffected by tpScale.
     */
    public static int totalSteps() {
        int total = 0;
        for (Ladder ladder : ladders) {
            total += ladder.steps().size();
        }
        return total;
    }

    /** {@code config/cysator/ascension.json}, the pack's ladder file. */
    public static Path file() {
        // Resolved on each call against the platform's config directory rather than cached.
        return FMLPaths.CONFIGDIR.get().resolve("cysator/ascension.json");
    }

    /** Reads {@code ascension.json} if it exists, else uses the defaults; an unreadable file falls back to them too. */
    public static void load() {
        Path file = file();
        // A missing file is not an error: an empty object runs apply() with no keys, which
        // restores the defaults and clears problems.
        if (!Files.isRegularFile(file)) {
            apply(new JsonObject());
            return;
        }
        try {
            // A root that is not an object makes getAsJsonObject throw IllegalStateException, and
            // bad JSON throws a parse exception. Both are RuntimeExceptions, so they land in the
            // fallback below.
            apply(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException failure) {
            // apply() must come first, because it resets problems to empty. The single read
            // failure is then written over it, so problems() reports why the built-in table is in
            // use.
            apply(new JsonObject());
            problems = List.of("The file " + file.getFileName() + " could not be read ("
                    + failure.getMessage() + "): the built-in table is used.");
            CysaTor.LOGGER.error("[Ascension] {}", problems.get(0));
        }
    }

    /** {@code ascension.example.json}: the defaults, as a copy-from. */
    public static void writeExample() {
        try {
            // Writes "enabled" as well as the tpScale, so the example shows both top-level
            // switches that apply() accepts.
            JsonObject root = new JsonObject();
            root.addProperty("enabled", true);
            root.addProperty("tpScale", 1.0);
            JsonArray out = new JsonArray();
            // Uses defaults() rather than ladders, so the example never echoes a pack's own
            // changes.
            for (Ladder ladder : defaults()) {
                out.add(toJson(ladder));
            }
            root.add("ladders", out);
            // Placed next to ascension.json under the same config subfolder, which is created
            // first if it is missing.
            Path example = file().resolveSibling("ascension.example.json");
            Files.createDirectories(example.getParent());
            Files.writeString(example, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            CysaTor.LOGGER.warn("[Ascension] Could not write the example file: {}", failure.toString());
        }
    }

    private static JsonObject toJson(Ladder ladder) {
        JsonObject out = new JsonObject();
        out.addProperty("id", ladder.id());
        // Turns the chapter number back into its file name. parse() maps it the other way, so the
        // example round-trips.
        out.addProperty("chapter", CHAPTERS[ladder.chapter()]);
        out.addProperty("counter", ladder.counter());
        out.addProperty("hidden", ladder.hidden());
        JsonArray steps = new JsonArray();
        for (Step step : ladder.steps()) {
            JsonObject one = new JsonObject();
            one.addProperty("goal", step.goal());
            one.addProperty("tp", step.tp());
            // marks and hidden are always written, while title and look only appear when they are
            // set, which matches parse() treating a missing one as blank.
            one.addProperty("marks", step.marks());
            if (!step.title().isEmpty()) {
                one.addProperty("title", step.title());
            }
            if (!step.look().isEmpty()) {
                one.addProperty("look", step.look());
            }
            steps.add(one);
        }
        out.add("steps", steps);
        return out;
    }

    /**
     * Apply a parsed pack file: the scale and enabled flag, then each entry. An entry with a goal
     * out of ascending order, a counter the game does not keep, a chapter it can't file, an unknown
     * title or look, or more than 8 steps is refused, named; good entries register. A re-used id
     * re-tunes that ladder (keeping its place); {@code "remove": true} with an id drops it; when the
     * id names no existing ladder, it adds one, up to 96 in all. Whatever was refused stays listed
     * in {@link #problems}.
     */
    public static List<String> apply(JsonObject root) {
        // The results are collected in locals and assigned only at the end, so the live table
        // never shows a half-applied file.
        List<String> refused = new ArrayList<>();
        boolean on = true;
        double scale = 1.0;

        // A wrong-typed "enabled" is reported, and the flag stays on. It is not read as false.
        if (root.has("enabled")) {
            if (root.get("enabled").isJsonPrimitive() && root.get("enabled").getAsJsonPrimitive().isBoolean()) {
                on = root.get("enabled").getAsBoolean();
            } else {
                refused.add("\"enabled\" must be true or false: it was left on.");
            }
        }
        if (root.has("tpScale")) {
            JsonElement value = root.get("tpScale");
            // The range is inclusive. For example, 0 pays nothing and 100 pays a hundredfold,
            // while -1 or "2" keeps the scale at 1 and is reported.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    && value.getAsDouble() >= 0.0 && value.getAsDouble() <= 100.0) {
                scale = value.getAsDouble();
            } else {
                refused.add("\"tpScale\" must be a number from 0 (pays no TP) to 100: it was left at 1.");
            }
        }

        // Start from the defaults, then apply the pack entries over them (id-keyed, in order).
        Map<String, Ladder> table = new LinkedHashMap<>();
        // LinkedHashMap keeps the default order. A put() on an existing id replaces the value but
        // keeps its place, which is how re-tuning keeps position.
        for (Ladder ladder : defaults()) {
            table.put(ladder.id(), ladder);
        }
        if (root.has("ladders")) {
            if (!root.get("ladders").isJsonArray()) {
                refused.add("\"ladders\" must be a list.");
            } else {
                // The 1-based entry number is used in messages, so a pack author can find an entry
                // that has no usable id.
                int at = 0;
                for (JsonElement entry : root.getAsJsonArray("ladders")) {
                    at++;
                    List<String> why = new ArrayList<>();
                    // A non-object entry becomes null, which parse() rejects with its own
                    // sentence.
                    JsonObject json = entry.isJsonObject() ? entry.getAsJsonObject() : null;
                    // A missing or non-primitive id becomes blank. That blank is used only to name
                    // the entry in messages and to look up removals.
                    String id = json != null && json.has("id") && json.get("id").isJsonPrimitive()
                            ? json.get("id").getAsString() : "";
                    if (json != null && json.has("remove") && json.get("remove").isJsonPrimitive()
                            && json.get("remove").getAsBoolean()) {
                        // Removal needs only an id and a true "remove". Removing the same id twice
                        // reports the second one, because the first has already dropped it.
                        if (table.remove(id) == null) {
                            refused.add("Ladder " + at + " (\"" + id + "\"): there is no such ladder to remove.");
                        }
                        // A removal entry is never parsed, so its other fields are ignored even
                        // when they are invalid.
                        continue;
                    }
                    // parse() returns null with every reason listed. All of them are joined into
                    // one line for this entry.
                    Ladder made = parse(json, why);
                    if (made == null) {
                        refused.add("Ladder " + at + (id.isEmpty() ? "" : " (\"" + id + "\")") + ": "
                                + String.join(" ", why));
                        continue;
                    }
                    // The cap applies only to new ids; re-tuning an existing ladder always fits.
                    // With the 48 built-in ladders, 48 new ones fit before this refuses, and
                    // removals free up room.
                    if (!table.containsKey(made.id()) && table.size() >= MOST_LADDERS) {
                        refused.add("Ladder " + at + " (\"" + made.id()
                                + "\"): there are already " + MOST_LADDERS
                                + " ladders, the most there can be.");
                        continue;
                    }
                    // A later entry with the same id replaces an earlier one from the same file.
                    table.put(made.id(), made);
                }
            }
        }

        // The four fields are assigned together after all validation. A file with refusals still
        // applies its good entries.
        enabled = on;
        tpScale = scale;
        // The values come in map order, copied into an unmodifiable list, which ladders() hands
        // out directly.
        ladders = List.copyOf(table.values());
        problems = List.copyOf(refused);
        for (String line : refused) {
            CysaTor.LOGGER.warn("[Ascension] {}", line);
        }
        // Returns the same messages it stores, so a caller can show them without reading
        // problems().
        return refused;
    }

    /** One entry, or null with {@code why} filled, in sentences. */
    public static Ladder parse(JsonObject json, List<String> why) {
        // apply() passes null for an entry that is not an object.
        if (json == null) {
            why.add("It is not an entry (a { ... } with an id, a chapter, a counter and steps).");
            return null;
        }
        String id = text(json, "id");
        // The id is checked after trimming by text(). It must be lowercase a-z, digits or
        // underscore, from 1 to 32 characters, so "Blows" is refused.
        if (!id.matches("[a-z0-9_]{1,32}")) {
            why.add("The id must be 1 to 32 letters (a-z), digits or underscores.");
        }
        // The chapter is lowercased first, so "Warrior" matches. An unknown name leaves the
        // chapter at -1 and adds a reason.
        String chapterName = text(json, "chapter").toLowerCase(Locale.ROOT);
        int chapter = -1;
        // No match keeps the -1, so CHAPTERS can never be indexed with it. A ladder is only built
        // when why is empty.
        for (int i = 0; i < CHAPTERS.length; i++) {
            if (CHAPTERS[i].equals(chapterName)) {
                chapter = i;
            }
        }
        if (chapter < 0) {
            why.add("The chapter must be one of: " + String.join(", ", CHAPTERS) + ".");
        }
        String counter = text(json, "counter");
        // The counter must be one that AscensionCounters accepts. A blank counter, from a missing
        // key, goes through the same check.
        if (!AscensionCounters.known(counter)) {
            why.add("The counter \"" + counter + "\" is not one the game keeps (see ascension.example.json for the ones in use).");
        }
        // Anything other than a real JSON true, such as the string "true", leaves the ladder
        // visible without a complaint.
        boolean hidden = json.has("hidden") && json.get("hidden").isJsonPrimitive()
                && json.get("hidden").getAsJsonPrimitive().isBoolean() && json.get("hidden").getAsBoolean();

        List<Step> steps = new ArrayList<>();
        // The steps are checked as an empty list or one over MOST_STEPS before any step is read,
        // so a 9-step list is refused as a whole.
        if (!json.has("steps") || !json.get("steps").isJsonArray() || json.getAsJsonArray("steps").isEmpty()) {
            why.add("It needs a list of steps.");
        } else if (json.getAsJsonArray("steps").size() > MOST_STEPS) {
            why.add("A ladder has at most " + MOST_STEPS + " steps.");
        } else {
            // before starts at 0, so the first goal must be at least 1, and each goal after it
            // must be strictly higher than the last. For example, goals 200, 2000, 9000 pass,
            // while 200, 200 fails at step 2.
            long before = 0;
            int number = 0;
            for (JsonElement element : json.getAsJsonArray("steps")) {
                number++;
                JsonObject step = element.isJsonObject() ? element.getAsJsonObject() : null;
                if (step == null) {
                    why.add("Step " + number + " is not an entry.");
                    continue;
                }
                // A missing goal falls back to -1 and fails the order check. A missing tp or marks
                // is treated as 0.
                long goal = whole(step, "goal", -1);
                long tp = whole(step, "tp", 0);
                long marks = whole(step, "marks", 0);
                String title = text(step, "title");
                String look = text(step, "look");
                // A non-whole value, which whole() returns as -1, also fails here and is reported
                // with the same wording.
                if (goal <= before) {
                    why.add("Step " + number + ": the goal must be a whole number above the step before it.");
                }
                if (tp < 0 || tp > MOST_TP) {
                    why.add("Step " + number + ": the TP must be from 0 to " + MOST_TP + ".");
                }
                // Marks are range-checked as a long before being narrowed to int, so the cast
                // cannot overflow.
                if (marks < 0 || marks > 50) {
                    why.add("Step " + number + ": the Starmarks must be from 0 to 50.");
                }
                // A null from Regalia.title is read as an unknown title. A blank title needs no
                // lookup.
                if (!title.isEmpty() && Regalia.title(title) == null) {
                    why.add("Step " + number + ": there is no title called \"" + title + "\".");
                }
                if (!look.isEmpty() && !AscensionService.shopLook(look)) {
                    why.add("Step " + number + ": there is no look called \"" + look + "\" that can be given.");
                }
                // The max keeps a bad goal from lowering the bar. After 200 and then 50, the next
                // goal must still be above 200.
                before = Math.max(before, goal);
                // Steps are added even when invalid so that later steps still get numbered and
                // checked. The list is thrown away when why is not empty.
                steps.add(new Step(goal, tp, (int) marks, title, look));
            }
        }
        // All the problems are gathered into why, rather than stopping at the first one, so a
        // single message lists every fault in the entry.
        return why.isEmpty() ? new Ladder(id, chapter, counter, hidden, List.copyOf(steps)) : null;
    }

    private static String text(JsonObject json, String key) {
        // Trims any primitive, so a number or boolean becomes its text form. A missing key, null,
        // or object or array value becomes blank.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString().trim() : "";
    }

    /** A whole number field: the fallback when it is missing or not a number, -1 when it is not whole. */
    private static long whole(JsonObject json, String key, long fallback) {
        // A missing key, a JSON null, or a non-number such as "200" uses the fallback without any
        // error.
        if (!json.has(key) || !json.get(key).isJsonPrimitive() || !json.get(key).getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        double value = json.get(key).getAsDouble();
        // Integral doubles convert directly: for example, 200.0 gives 200 and 2.5 gives -1. The
        // caller's range checks then reject the -1.
        return value == Math.rint(value) ? (long) value : -1;
    }
}
