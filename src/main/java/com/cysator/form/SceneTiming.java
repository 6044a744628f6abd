/*
 * Supplies timing and animation names for transformation scenes and sorts forms into scene kinds.
 * Each Kind indexes a row of TABLE by ordinal, with a full and a brief variant. canon maps a race,
 * group and form to one of the ids in CANON, and kindOf uses that id's kind when there is one,
 * otherwise keyword matching. Times are in milliseconds, and ticks converts them to 50 ms game
 * ticks.
 */
package com.cysator.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SceneTiming {

    public static final int LEAD_MS = 200;

    /**
     * Declaration order must match TABLE rows, since rows are looked up by ordinal; a new kind
     * needs a matching row or lookups throw.
     */
    public enum Kind {
        RAGE, DIVINE, INSTINCT, DARK, FROST, BIO, TIME, COSMIC, PRIMAL, MARTIAL
    }

    // Per kind, in ms: full length, full burst, brief length, brief burst.
    private static final int[][] TABLE = {
            {7400, 3760, 2600, 1000},
            {7600, 4300, 2800, 1200},
            {7200, 3900, 2800, 1250},
            {7200, 3700, 2600, 1050},
            {7000, 3900, 2700, 1100},
            {7200, 4000, 2700, 1100},
            {7400, 4200, 2800, 1200},
            {7400, 4100, 2800, 1150},
            {7200, 3900, 2600, 1000},
            {7000, 3900, 2600, 1000},
    };

    private SceneTiming() {}

    /**
     * Example: length(DIVINE, true) reads row 1, column 0, giving 7600 ms; with full false it
     * reads column 2, giving 2800.
     */
    public static int length(Kind kind, boolean full) { return TABLE[kind.ordinal()][full ? 0 : 2]; }

    public static int burst(Kind kind, boolean full) { return TABLE[kind.ordinal()][full ? 1 : 3]; }

    /**
     * Full scenes hold for their whole length; brief ones hold 450 ms past their burst, e.g. RAGE
     * brief gives 1000 + 450 = 1450 ms.
     */
    public static int still(Kind kind, boolean full) {
        return full ? length(kind, true) : burst(kind, false) + 450;
    }

    /**
     * Rounds to the nearest 50 ms tick and never returns less than 1: 1450 ms gives 29 ticks, 10
     * ms gives 1.
     */
    public static int ticks(int ms) { return Math.max(1, Math.round(ms / 50f)); }

    /**
     * Example: animation(FROST, false) is scene.frost_brief; a full scene drops the suffix.
     */
    public static String animation(Kind kind, boolean full) {
        return "scene." + kind.name().toLowerCase(Locale.ROOT) + (full ? "" : "_brief");
    }

    /**
     * Plain substring test, so a word also matches inside any longer word that contains it.
     */
    private static boolean has(String text, String... words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    // Rows: canon id, scene kind, whether the id has its own performance animation.
    private static final Object[][] CANON = {
            {"ssj",     Kind.RAGE,     false},
            {"ssj2",    Kind.RAGE,     false},
            {"ssj3",    Kind.RAGE,     true},
            {"ssj4",    Kind.PRIMAL,   true},
            {"ssg",     Kind.DIVINE,   true},
            {"ssb",     Kind.DIVINE,   true},
            {"ui",      Kind.INSTINCT, false},
            {"kaioken", Kind.RAGE,     true},
            {"frieza",  Kind.FROST,    true},
            {"golden",  Kind.FROST,    true},
            {"giant",   Kind.PRIMAL,   true},
            {"cell",    Kind.BIO,      false},
            {"majin",   Kind.PRIMAL,   true},
            {"oozaru",  Kind.PRIMAL,   true},
    };

    /**
     * Returns a CANON id or an empty string, tested in a fixed order. An empty form gives none.
     * The kaioken and ultrainstinct groups win over any form name, then oozaru or giant anywhere
     * in the form, then exact form names, then race and group pairs. Inputs are lowercased and
     * null counts as empty.
     */
    public static String canon(String race, String group, String form) {
        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        String g = group == null ? "" : group.toLowerCase(Locale.ROOT);
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        if (f.isEmpty()) return "";
        if (g.equals("kaioken")) return "kaioken";
        if (g.equals("ultrainstinct")) return "ui";
        if (f.contains("oozaru")) return "oozaru";
        if (f.contains("giant")) return "giant";
        switch (f) {
            case "supersaiyan":
            case "supersaiyanmastered":
            case "supersaiyangrade2":
            case "supersaiyangrade3":
            case "ssjhybrid":
                return "ssj";
            case "supersaiyan2":
            case "ssjfullpower":
                return "ssj2";
            case "supersaiyan3":
            case "ssjlegendary3":
            case "ssjlegendary4":
                return "ssj3";
            case "supersaiyan4":
            case "supersaiyan4fp":
            case "supersaiyan4lb":
                return "ssj4";
            case "supersaiyangod":
                return "ssg";
            case "supersaiyanblue":
            case "supersaiyanblueevolved":
            case "supersaiyanrose":
            case "supersaiyanroseevolved":
                return "ssb";
        }
        if (r.equals("frostdemon") && g.equals("evolutionforms")) return "frieza";
        if (g.equals("frostgodforms") || g.equals("friezabiodata")) return "golden";
        if (r.equals("bioandroid") && g.equals("bioevolution")) return "cell";
        // && binds tighter than ||, so pureforms and mimicforms match any form, while miraforms
        // matches only majinawakening or puremajin.
        if (r.equals("majin") && (g.equals("pureforms") || g.equals("mimicforms")
                || g.equals("miraforms") && (f.equals("majinawakening") || f.equals("puremajin")))) {
            return "majin";
        }
        return "";
    }

    /**
     * Ids in CANON row order.
     */
    public static List<String> canonIds() {
        List<String> ids = new ArrayList<>();
        for (Object[] row : CANON) ids.add((String) row[0]);
        return ids;
    }

    /**
     * Unknown ids fall back to RAGE.
     */
    public static Kind canonKind(String id) {
        for (Object[] row : CANON) if (row[0].equals(id)) return (Kind) row[1];
        return Kind.RAGE;
    }

    /**
     * Unknown ids have no performance.
     */
    public static boolean hasPerformance(String id) {
        for (Object[] row : CANON) if (row[0].equals(id)) return (Boolean) row[2];
        return false;
    }

    public static String canonAnimation(String id, boolean full) {
        return "scene.canon_" + id + (full ? "" : "_brief");
    }

    /**
     * Lists every animation name a scene may request: both variants of each Kind, then both canon
     * variants for ids whose third column is true. For example, scene.canon_ssj3 and
     * scene.canon_ssj3_brief are listed, while ssj has none.
     */
    public static List<String> performanceNames() {
        List<String> names = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            names.add(animation(kind, true));
            names.add(animation(kind, false));
        }
        for (Object[] row : CANON) {
            if ((Boolean) row[2]) {
                names.add(canonAnimation((String) row[0], true));
                names.add(canonAnimation((String) row[0], false));
            }
        }
        return names;
    }

    /**
     * Reads the number after the first x and clamps it to 2..1000. kaiokenx20 gives 20, x5000
     * gives 1000 and x1 gives 2. A name with no x, or no digits after it, gives 2. Everything from
     * the first non-digit on is dropped, so x10boost reads 10.
     */
    public static int kaiokenTimes(String form) {
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        int at = f.indexOf('x');
        if (at >= 0) {
            try {
                return Math.max(2, Math.min(1000,
                        Integer.parseInt(f.substring(at + 1).replaceAll("[^0-9].*$", ""))));
            } catch (NumberFormatException e) {
                return 2;
            }
        }
        return 2;
    }

    /**
     * A canonical match decides the kind outright. Otherwise the race and keyword tests run in
     * this order and the first hit wins. instinct beats everything, divine words lose to an
     * absorbed mention, which then lands in DARK, and god or blue reach DIVINE only after the dark
     * words fail. Humans with no keyword get MARTIAL, and everything else gets RAGE.
     */
    public static Kind kindOf(String race, String group, String form) {
        String canon = canon(race, group, form);
        if (!canon.isEmpty()) return canonKind(canon);

        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        // Race, group and form are joined with spaces and lowercased, so a keyword is found in any
        // of them.
        String all = (r + " " + group + " " + form).toLowerCase(Locale.ROOT);
        if (has(all, "instinct")) return Kind.INSTINCT;

        if (r.equals("taimujin") || has(all, "chrono", "temporal", "eon", "timewalk")) return Kind.TIME;
        if (has(all, "hellfire", "infernal")) return Kind.DARK;
        if (r.equals("frostdemon") || has(all, "frost", "glacier")) return Kind.FROST;
        if (r.equals("bioandroid")) return Kind.BIO;
        if (r.equals("alien") || has(all, "cosmos", "starforged", "horizon")) return Kind.COSMIC;

        if (has(all, "divine", "celestial", "angel", "halo", "spiritbomb", "guru", "ascendant")
                && !has(all, "absorbed")) return Kind.DIVINE;

        if (r.equals("demon") || has(all, "demon", "evil", "dark", "abyss", "chaos", "rampage",
                "absorbed", "eclipse", "ultraego", "ego", "wrath", "berserk", "ultra")) return Kind.DARK;

        if (has(all, "god", "blue", "rose", "royal", "eternal", "transcend")) return Kind.DIVINE;

        if (r.equals("sphinxian") || r.equals("namekian") || r.equals("majin")
                || has(all, "oozaru", "ssj4", "saiyan4", "primal", "dragon", "beast",
                "lion", "predator")) return Kind.PRIMAL;

        if (r.equals("human")) return Kind.MARTIAL;
        return Kind.RAGE;
    }
}
