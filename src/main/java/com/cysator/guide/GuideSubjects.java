/*
 * Holds a fixed catalogue of guide subjects and tour pages, built once in the static initializer
 * and then only read. Each subject is configured through a chain of private builder calls that
 * append numbered lines, steps and command offers, and every translation key is derived from the
 * subject id. Subjects live in an insertion-ordered map, so the order of the subject calls sets
 * the order returned by all(), groups() and texts(). Tour pages reference subjects by id string
 * and are kept in a separate list in the order they are declared.
 */
package com.cysator.guide;

import com.cysator.form.SparkingServerConfig;
import com.cysator.tree.AscensionTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class GuideSubjects {

    /**
     * Common prefix for every key built here, so a subject with id "journal" gets the name key
     * "guide.cysator.subject.journal".
     */
    public static final String TEXT = "guide.cysator.";

    /**
     * Marks a value with a leading "=" so that textArguments() leaves it out; for example, 6230
     * becomes "=6230".
     */
    public static String literal(String text) { return "=" + text; }
    public static final String SPACE_SAGA = "@space_saga";
    public static final String WAGER_TITLE = "quest.cysator.u7vsu6.1.name";
    public static final String GODFALL_FIRST_TITLE = "quest.cysator.godfall.01.name";
    public static final int GODFALL_FIRST_LEVEL = 6230;

    /**
     * A text key paired with its argument values; an argument may be a key mapping, an "@" or "="
     * value, or another key.
     */
    public record Line(String key, List<String> keys) {}

    /**
     * The argument count is a bitmask of word positions, and the two-argument constructor gives 0,
     * meaning no word positions are marked.
     */
    public record Offer(String command, String key, int arguments) {
        public Offer(String command, String key) { this(command, key, 0); }
    }

    /**
     * Mutable while the static block configures it; afterwards callers get only getters and
     * unmodifiable list views.
     */
    public static final class Subject {
        private final String id;
        private final String group;
        private final String look;
        private final List<String> gates = new ArrayList<>();
        /**
         * Empty until primary(...) is called, so subjects without one report an empty string
         * rather than null.
         */
        private String primary = "";
        /**
         * Defaults to always enabled; when(...) replaces it with a supplier that on() evaluates
         * afresh on every call.
         */
        private BooleanSupplier on = () -> true;
        /**
         * The how and first lines are numbered separately from 1, in the order via() and step()
         * are called.
         */
        private final List<Line> how = new ArrayList<>();
        private final List<Line> first = new ArrayList<>();
        private final List<Offer> commands = new ArrayList<>();

        private Subject(String id, String group, String look) {
            this.id = id;
            this.group = group;
            this.look = look;
        }

        public String id() { return id; }
        public String group() { return group; }
        public String look() { return look; }
        public String primary() { return primary; }
        public List<String> gates() { return Collections.unmodifiableList(gates); }
        public boolean gated() { return !gates.isEmpty(); }
        public boolean on() { return on.getAsBoolean(); }
        public List<Line> how() { return Collections.unmodifiableList(how); }
        public List<Line> first() { return Collections.unmodifiableList(first); }
        public List<Offer> commands() { return Collections.unmodifiableList(commands); }

        /**
         * Gives the root key that gistKey, whatKey and every line and command key extend.
         */
        public String nameKey() { return GuideSubjects.TEXT + "subject." + id; }
        public String gistKey() { return nameKey() + ".gist"; }
        public String whatKey() { return nameKey() + ".what"; }

        /**
         * Collects only "key." arguments, how lines first and then first lines, and a
         * LinkedHashSet drops repeats while keeping first-seen order. For racial, the racial
         * mapping appears in both lists but is returned once.
         */
        public List<String> keys() {
            Set<String> out = new LinkedHashSet<>();
            for (Line line : how) {
                for (String argument : line.keys()) {
                    if (GuideSubjects.isMapping(argument)) out.add(argument);
                }
            }
            for (Line line : first) {
                for (String argument : line.keys()) {
                    if (GuideSubjects.isMapping(argument)) out.add(argument);
                }
            }
            return List.copyOf(out);
        }

        public List<String> textArguments() {
            Set<String> out = new LinkedHashSet<>();
            List<Line> lines = new ArrayList<>(how);
            lines.addAll(first);
            for (Line line : lines) {
                for (String argument : line.keys()) {
                    if (GuideSubjects.isMapping(argument) || argument.startsWith("@")
                            || argument.startsWith("=")) continue;
                    out.add(argument);
                }
            }
            return List.copyOf(out);
        }

        /**
         * Adds a line even when no keys are given, so an empty via() still takes the next number.
         * A second call on ascension yields ".how.2".
         */
        private Subject via(String... keys) {
            how.add(new Line(nameKey() + ".how." + (how.size() + 1), List.of(keys)));
            return this;
        }

        private Subject step(String... keys) {
            first.add(new Line(nameKey() + ".first." + (first.size() + 1), List.of(keys)));
            return this;
        }

        /**
         * A position of 32 or more wraps, because Java shifts an int by the low five bits of the
         * count.
         */
        private Subject command(String command, int... arguments) {
            // Each given word position becomes one bit of the mask.
            int mask = 0;
            for (int word : arguments) mask |= 1 << word;
            // The command key is numbered by position, so the third command on a subject gets
            // ".cmd.3".
            commands.add(new Offer(command, nameKey() + ".cmd." + (commands.size() + 1), mask));
            return this;
        }

        private Subject primary(String mapping) {
            primary = mapping;
            return this;
        }

        /**
         * Any gate at all makes gated() true; the strings are stored as given, with no leading
         * slash.
         */
        private Subject gate(String... commands) {
            gates.addAll(java.util.List.of(commands));
            return this;
        }

        private Subject when(BooleanSupplier on) {
            this.on = on;
            return this;
        }
    }

    /**
     * The steps field is never null, because page() turns null into an empty string.
     */
    public record Page(String id, List<String> subjects, String steps, List<String> keys) {
        public String titleKey() { return GuideSubjects.TEXT + "tour." + id + ".title"; }
        public String leadKey() { return GuideSubjects.TEXT + "tour." + id + ".lead"; }
    }

    /**
     * A LinkedHashMap keeps subjects in declaration order; reusing an id would replace the earlier
     * subject while keeping its original position.
     */
    private static final Map<String, Subject> SUBJECTS = new LinkedHashMap<>();
    private static final List<Page> TOUR = new ArrayList<>();

    private GuideSubjects() {}

    static {
        String journal = "key.cysator.journal";
        String racial = "key.cysator.racial_ability";
        String angel = "key.cysator.angel_path";
        String defuse = "key.cysator.angel_defuse";
        String ring = "key.cysator.staff_ring";
        String fission = "key.cysator.forced_spirit_fission";
        String options = "key.cysator.interface";
        String guide = "key.cysator.guide";
        String kai = "key.cysator.kai_path";
        String kaiStatus = "key.cysator.kai_status";
        String arts = "key.cysator.angel_arts";
        String ascension = "key.cysator.ascension";
        String hub = "key.cysator.divine_hub";
        String cutSkip = "key.cysator.cutscene_skip";
        String cutLength = "key.cysator.cutscene_length";
        String testKey = "key.cysator.test_console";
        String stats = "key.dragonminez.stats_menu";
        String action = "key.dragonminez.action_key";
        String utility = "key.dragonminez.utility_menu";
        String destroyer = "key.noeabosses.destroyer_menu";
        String atlas = "key.noeabosses.galaxy_map";
        String space = SPACE_SAGA;
        String wager = WAGER_TITLE;
        String whispers = GODFALL_FIRST_TITLE;
        // String.valueOf gives "6230", so this argument is "=6230".
        String level = literal(String.valueOf(GODFALL_FIRST_LEVEL));
        // Locale.ROOT fixes the grouping separator, giving "2,500,000" whatever the server locale,
        // and literal() then prefixes "=".
        String price = literal(String.format(Locale.ROOT, "%,d", 2_500_000));

        // Each chain runs left to right, so the number of via() and step() calls fixes how many
        // how and first keys the subject has.
        subject("ascension", "fighter", "SAGA").primary(ascension)
                .when(AscensionTable::enabled)
                .via(ascension).via().step().step().step()
                .command("/cysator ascension").command("/cysator ascension claim");
        subject("journal", "fighter", "JOURNAL").primary(journal).when(SparkingServerConfig::journal)
                .via(journal).via().via().step().step().step().step()
                .command("/cysator journal").command("/cysator top");
        subject("forms", "fighter", "KI").primary(stats).via(stats).via().via().step().step();
        // The fourth and fifth how lines carry the two cutscene mappings, and the other four take
        // no arguments.
        subject("scenes", "fighter", "ULTRA").primary(action).via().via(action).via()
                .via(cutSkip).via(cutLength).via().step().step().step()
                .command("/cysator animations transforms on")
                .command("/cysator animations transforms off")
                .command("/cysator animations transforms quick")
                .command("/cysator animations transforms full")
                .command("/cysator animations transforms again")
                .command("/cysator animations")
                .command("/cysator animations length")
                .command("/cysator animations skip")
                .command("/cysator animations wormhole")
                .command("/cysator animations blackhole")
                .command("/cysator animations voyage");
        subject("racial", "fighter", "SCOUTER").primary(racial).via(racial).via().via().step(racial);
        subject("techniques", "fighter", "KI").via().via().via(fission).step();
        subject("strains", "fighter", "KI").via().via().via().step();
        subject("absorption", "fighter", "KI").via(action).via().via(utility).step(utility);
        subject("racechooser", "fighter", "ULTRA").via().via().via().step();
        subject("angelpath", "gods", "ANGEL").primary(angel).via().via(angel).via().via()
                .step().step().step(angel);
        subject("kaipath", "gods", "DIVINE").primary(kai).via().via(kai).via().via(kaiStatus)
                .step().step().step(kai);
        subject("angelcareer", "gods", "ANGEL").primary(arts).via().via(arts).via().via()
                .step().step().step(arts);
        subject("divinepaths", "gods", "DIVINE").primary(hub).via(hub).via().via().step(hub)
                .step().command("/cysator paths");
        subject("kaicreation", "gods", "DIVINE").primary(kai).via(kai).via().via().via().via()
                .step().step().step();
        subject("destroyerledger", "gods", "DIVINE").primary(destroyer).via(destroyer).via().via().via().via()
                .step().step().step();
        subject("staff", "gods", "ANGEL").via().via(ring).via().via().step().step();
        subject("destroyer", "gods", "DIVINE").primary(destroyer).via(destroyer).via().via().step().step(destroyer);
        subject("godki", "gods", "DIVINE").via().via().via().via().step().step();
        // The first how line carries three arguments: a quest title, which textArguments keeps,
        // and two literal values, which it skips.
        subject("pothala", "gods", "PARTY").via(whispers, level, price).via()
                .via(defuse).via().via().step(whispers).step();
        subject("multiverse", "worlds", "MULTIVERSE").primary(atlas)
                .via(wager, space).via(atlas).via().via().via().step(atlas).step(wager)
                .command("/cysator animations wormhole")
                .command("/cysator animations blackhole")
                .command("/cysator animations voyage");
        subject("vegeta", "worlds", "SAGA").when(SparkingServerConfig::vegetaEnabled)
                .via().via().via().via().step().step();
        subject("conquest", "worlds", "MULTIVERSE").primary(atlas)
                .when(SparkingServerConfig::conquestCampaign)
                .via(atlas).via().via().step().step();
        subject("events", "worlds", "SAGA").when(SparkingServerConfig::worldEvents)
                .via().via().via().via().step();
        subject("superballs", "worlds", "SHENRON").via().via().via().step();
        subject("safeworlds", "worlds", "SAGA").via().via().via().step();
        subject("spar", "battle", "SAGA").via().via().via().via().step().step();
        subject("sagas", "story", "SAGA").primary(stats).via(stats).via(space)
                .via().step().step();
        // Word position 2 gives the index-journal offer a mask of 1 << 2, which is 4; the other
        // two offers keep 0.
        subject("guide", "tools", "ULTRA").primary(guide).via(guide).via().via().step()
                .command("/cysator index").command("/cysator index tour")
                .command("/cysator index journal", 2);
        subject("interface", "tools", "FORGE").primary(options).via().via(options)
                .via().step();
        subject("whatsnew", "tools", "ULTRA").via().via(kaiStatus).via(arts)
                .via().via(hub).via(ascension).via().via().via().via().via()
                .step().command("/cysator paths");
        // Two gate strings are given here, and each has a matching slash command in the offers.
        subject("utilities", "tools", "FORGE").gate("cysator utilities", "dmzutilities")
                .via().via().via().via().step()
                .command("/cysator utilities").command("/dmzutilities");
        subject("testing", "tools", "FORGE").gate("cysator test").via().via(testKey).via().step()
                .step().command("/cysator test").command("/cysator test list")
                .command("/cysator test where").command("/cysator test stop");

        // Pages with no subjects still get title and lead keys in texts().
        page("welcome", null, List.of());
        page("grow", null, List.of(),
                "forms", "scenes", "techniques", "strains", "racechooser");
        page("keys", null, List.of(),
                "journal", "ascension", "racial", "scenes", "angelpath",
                "divinepaths", "guide");
        page("gods", null, List.of(),
                "angelpath", "angelcareer", "kaipath", "staff", "godki", "destroyer", "pothala");
        // The "@" value is stored with the page's keys even though it does not start with "key.".
        page("worlds", null, List.of(SPACE_SAGA),
                "multiverse", "vegeta", "conquest", "events", "superballs");
        page("fights", null, List.of(), "spar", "sagas");
        // The only page here with a non-null steps value, which names the journal subject.
        page("start", "journal", List.of(journal), "journal");
        page("lookup", null, List.of(guide), "guide", "interface", "whatsnew");
    }

    /**
     * Registers the subject before any builder call runs, so the map holds the same object the
     * chain goes on to configure.
     */
    private static Subject subject(String id, String group, String look) {
        Subject subject = new Subject(id, group, look);
        SUBJECTS.put(id, subject);
        return subject;
    }

    private static void page(String id, String steps, List<String> keys, String... subjects) {
        // The subject ids are not checked against the map, so a page can list an id that byId()
        // would return null for.
        TOUR.add(new Page(id, List.of(subjects), steps == null ? "" : steps, List.copyOf(keys)));
    }

    /**
     * Returns a snapshot copy, while each Subject in it is the shared instance.
     */
    public static List<Subject> all() {
        return List.copyOf(SUBJECTS.values());
    }

    /**
     * A null id returns null rather than reaching the map; an unknown id returns null as well.
     */
    public static Subject byId(String id) {
        return id == null ? null : SUBJECTS.get(id);
    }

    /**
     * Groups come in order of first appearance: fighter, gods, worlds, battle, story, tools.
     */
    public static List<String> groups() {
        Set<String> out = new LinkedHashSet<>();
        for (Subject subject : SUBJECTS.values()) out.add(subject.group());
        return List.copyOf(out);
    }

    public static String groupKey(String group) {
        return TEXT + "group." + group;
    }

    /**
     * An unmodifiable view of the shared list, not a copy.
     */
    public static List<Page> tour() {
        return Collections.unmodifiableList(TOUR);
    }

    /**
     * Only the "key." prefix is tested, so "@" and "=" values and quest titles are not treated as
     * mappings.
     */
    public static boolean isMapping(String argument) {
        return argument != null && argument.startsWith("key.");
    }

    /**
     * Lists every key this class builds: group keys first, then each subject's name, gist, what,
     * how, first and command keys, then each page's title and lead. Argument values are not
     * included, so keys() and textArguments() must be read separately.
     */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (String group : groups()) out.add(groupKey(group));
        for (Subject subject : SUBJECTS.values()) {
            out.add(subject.nameKey());
            out.add(subject.gistKey());
            out.add(subject.whatKey());
            for (Line line : subject.how) out.add(line.key());
            for (Line line : subject.first) out.add(line.key());
            for (Offer offer : subject.commands) out.add(offer.key());
        }
        for (Page page : TOUR) {
            out.add(page.titleKey());
            out.add(page.leadKey());
        }
        return out;
    }
}
