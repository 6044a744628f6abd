/*
 * Checks the transformation scenes once and gathers every mismatch into one shared problems list,
 * which run logs as a single line. tables holds SceneTiming's millisecond lengths and bursts to
 * fixed ranges and checks how example forms are sorted into tempers and compositions. performances
 * parses the bundled animation JSON and checks each performance's timing, bones, channels, values
 * and foot contact against its scene. animeChecks reaches a client-side checker by reflection.
 * onePress drives OnePress on a fake Saiyan and compares it with FormModeHandler's completed hold,
 * then restores the fake player, the form's trigger costs and OnePress's self-test switch in a
 * finally block.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.form.OnePress;
import com.cysator.form.SceneTiming;
import com.cysator.form.TransformCutscenes;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Self-checks of the transformation scenes: the timing tables, how forms are
 * told apart, the performances file and, in development runs, the one-press
 * flow played on a fake player.
 */
public final class SceneChecks {

    /**
     * The temper the audit expects each form to be told as:
     * [temper, race, group, form, ...]. A non-empty last column marks a
     * stack form.
     */
    public static final String[][] FORMS = {
            {"rage",    "saiyan",     "ssgrades",     "supersaiyan",      "superforms",       "1", ""},
            {"divine",  "human",      "fistforms",    "divinemartialist", "fistforms",        "5", ""},
            {"instinct","saiyan",     "ultrainstinct","sign",             "",                  "0", "stack"},
            {"dark",    "demon",      "abyssforms",   "demonsovereign",   "abyssforms",       "5", ""},
            {"frost",   "frostdemon", "glacierforms", "emperorfrost",     "glacierforms",     "3", ""},
            {"bio",     "bioandroid", "coreforms",    "evolutionarycore", "coreforms",        "4", ""},
            {"time",    "taimujin",   "eonforms",     "chronowarrior",    "eonforms",         "4", ""},
            {"cosmic",  "alien",      "cosmosforms",  "eventhorizon",     "cosmosforms",      "1", ""},
            {"primal",  "namekian",   "elderforms",   "dragonnamekian",   "elderforms",       "4", ""},
            {"martial", "human",      "fistforms",    "limitbreaker",     "fistforms",        "1", ""},
            {"primal",  "saiyan",     "oozaru",       "oozaru",           "superforms",       "1", ""},
    };

    /**
     * Example forms of each composition of the series:
     * [composition id, race, group, form]. Every composition id needs at
     * least one example here.
     */
    public static final String[][] CANON_FORMS = {
            {"ssj",       "saiyan",     "ssgrades",      "supersaiyan"},
            {"ssj",       "saiyan",     "supersaiyan",   "supersaiyanmastered"},
            {"ssj2",      "saiyan",     "supersaiyan",   "supersaiyan2"},
            {"ssj3",      "saiyan",     "supersaiyan",   "supersaiyan3"},
            {"ssj4",      "saiyan",     "supersaiyan",   "supersaiyan4"},
            {"ssg",       "saiyan",     "godforms",      "supersaiyangod"},
            {"ssb",       "saiyan",     "godforms",      "supersaiyanblue"},
            {"ssb",       "saiyan",     "divinerose",    "supersaiyanrose"},
            {"ui",        "stack",      "ultrainstinct",  "sign"},
            {"ui",        "stack",      "ultrainstinct",  "mastered"},
            {"kaioken",   "stack",      "kaioken",        "x2"},
            {"kaioken",   "stack",      "kaioken",        "x100"},
            {"frieza",    "frostdemon", "evolutionforms", "second"},
            {"frieza",    "frostdemon", "evolutionforms", "final"},
            {"golden",    "stack",      "frostgodforms",  "golden"},
            {"golden",    "stack",      "frostgodforms",  "black"},
            {"giant",     "namekian",   "superforms",     "giant"},
            {"cell",      "bioandroid", "bioevolution",   "perfect"},
            {"majin",     "majin",      "pureforms",      "super"},
            {"oozaru",    "saiyan",     "oozaru",         "oozaru"},
    };

    /**
     * The leading slash makes getResourceAsStream resolve this path from the classpath root rather
     * than relative to CysaTor's package.
     */
    private static final String FILE = "/assets/cysator/animations/entity/races/ultra_scenes.animation.json";

    /** Whether the form exists in the loaded configuration; false when it cannot be looked up. */
    public static boolean formExists(String race, String group, String form) {
        try {
            // A race of "stack" selects the stack-form lookup, which takes only group and form,
            // the same convention the FORMS and CANON_FORMS rows use.
            Object data = race.equals("stack")
                    ? ConfigManager.getStackForm(group, form)
                    : ConfigManager.getForm(race, group, form);
            return data != null;
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    private SceneChecks() {}

    /**
     * Runs every check and logs the outcome in one line. The one-press check
     * moves a fake player and runs only outside production.
     *
     * @param server the running server
     */
    public static void run(MinecraftServer server) {
        // Every check appends readable messages to this one list and never stops at the first, so
        // one run reports all mismatches together.
        List<String> problems = new ArrayList<>();
        String compositions = "";
        // This default stays in the summary in production, where onePress never replaces it.
        String press = "one press was not exercised (it moves a fake player: development runs only)";
        try {
            tables(problems);
            performances(problems);
            compositions = animeChecks(problems);
            // The one-press check alters a real fake player's stats, inventory and position, so it
            // is kept out of production runs.
            if (!FMLEnvironment.production) {
                press = onePress(server, problems);
            }
        } catch (Throwable failure) {
            // Any Throwable, Errors included, ends the run here with only this error logged, so
            // problems gathered before the failure are not reported.
            CysaTor.LOGGER.error("[SelfTest] Transformation scenes could not be exercised: {}", failure.toString(), failure);
            return;
        }

        // Both branches report the composition and one-press summaries, so the log says what was
        // skipped even when nothing failed.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Transformation scenes: ten tempers, each with a full and a brief scene bursting inside its length; "
                            + "{} performances as long as their scenes, breaking at the burst, from rest, on the bones every race has, feet on the ground; "
                            + "{}; {}.",
                    SceneTiming.performanceNames().size(), compositions, press);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Transformation scenes: {} ({}; {})", problems, compositions, press);
        }
    }

    /**
     * Checks the scene timing tables and how forms are told apart into
     * tempers and compositions.
     */
    private static void tables(List<String> problems) {
        // Every temper is checked in both its full and its brief variant.
        for (SceneTiming.Kind kind : SceneTiming.Kind.values()) {
            int full = SceneTiming.length(kind, true);
            int fullBurst = SceneTiming.burst(kind, true);
            int brief = SceneTiming.length(kind, false);
            int briefBurst = SceneTiming.burst(kind, false);
            // A full scene must last 6000 to 8500 ms, with its burst at least 2500 ms in and at
            // least 2000 ms before the end; a 7000 ms scene therefore allows a burst from 2500 to
            // 5000 ms.
            if (full < 6000 || full > 8500 || fullBurst < 2500 || fullBurst > full - 2000) {
                problems.add(kind + ": the full scene is " + full + " ms with its burst at " + fullBurst);
            }
            // A brief scene must last 2000 to 3200 ms, with its burst at least 600 ms in and at
            // least 1000 ms before the end; a 2600 ms scene allows a burst from 600 to 1600 ms.
            if (brief < 2000 || brief > 3200 || briefBurst < 600 || briefBurst > brief - 1000) {
                problems.add(kind + ": the brief scene is " + brief + " ms with its burst at " + briefBurst);
            }
            // The fighter stands still for exactly the full scene, but in the brief scene only
            // from beyond the burst to strictly before the end.
            if (SceneTiming.still(kind, true) != full
                    || SceneTiming.still(kind, false) >= brief
                    || SceneTiming.still(kind, false) <= briefBurst) {
                problems.add(kind + ": how long the fighter stands for it does not fit its scenes");
            }
            // The comparison is made on tick counts, so a brief burst that lands on the same tick
            // as the full one also fails.
            if (SceneTiming.ticks(fullBurst) <= SceneTiming.ticks(briefBurst)) {
                problems.add(kind + ": the brief scene does not burst sooner than the full one");
            }
        }

        for (String[] row : FORMS) {
            // Only the seventh column marks a stack form; the fifth and sixth columns are not read
            // by these checks.
            boolean stack = !row[6].isEmpty();
            // Stack rows are looked up under the race "stack", whatever race their second column
            // names.
            SceneTiming.Kind told = SceneTiming.kindOf(stack ? "stack" : row[1], row[2], row[3]);
            // Enum names are compared ignoring case, so RAGE matches the row's "rage".
            if (!told.name().equalsIgnoreCase(row[0])) {
                problems.add(row[1] + "/" + row[2] + "/" + row[3] + " is told as " + told
                        + ", the audit plays it as " + row[0]);
            }
            // Unlike formExists, this lookup catches nothing, so a throwing config lookup aborts
            // the whole run through run's catch.
            Object form = stack
                    ? ConfigManager.getStackForm(row[2], row[3])
                    : ConfigManager.getForm(row[1], row[2], row[3]);
            if (form == null) {
                problems.add("the audit's " + row[0] + " form " + row[1] + "/" + row[2] + "/" + row[3] + " does not exist");
            }
        }

        // Every example form is told as its composition and keeps its
        // composition's temper, and every composition has an example.
        Set<String> seen = new HashSet<>();
        // Each example records its composition id in seen, which the loop over canonIds then uses
        // to find compositions without any example.
        for (String[] row : CANON_FORMS) {
            seen.add(row[0]);
            String told = SceneTiming.canon(row[1], row[2], row[3]);
            if (!told.equals(row[0])) {
                problems.add(row[1] + "/" + row[2] + "/" + row[3]
                        + " is told as composition '" + told + "', not '" + row[0] + "'");
            }
            // An example's temper, from kindOf, must equal the temper its composition keeps, from
            // canonKind.
            if (SceneTiming.kindOf(row[1], row[2], row[3]) != SceneTiming.canonKind(row[0])) {
                problems.add(row[1] + "/" + row[2] + "/" + row[3] + " has the temper "
                        + SceneTiming.kindOf(row[1], row[2], row[3]) + ", its composition keeps "
                        + SceneTiming.canonKind(row[0]));
            }
        }
        // The check goes from SceneTiming's own list of ids, so a composition added there without
        // an example row is reported here.
        for (String id : SceneTiming.canonIds()) {
            if (!seen.contains(id)) {
                problems.add("the composition '" + id + "' has no example form in the self-test");
            }
        }
        // Negative examples: canon must return an empty string for these forms, meaning they
        // belong to no composition.
        for (String[] none : new String[][]{
                {"human", "fistforms", "divinemartialist"},
                {"saiyan", "createdforms", "createdform"},
                {"saiyan", "godforms", "supersaiyanblueevolvedx"}}) {
            if (!SceneTiming.canon(none[0], none[1], none[2]).isEmpty()) {
                problems.add(none[0] + "/" + none[1] + "/" + none[2] + " was given a composition of the series");
            }
        }
    }

    /**
     * Reads every composition through. The checker lives with the client
     * classes, so it is reached by name and skipped where there is no client.
     */
    private static String animeChecks(List<String> problems) {
        // On a dedicated server the client-side class is never loaded; the returned note ends up
        // in the log line.
        if (!FMLEnvironment.dist.isClient()) {
            return "the compositions were not read through (no client here)";
        }
        try {
            // The checker's static run(List) is invoked with a null receiver and appends to the
            // same problems list; String.valueOf turns whatever it returns, null included, into
            // the summary text.
            Object said = Class.forName("com.cysator.client.cutscene.SceneAnimeChecks")
                    .getMethod("run", List.class)
                    .invoke(null, problems);
            return String.valueOf(said);
        } catch (ReflectiveOperationException | LinkageError failure) {
            problems.add("the compositions could not be read through: " + failure);
            return "the compositions were not read through";
        }
    }

    /** The bones every race's model has. */
    private static final Set<String> BONES = Set.of("root", "waist", "head", "right_arm", "left_arm", "right_leg", "left_leg");

    /**
     * Easing names are matched after lowercasing with Locale.ROOT, so the file's capitalisation
     * does not matter.
     */
    private static final Set<String> EASINGS = Set.of(
            "linear", "easeinoutsine", "easeoutexpo", "easeoutback",
            "easeincubic", "easeoutcubic", "easeoutquad", "easeinquad");

    /**
     * The one molang shape accepted in a vector: a number plus or minus a
     * scaled sine of the animation time.
     */
    private static final Pattern MOLANG =
            Pattern.compile("-?[0-9]+(\\.[0-9]+)?[+-]math\\.sin\\(query\\.anim_time\\*[0-9]+(\\.[0-9]+)?\\)\\*[0-9]+(\\.[0-9]+)?");

    /** Leg length in model pixels. */
    private static final double LEG = 12.0;

    /**
     * Reads the performances file and checks the full and brief performance
     * of every temper and of every composition that has its own.
     */
    private static void performances(List<String> problems) throws Exception {
        JsonObject animations;
        // try-with-resources closes the stream once parsing is done, whichever way the block is
        // left.
        try (InputStream in = CysaTor.class.getResourceAsStream(FILE)) {
            // getResourceAsStream gives null for a missing resource, which is reported and ends
            // this check without parsing anything.
            if (in == null) {
                problems.add("the performances' file is missing: " + FILE);
                return;
            }
            animations = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
        }

        // The animation count must equal SceneTiming's list of performance names exactly; the hint
        // about the generator script is added only when the file has fewer.
        int expected = SceneTiming.performanceNames().size();
        if (animations.size() != expected) {
            problems.add("the performances file has " + animations.size() + " animations, not " + expected
                    + (animations.size() < expected ? " (tools/scene_anims.py has not been run since the compositions of the series were added)" : ""));
        }

        // Each temper's full and brief performance.
        for (SceneTiming.Kind kind : SceneTiming.Kind.values()) {
            // The full performance is checked first, then the brief one.
            for (boolean full : new boolean[]{true, false}) {
                String name = SceneTiming.animation(kind, full);
                if (!animations.has(name)) {
                    problems.add("no performance " + name);
                    // A missing performance is reported and skipped, so the remaining ones are
                    // still checked.
                    continue;
                }
                performance(name, animations.getAsJsonObject(name),
                        SceneTiming.length(kind, full), SceneTiming.burst(kind, full), problems);
            }
        }

        // Each composition that has a performance of its own, timed by its temper.
        for (String id : SceneTiming.canonIds()) {
            // Compositions without a performance of their own are skipped here; hasPerformance
            // decides which ones are skipped.
            if (!SceneTiming.hasPerformance(id)) {
                continue;
            }
            // A composition's performance is held to the length and burst of the temper it keeps,
            // not to any timing of its own.
            SceneTiming.Kind kind = SceneTiming.canonKind(id);
            for (boolean full : new boolean[]{true, false}) {
                String name = SceneTiming.canonAnimation(id, full);
                if (!animations.has(name)) {
                    problems.add("no performance " + name);
                    continue;
                }
                performance(name, animations.getAsJsonObject(name),
                        SceneTiming.length(kind, full), SceneTiming.burst(kind, full), problems);
            }
        }
    }

    /** A scene time on the file's clock: 200 ms shorter, in seconds, never below zero. */
    private static double seconds(int sceneMs) {
        // The file's clock runs 200 ms behind the scene, so 7000 ms becomes 6.8 s, 2600 ms becomes
        // 2.4 s, and anything up to 200 ms becomes 0.
        return Math.max(0, sceneMs - 200) / 1000.0;
    }

    /**
     * Checks one performance against its scene's length and burst in milliseconds; every time
     * inside it is compared on the file's clock from seconds.
     */
    private static void performance(String name, JsonObject animation, int length, int burst, List<String> problems) {
        double wantLength = seconds(length);
        double wantBurst = seconds(burst);
        // Both the length and the custom cysator_burst value must be present and within 0.002 s
        // of the scene's, which absorbs rounding in the written decimals.
        if (!animation.has("animation_length")
                || Math.abs(animation.get("animation_length").getAsDouble() - wantLength) > 0.002) {
            problems.add(name + ": its length is not its scene's (" + wantLength + " s on the file's clock)");
        }
        if (!animation.has("cysator_burst") || Math.abs(animation.get("cysator_burst").getAsDouble() - wantBurst) > 0.002) {
            problems.add(name + ": its burst is not its scene's (" + wantBurst + " s on the file's clock)");
        }
        // Any loop key at all is reported, whatever its value.
        if (animation.has("loop")) {
            problems.add(name + ": a performance does not loop");
        }

        JsonObject bones = animation.getAsJsonObject("bones");
        // Without the head, waist and both arms, nothing further is checked, since the track and
        // ground checks need them.
        if (bones == null || !bones.has("head") || !bones.has("waist") || !bones.has("right_arm") || !bones.has("left_arm")) {
            problems.add(name + ": the head, the waist and both arms must act");
            return;
        }

        // The keys of each track, by "bone.channel".
        Map<String, TreeMap<Double, double[]>> tracks = new TreeMap<>();
        // Set once any head key lies within 0.25 s of the burst, so the visible break lines up
        // with the moment the form is taken.
        boolean breaks = false;
        for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
            // A bone outside BONES is reported and none of its channels is read.
            if (!BONES.contains(bone.getKey())) {
                problems.add(name + ": bone '" + bone.getKey() + "' is not on every race's model");
                continue;
            }
            for (Map.Entry<String, JsonElement> channel : bone.getValue().getAsJsonObject().entrySet()) {
                // Only rotations, and the root's position, may be keyed.
                boolean rotation = channel.getKey().equals("rotation");
                // The only non-rotation track accepted is the root's position; anything else, such
                // as scale or another bone's position, is reported and skipped.
                if (!rotation && !(channel.getKey().equals("position") && bone.getKey().equals("root"))) {
                    problems.add(name + ": " + bone.getKey() + " has a '" + channel.getKey()
                            + "' track (only rotations, and the root's position, are written)");
                    continue;
                }
                // A TreeMap sorts keys by time, which the first-key and last-key checks and lift's
                // floorEntry depend on.
                TreeMap<Double, double[]> keys = new TreeMap<>();
                for (Map.Entry<String, JsonElement> key : channel.getValue().getAsJsonObject().entrySet()) {
                    double at;
                    try {
                        // Key names are times in seconds written as text, such as "0.5"; one that
                        // does not parse is reported and left out of the track.
                        at = Double.parseDouble(key.getKey());
                    } catch (NumberFormatException odd) {
                        problems.add(name + ": " + bone.getKey() + " has a key at '" + key.getKey() + "'");
                        continue;
                    }
                    JsonObject entry = key.getValue().getAsJsonObject();
                    if (entry.has("easing") && !EASINGS.contains(entry.get("easing").getAsString().toLowerCase(java.util.Locale.ROOT))) {
                        problems.add(name + ": easing '" + entry.get("easing").getAsString() + "'");
                    }
                    JsonArray vector = entry.getAsJsonArray("vector");
                    // A key needs a vector of exactly three components to be checked further;
                    // otherwise it is reported and dropped from the track.
                    if (vector == null || vector.size() != 3) {
                        problems.add(name + ": " + bone.getKey() + " at " + at + " has no vector of three");
                        continue;
                    }
                    double[] values = new double[3];
                    for (int i = 0; i < 3; i++) {
                        JsonElement part = vector.get(i);
                        // Numeric components are taken as they are; string components must match
                        // MOLANG, for example "5+math.sin(query.anim_time*3)*2".
                        if (part.getAsJsonPrimitive().isNumber()) {
                            values[i] = part.getAsDouble();
                        } else {
                            String text = part.getAsString();
                            if (!MOLANG.matcher(text).matches()) {
                                problems.add(name + ": '" + text + "' is not what GeckoLib is known to read here");
                                // This continue skips only the current component, leaving it at
                                // 0.0 and unchecked against the turn limit, while the key itself
                                // is still stored.
                                continue;
                            }
                            // The constant term in front of the sine.
                            int cut = Math.max(text.indexOf("+math"), text.indexOf("-math"));
                            values[i] = Double.parseDouble(text.substring(0, cut));
                        }
                        // No bone turns further than 185 degrees.
                        if (rotation && Math.abs(values[i]) > 185.0) {
                            problems.add(name + ": " + bone.getKey() + " is turned " + values[i]
                                    + " degrees at " + at);
                        }
                    }
                    // A key later than the performance's length by more than 0.002 s is reported,
                    // but it is still stored in the track.
                    if (at > wantLength + 0.002) {
                        problems.add(name + ": " + bone.getKey() + " has a key after the performance's end (" + at + ")");
                    }
                    keys.put(at, values);
                    // Only rotation can reach here for the head, since only the root may carry a
                    // position track.
                    if (bone.getKey().equals("head") && Math.abs(at - wantBurst) <= 0.25) {
                        breaks = true;
                    }
                }
                // A channel with no readable keys adds no track, so the rest and end checks below
                // skip it.
                if (keys.isEmpty()) {
                    continue;
                }
                // Every track starts from rest at 0 and is keyed to the end.
                double[] first = keys.firstEntry().getValue();
                // The first key must sit at exactly 0.0 with all three components exactly zero;
                // these are exact floating-point comparisons, not within a tolerance.
                if (keys.firstKey() != 0.0 || first[0] != 0.0 || first[1] != 0.0 || first[2] != 0.0) {
                    problems.add(name + ": " + bone.getKey() + " does not start from rest at 0");
                }
                // The last key must fall within 0.002 s of the performance's length, so no bone
                // stops before the scene ends.
                if (Math.abs(keys.lastKey() - wantLength) > 0.002) {
                    problems.add(name + ": " + bone.getKey() + " is not keyed to the performance's end");
                }
                // Tracks are named bone.channel, for example "root.position" or
                // "left_leg.rotation", which is how the ground check finds them.
                tracks.put(bone.getKey() + "." + channel.getKey(), keys);
            }
        }
        if (!breaks) {
            problems.add(name + ": the head has no key within a quarter of a second of the burst");
        }

        // The ground: at each root key, the root's height plus the smaller
        // lift of the two legs must not sink more than 0.3 pixels, and the
        // body is not lifted more than 9 pixels.
        TreeMap<Double, double[]> root = tracks.get("root.position");
        // Without a root position track the body never moves vertically, so the ground check is
        // skipped.
        if (root != null) {
            double worst = 0.0;
            double when = 0.0;
            for (Map.Entry<Double, double[]> key : root.entrySet()) {
                // The lower of the two raised feet is the one taking the weight, so the smaller
                // lift counts.
                double lift = Math.min(lift(tracks.get("right_leg.rotation"), key.getKey()),
                        lift(tracks.get("left_leg.rotation"), key.getKey()));
                // Sinking is how far the root's height plus that lift falls below zero: a height
                // of -2 with lifts of 0.5 and 1.5 gives -(−2 + 0.5) = 1.5 pixels, past the 0.3
                // allowed.
                double sunk = -(key.getValue()[1] + lift);
                if (sunk > worst) {
                    worst = sunk;
                    when = key.getKey();
                }
                // Each root key more than 9 pixels up is reported on its own, unlike sinking,
                // where only the worst is reported.
                if (key.getValue()[1] > 9.0) {
                    problems.add(name + ": the body is lifted " + key.getValue()[1] + " pixels at " + key.getKey());
                }
            }
            // Only the deepest sink is reported, once, with the time of its key, formatted with
            // Locale.ROOT so the decimal point does not change with the locale.
            if (worst > 0.30) {
                problems.add(name + ": the feet stand " + String.format(java.util.Locale.ROOT, "%.2f", worst)
                        + " pixels in the ground at " + when);
            }
        }
    }

    /** How far a leg's turn, at its last key up to the given time, raises its foot, in pixels. */
    private static double lift(TreeMap<Double, double[]> leg, double at) {
        // A leg without a rotation track counts as straight, lifting nothing.
        if (leg == null) {
            return 0.0;
        }
        // The 1e-6 nudge makes a leg key at the same time as the root key count despite
        // floating-point error; lift steps from key to key and does not interpolate between them.
        Map.Entry<Double, double[]> key = leg.floorEntry(at + 1e-6);
        if (key == null) {
            return 0.0;
        }
        // Only the x and z turns raise the foot: x = 60 and z = 0 gives 12 × (1 − 0.5) = 6 pixels,
        // while the y turn, a spin about the leg itself, is ignored.
        return LEG * (1.0 - Math.cos(Math.toRadians(key.getValue()[0])) * Math.cos(Math.toRadians(key.getValue()[2])));
    }

    /** The fake player's DragonMineZ stats, or null when it carries none. */
    private static StatsData stats(FakePlayer fake) {
        // An empty result becomes null, which onePress takes as the sign to skip the one-press
        // check.
        return StatsProvider.get(StatsCapability.INSTANCE, fake).orElse(null);
    }

    /** Full ki, stamina and health. */
    private static void rested(FakePlayer fake, StatsData data) {
        // Ki and stamina are set to their maxima so drain costs never decide a case by accident;
        // the cases themselves empty them where needed.
        data.getResources().setCurrentEnergy(data.getMaxEnergy());
        data.getResources().setCurrentStamina(data.getMaxStamina());
        fake.m_21153_(fake.m_21233_());
    }

    /** A rested Saiyan of no form, with the skill for Super Saiyan and Super Saiyan selected. */
    private static void saiyan(FakePlayer fake, StatsData data, double x, double y, double z) {
        fake.m_21219_();
        fake.m_150109_().m_6211_();
        fake.m_6034_(x, y, z);
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        character.setRace("saiyan");
        data.getStatus().setHasCreatedCharacter(true);
        data.getStatus().setAlive(true);
        data.getStatus().setStrikeLocked(false);
        // The skill is registered and then set to level 3, and the form limits are recomputed from
        // it, so Super Saiyan is within the fighter's reach.
        data.getSkills().registerDefaultSkill("superforms", 3);
        data.getSkills().setSkillLevel("superforms", 3);
        data.updateTransformationSkillLimits("saiyan");
        // The stack form is cleared before the regular form, leaving the fighter in its base form.
        character.clearActiveStackForm(fake);
        character.clearActiveForm(fake);
        character.setSelectedFormGroup("ssgrades");
        character.setSelectedForm("supersaiyan");
        // FORM is the selected action, so both the hold and the press act on the selected Super
        // Saiyan.
        data.getStatus().setSelectedAction(ActionMode.FORM);
        data.getStatus().setActionCharging(false);
        data.getResources().setActionCharge(0);
        rested(fake, data);
        // OnePress's per-fighter state is dropped, including any scene a previous case left
        // playing.
        OnePress.forget(fake);
    }

    /** Whether the fighter wears Super Saiyan now. */
    private static boolean wearsSuperSaiyan(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // A different form of the same group, such as supersaiyan2, counts as not wearing Super
        // Saiyan.
        return character.hasActiveForm()
                && "ssgrades".equals(character.getActiveFormGroup())
                && "supersaiyan".equals(character.getActiveForm());
    }

    /** Leaves the form, so that the next state starts from a base form. */
    private static void baseForm(FakePlayer fake, StatsData data) {
        // Clears the form and the press state, so a following press or hold starts again from the
        // base form.
        data.getCharacter().clearActiveForm(fake);
        fake.m_21219_();
        OnePress.forget(fake);
    }

    /** How many sticks the fighter carries, of the cost the self-test asks. */
    private static int sticks(FakePlayer fake) {
        int count = 0;
        // Counts are summed over every inventory slot, so before-and-after totals show exactly how
        // many items a press consumed.
        for (int slot = 0; slot < fake.m_150109_().m_6643_(); slot++) {
            ItemStack stack = fake.m_150109_().m_8020_(slot);
            if (stack.m_150930_(Items.f_42398_)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Compares one press with DragonMineZ' completed hold on a fake Saiyan in
     * several states, and plays the accepted press through to its end.
     */
    private static String onePress(MinecraftServer server, List<String> problems) {
        ServerLevel level = server.m_129783_();
        // A fixed profile makes every run use the same fake identity, so its persisted data is
        // reset in both the setup and the finally block.
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("7a2b9c53-4d6e-4fa0-bc38-e5f4a3b2c1d0"), "[cysator-scene-press]"));
        StatsData data = stats(fake);
        FormConfig.FormData form = ConfigManager.getForm("saiyan", "ssgrades", "supersaiyan");
        // Without stats or the Super Saiyan form there is nothing to compare, so the check reports
        // which was missing and returns.
        if (data == null || form == null) {
            return "one press was not exercised (" + (data == null ? "fake players carry no DragonMineZ stats here"
                    : "there is no saiyan/ssgrades/supersaiyan") + ")";
        }

        BlockPos spawn = level.m_220360_();
        // The fake stands half a block into a block, 12.5 blocks off spawn on x and z, at a height
        // derived from spawn but kept below a bound of the level.
        double x = spawn.m_123341_() + 12.5;
        double y = Math.min(level.m_151558_() - 16, spawn.m_123342_() + 110);
        double z = spawn.m_123343_() + 12.5;

        // The form's real trigger costs are kept so that every case and the finally block can put
        // them back after the stick cost is swapped in.
        List<FormConfig.FormData.TriggerItemCost> costs = form.getTriggerItemCosts();
        // A cost of one stick, consumed when the form is taken.
        FormConfig.FormData.TriggerItemCost stick = new FormConfig.FormData.TriggerItemCost();
        stick.setItemId("minecraft:stick");
        stick.setCount(1);
        stick.setConsume(true);

        // OnePress's self-test mode is switched on here and only switched off in the finally
        // block, which runs even on the early returns below.
        OnePress.selfTest(true);
        try {
            // Start from a fresh save.
            fake.getPersistentData().m_128473_("PlayerPersisted");
            saiyan(fake, data, x, y, z);

            // With the player's scenes off, a press is not taken up.
            if (OnePress.press(fake) != OnePress.Answer.OFF || OnePress.busy(fake)) {
                problems.add("a press was taken up with the player's scenes off");
            }
            PlayerSwitches.setTransformCutscenes(fake, true);
            // If the server option forbids one press, the comparison cannot run; the finally block
            // still restores everything.
            if (!OnePress.allowed(fake)) {
                return "one press was not exercised (the server option scenes.onePress is off)";
            }

            // The real hold, completed by DragonMineZ' own handler. If it
            // cannot run on a fake player, the check is skipped and says why.
            FormModeHandler hold = new FormModeHandler();
            boolean rig;
            try {
                // The real handler completes the hold, which is the reference every press is held
                // to.
                hold.performAction(fake, data);
                rig = wearsSuperSaiyan(data);
            } catch (RuntimeException failed) {
                return "one press was not exercised (DragonMineZ' completed hold cannot be run on a fake player here: "
                        + failed + ")";
            }
            baseForm(fake, data);
            // If even the real hold refuses Super Saiyan here, press and hold cannot be compared
            // meaningfully, so the check stops.
            if (!rig) {
                return "one press was not exercised (a completed hold does not take Super Saiyan for a fake Saiyan with the skill here - another mod gates it)";
            }
            // A state is worth testing only when the drain costs at least one whole point: max
            // energy 1000 with a drain of 0.05 gives (int) 5, but a drain of 0.005 gives (int)
            // 0.5, which is 0, and the case is left out.
            boolean kiAsked = form.getEnergyDrain() != null
                    && (int) (data.getMaxEnergy() * 0.1 * form.getEnergyDrain()) >= 1;
            boolean staminaAsked = form.getStaminaDrain() != null
                    && (int) (data.getMaxStamina() * 0.1 * form.getStaminaDrain()) >= 1;

            // In every state, the press must answer what the completed hold
            // answers.
            List<Case> cases = new ArrayList<>();
            // Each case pairs a name with a change applied after the reset to the rested Saiyan.
            cases.add(new Case("rested", () -> {}));
            if (kiAsked) {
                cases.add(new Case("without ki", () -> data.getResources().setCurrentEnergy(0.0F)));
            }
            if (staminaAsked) {
                cases.add(new Case("without stamina", () -> data.getResources().setCurrentStamina(0.0F)));
            }
            cases.add(new Case("without the skill", () -> data.getSkills().setSkillLevel("superforms", 0)));
            // The stick cost is required but no stick is given, so a hold that refuses the form
            // must be matched by a refused press.
            cases.add(new Case("the trigger item missing", () ->
                    form.setTriggerItemCosts(new ArrayList<>(List.of(stick)))));
            cases.add(new Case("the trigger item at hand", () -> {
                form.setTriggerItemCosts(new ArrayList<>(List.of(stick)));
                // Three sticks are given, so an accepted press must leave exactly two.
                fake.m_150109_().m_36054_(new ItemStack(Items.f_42398_, 3));
            }));

            int compared = 0;
            for (Case one : cases) {
                // Costs are restored before the reset so a previous case's stick cost does not
                // leak; the case then applies its own change.
                form.setTriggerItemCosts(costs);
                saiyan(fake, data, x, y, z);
                one.state().run();

                // The hold's outcome for this state is recorded first, then the identical state is
                // rebuilt for the press.
                hold.performAction(fake, data);
                boolean held = wearsSuperSaiyan(data);

                form.setTriggerItemCosts(costs);
                saiyan(fake, data, x, y, z);
                // Forgetting seen scenes makes this press play the full scene, whose burst tick is
                // checked below.
                PlayerSwitches.forgetScenes(fake);
                one.state().run();
                // Sticks and the server tick are taken just before the press, as the baselines for
                // consumption and timing.
                int had = sticks(fake);
                int now = server.m_129921_();

                OnePress.Answer answer = OnePress.press(fake);
                boolean started = answer == OnePress.Answer.STARTED;
                compared++;
                // The press must be accepted exactly when the hold takes the form, and refused
                // exactly when it does not.
                if (started != held) {
                    problems.add(one.name() + ": a completed hold "
                            + (held ? "takes" : "does not take") + " the form, a press answered " + answer);
                }
                if (!started) {
                    // A refused press must leave no scene running, no form worn, no item consumed
                    // and TransformCutscenes.safe false.
                    if (OnePress.busy(fake) || wearsSuperSaiyan(data) || sticks(fake) != had) {
                        problems.add(one.name() + ": a press that was not accepted left something behind");
                    }
                    if (TransformCutscenes.safe(fake)) {
                        problems.add(one.name() + ": a press that was not accepted keeps the fighter safe");
                    }
                    continue;
                }

                // The accepted press: the form pending until this scene's
                // burst, the fighter safe, DragonMineZ' own charge stopped,
                // and a second press answered BUSY.
                int burst = OnePress.burstTick(fake);
                // Super Saiyan plays as the rage temper, so its form is due at the rage full
                // burst, counted in ticks from the press.
                int wanted = now + SceneTiming.ticks(SceneTiming.burst(SceneTiming.Kind.RAGE, true));
                if (burst != wanted) {
                    problems.add(one.name() + ": the form is to be taken at tick +" + (burst - now)
                            + ", the full scene bursts at +" + (wanted - now));
                }
                if (!OnePress.pending(fake) || wearsSuperSaiyan(data) || !TransformCutscenes.safe(fake)) {
                    problems.add(one.name() + ": after the press the form must be pending, not worn, "
                            + "and the fighter safe (a first scene)");
                }
                if (OnePress.press(fake) != OnePress.Answer.BUSY) {
                    problems.add(one.name() + ": a second press while the scene plays did not answer BUSY");
                }
                int release = data.getResources().getPowerRelease();
                // A running DragonMineZ charge is faked at 90; one tick later OnePress must have
                // stopped it and zeroed the charge.
                data.getStatus().setActionCharging(true);
                data.getResources().setActionCharge(90);
                OnePress.advanceTo(fake, now + 1);
                if (data.getStatus().isActionCharging() || data.getResources().getActionCharge() != 0) {
                    problems.add(one.name() + ": DragonMineZ' own charge ran beside the scene");
                }

                // Ticks are advanced one at a time up to the tick before the burst, as the server
                // would step them.
                for (int tick = now + 2; tick < burst; tick++) {
                    OnePress.advanceTo(fake, tick);
                }
                if (wearsSuperSaiyan(data) || !OnePress.pending(fake)) {
                    problems.add(one.name() + ": the form was taken before the scene's burst");
                }
                // The wind-up must not lower the power release.
                if (data.getResources().getPowerRelease() < release) {
                    problems.add(one.name() + ": the wind-up lowered the power release");
                }

                // On the burst tick itself the form must be worn and no longer pending.
                OnePress.advanceTo(fake, burst);
                if (!wearsSuperSaiyan(data) || OnePress.pending(fake)) {
                    problems.add(one.name() + ": the form was not taken at the scene's burst");
                }
                // Only one step: a press after the burst, while the scene
                // still plays, must not transform again.
                if (OnePress.press(fake) != OnePress.Answer.BUSY) {
                    problems.add(one.name() + ": a press after the burst, while the scene still plays, did not answer BUSY");
                }
                // Nineteen further ticks give a second step time to happen wrongly, for example to
                // a higher form.
                for (int tick = burst + 1; tick < burst + 20; tick++) {
                    OnePress.advanceTo(fake, tick);
                }
                if (!wearsSuperSaiyan(data)) {
                    problems.add(one.name() + ": more than one step was taken (the fighter wears "
                            + data.getCharacter().getActiveForm() + ")");
                }
                // Only the case with sticks at hand starts with any, so from three sticks exactly
                // two must remain.
                if (had > 0 && sticks(fake) != had - 1) {
                    problems.add(one.name() + ": the trigger item was taken "
                            + (had - sticks(fake)) + " times");
                }
                // The seen mark is keyed race/group/form and decides whether the next press plays
                // the brief scene.
                if (!PlayerSwitches.sceneSeen(fake, "saiyan/ssgrades/supersaiyan")) {
                    problems.add(one.name() + ": the form's full scene was not marked as seen");
                }

                // The scene played out: the press gives way again.
                OnePress.advanceTo(fake, now + SceneTiming.ticks(SceneTiming.length(SceneTiming.Kind.RAGE, true)));
                if (OnePress.busy(fake)) {
                    problems.add(one.name() + ": the press is still being played out after the scene's end");
                }

                // A second press of the same form plays the brief scene.
                baseForm(fake, data);
                rested(fake, data);
                now = server.m_129921_();
                if (OnePress.press(fake) != OnePress.Answer.STARTED
                        || OnePress.burstTick(fake) != now + SceneTiming.ticks(SceneTiming.burst(SceneTiming.Kind.RAGE, false))) {
                    problems.add(one.name() + ": the second time is not the brief scene");
                }
            }
            // The real costs are back in place before the cut cases, which use no trigger item.
            form.setTriggerItemCosts(costs);

            // Each way of cutting a scene short must call it off cleanly,
            // without the form being taken afterwards.
            String[] cuts = {"stunned", "carried off", "out of ki at the burst", "another form taken"};
            for (String cut : cuts) {
                saiyan(fake, data, x, y, z);
                // Each cut starts from a full scene so there is time to act before the burst.
                PlayerSwitches.forgetScenes(fake);
                int now = server.m_129921_();
                if (OnePress.press(fake) != OnePress.Answer.STARTED) {
                    problems.add(cut + ": the press before it was not accepted");
                    continue;
                }
                int burst = OnePress.burstTick(fake);
                switch (cut) {
                    case "stunned" -> {
                        // A stun lasting 40 ticks is applied, then five ticks are played so
                        // OnePress can notice it.
                        fake.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), 40, 0, false, false));
                        OnePress.advanceTo(fake, now + 5);
                    }
                    case "carried off" -> {
                        // The fighter is moved 30 blocks along x, away from where the scene began.
                        fake.m_6034_(x + 30.0, y, z);
                        OnePress.advanceTo(fake, now + 5);
                    }
                    case "out of ki at the burst" -> {
                        // When ki is not asked, removing the skill instead makes the form
                        // unreachable at the burst.
                        if (kiAsked) {
                            data.getResources().setCurrentEnergy(0.0F);
                        } else {
                            data.getSkills().setSkillLevel("superforms", 0);
                        }
                        OnePress.advanceTo(fake, burst);
                    }
                    default -> {
                        // Another form of the group is put on directly; OnePress must not claim it
                        // as the scene's own.
                        data.getCharacter().setActiveForm("ssgrades", "supersaiyan2");
                        if (OnePress.claims(fake, "ssgrades", "supersaiyan2", false)) {
                            problems.add(cut + ": another form was taken for the scene's own");
                        }
                        data.getCharacter().clearActiveForm(fake);
                    }
                }
                // After any cut, the scene must be over, the form not worn and
                // TransformCutscenes.safe false.
                if (OnePress.busy(fake) || wearsSuperSaiyan(data) || TransformCutscenes.safe(fake)) {
                    problems.add(cut + ": the scene was not called off cleanly (busy " + OnePress.busy(fake)
                            + ", form worn " + wearsSuperSaiyan(data) + ", safe " + TransformCutscenes.safe(fake) + ")");
                }
                // One tick past the burst proves the called-off scene does not take the form late.
                OnePress.advanceTo(fake, burst + 1);
                if (wearsSuperSaiyan(data)) {
                    problems.add(cut + ": the form was taken after the scene was called off");
                }
            }

            // The scene's own form taken before the burst counts as the
            // scene's, never as a fresh form to step past.
            saiyan(fake, data, x, y, z);
            if (OnePress.press(fake) == OnePress.Answer.STARTED) {
                int burst = OnePress.burstTick(fake);
                // Taking the scene's own form another way mid-scene must be claimed by OnePress,
                // leave nothing pending, and keep the scene playing.
                data.getCharacter().setActiveForm("ssgrades", "supersaiyan");
                if (!OnePress.claims(fake, "ssgrades", "supersaiyan", false)
                        || OnePress.pending(fake) || !OnePress.busy(fake)) {
                    problems.add("the scene's own form, taken by another way before the burst, "
                            + "was not taken for the scene's");
                }
                // At the burst the fighter must still wear Super Saiyan and not step past it to
                // the next form.
                OnePress.advanceTo(fake, burst);
                if (!wearsSuperSaiyan(data)) {
                    problems.add("a form taken before the burst was stepped past at the burst (the fighter wears "
                            + data.getCharacter().getActiveForm() + ")");
                }
            } else {
                problems.add("the press before 'taken by another way' was not accepted");
            }

            // Fusion and racial actions are left to the hold.
            saiyan(fake, data, x, y, z);
            // Fusion and racial actions must answer HOLD, leaving them to DragonMineZ' hold, and
            // start no scene.
            data.getStatus().setSelectedAction(ActionMode.FUSION);
            OnePress.Answer fusion = OnePress.press(fake);
            data.getStatus().setSelectedAction(ActionMode.RACIAL);
            OnePress.Answer racial = OnePress.press(fake);
            if (fusion != OnePress.Answer.HOLD || racial != OnePress.Answer.HOLD || OnePress.busy(fake)) {
                problems.add("a fusion or a racial action was taken for a transformation by press ("
                        + fusion + ", " + racial + ")");
            }

            // A stunned fighter does not begin a scene.
            saiyan(fake, data, x, y, z);
            // The stun is applied before the press, so the press must refuse to start a scene.
            fake.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), 40, 0, false, false));
            OnePress.Answer stunned = OnePress.press(fake);
            if (stunned == OnePress.Answer.STARTED || OnePress.busy(fake)) {
                problems.add("a stunned fighter began a scene");
            }

            return "one press is accepted exactly when DragonMineZ' completed hold takes the form ("
                    + compared + " states compared), takes it at the burst tick, once, with one trigger item, "
                    + "is deaf to a second press, and is called off cleanly when cut short";
        } finally {
            // Runs on every return and on failure, putting back the real costs, leaving self-test
            // mode and resetting the fake's forms, action, inventory and persisted save.
            form.setTriggerItemCosts(costs);
            OnePress.forget(fake);
            OnePress.selfTest(false);
            data.getCharacter().clearActiveForm(fake);
            data.getCharacter().clearActiveStackForm(fake);
            data.getStatus().setSelectedAction(ActionMode.FORM);
            fake.m_21219_();
            fake.m_150109_().m_6211_();
            fake.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /**
     * A named state for the comparison: state runs after the reset, once before the hold and once
     * before the press.
     */
    private record Case(String name, Runnable state) {}
}
