/*
 * Turns a flat list of fighter entity names into era groups, each holding families of one
 * character's forms. split strips the "saga_" prefix, then peels known form suffixes into a label
 * and removes era suffixes to leave a shared stem. Fighters with the same stem share a Family,
 * which keeps fighters and labels in parallel, first-seen order. sort derives the era through
 * eraOf, while sortInto takes the eras as given. prettify makes a display name from a stem.
 */
package com.cysator.client;

import com.cysator.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The sparring fighter roster, grouped into saga eras and, within each era, into character families
 * whose forms are listed side by side.
 */
public final class SparringCatalog {

    /**
     * One character: every skin or transformation of the same fighter.
     *
     * @param id       Shared stem, "goku" or "gohan".
     * @param fighters Entity names in catalog order, e.g. [saga_goku_first, saga_goku_ssj, saga_goku_ssj2].
     * @param labels   The matching form labels, "First Form", "Super Saiyan", "Super Saiyan 2".
     */
    public record Family(String id, List<String> fighters, List<String> labels) {
        /** The first fighter of the family. */
        public String root() {
            // A Family is only ever created with one fighter in it, so this list is never empty
            // when built by sort or sortInto.
            return fighters.get(0);
        }
    }

    // Order matters: compound suffixes such as `_semiperfect` come before `_perfect`.
    private static final String[][] FORMS = {
            {"_superperfect", "Super Perfect"}, {"_semiperfect", "Semi Perfect"}, {"_imperfect", "Imperfect"},
            {"_fullpower", "Full Power"}, {"_unleashed", "Unleashed"}, {"_noweights", "No Weights"},
            {"_ultimate", "Ultimate"}, {"_evolved", "Evolved"}, {"_charged", "Charged"}, {"_perfect", "Perfect"},
            {"_oozaru", "Great Ape"}, {"_second", "Second Form"}, {"_mystic", "Mystic"},
            {"_giant", "Giant"}, {"_majin", "Majin"}, {"_first", "First Form"}, {"_third", "Third Form"},
            {"_final", "Final Form"}, {"_super", "Super"},
            {"_lssj", "Legendary Super Saiyan"}, {"_ssg3", "Super Saiyan Grade 3"}, {"_ssj3", "Super Saiyan 3"},
            {"_ssj2", "Super Saiyan 2"}, {"_ssg2", "Super Saiyan Grade 2"}, {"_rose", "Rose"}, {"_meta", "Meta"},
            {"_true", "True Form"}, {"_ssj", "Super Saiyan"},
            {"_base", "Base"}, {"_kid", "Kid"}, {"_fp", "Full Power"},
    };

    // Era suffixes stripped from the stem once the forms are gone.
    private static final String[] ERAS = {"_early", "_mid", "_end", "_namek"};

    private SparringCatalog() {
    }

    /**
     * Groups fighters into {@code era -> families}, both in first-seen order.
     */
    public static Map<String, List<Family>> sort(List<String> fighters) {
        // Eras keep their first-seen order.
        Map<String, Map<String, Family>> byEra = new LinkedHashMap<>();
        // The same stem under two different eras becomes two separate families, and a name listed
        // twice is added to its family twice.
        for (String fighter : fighters) {
            String era = eraOf(fighter);
            String[] split = split(fighter);
            Map<String, Family> families = byEra.computeIfAbsent(era, key -> new LinkedHashMap<>());
            Family family = families.get(split[0]);
            if (family == null) {
                // The lists are mutable ArrayLists because later fighters with the same stem are
                // appended to them.
                families.put(split[0], new Family(split[0],
                        new ArrayList<>(List.of(fighter)), new ArrayList<>(List.of(split[1]))));
            } else {
                family.fighters().add(fighter);
                family.labels().add(split[1]);
            }
        }
        Map<String, List<Family>> out = new LinkedHashMap<>();
        // The per-era maps are needed only for stem lookup; the result keeps just their values, in
        // insertion order.
        byEra.forEach((era, families) -> out.put(era, new ArrayList<>(families.values())));
        return out;
    }

    /**
     * Groups already era-keyed fighters into families. Eras without fighters are left out.
     */
    public static Map<String, List<Family>> sortInto(Map<String, List<String>> eras) {
        Map<String, List<Family>> out = new LinkedHashMap<>();
        // Era keys are used exactly as given and never passed through eraOf.
        eras.forEach((era, fighters) -> {
            Map<String, Family> families = new LinkedHashMap<>();
            for (String fighter : fighters) {
                String[] split = split(fighter);
                Family family = families.get(split[0]);
                if (family == null) {
                    families.put(split[0], new Family(split[0],
                            new ArrayList<>(List.of(fighter)), new ArrayList<>(List.of(split[1]))));
                } else {
                    family.fighters().add(fighter);
                    family.labels().add(split[1]);
                }
            }
            // An era whose list is empty yields no families and is omitted from the result.
            if (!families.isEmpty()) out.put(era, new ArrayList<>(families.values()));
        });
        return out;
    }

    /** Splits a name like {@code saga_goku_ssj2} into {stem, label}. The stem loses its form and era suffixes. */
    public static String[] split(String fighter) {
        // Only the leading "saga_" is removed; any other prefix stays in the stem.
        String rest = fighter.startsWith("saga_") ? fighter.substring(5) : fighter;
        List<String> parts = new ArrayList<>();
        // Stacked forms like goku_ssg3_fp peel apart into two labels.
        boolean again = true;
        // Each pass strips the first FORMS entry, in array order, that matches the end, then
        // starts over. For example, "goku_ssg3_fp" loses "_fp" and then "_ssg3", leaving stem
        // "goku" and label "Super Saiyan Grade 3 Full Power".
        while (again) {
            again = false;
            for (String[] form : FORMS) {
                // The strict length check means a suffix is never stripped when it is the whole
                // remaining name, so the stem always keeps at least one character.
                if (rest.length() > form[0].length() && rest.endsWith(form[0])) {
                    parts.add(0, form[1]);
                    rest = rest.substring(0, rest.length() - form[0].length());
                    again = true;
                    break;
                }
            }
        }
        // Era suffixes are dropped from the stem: cell_early_perfect groups as cell.
        for (String era : ERAS) {
            // This is a single pass in ERAS order, so each era suffix is removed at most once. For
            // example, "x_end_namek" loses only "_namek", because "_end" was checked while it was
            // not yet at the end.
            if (rest.length() > era.length() && rest.endsWith(era)) {
                rest = rest.substring(0, rest.length() - era.length());
            }
        }
        // A name with no form suffix gets the label "Base".
        return new String[] {rest, parts.isEmpty() ? "Base" : String.join(" ", parts)};
    }

    /** Display name of a fighter's saga era; {@code "Other"} when the saga is unknown or not listed. */
    public static String eraOf(String fighter) {
        // Any saga not in the switch falls through to "Other", the same as a null saga.
        String saga = BattlePower.sagaOf(fighter);
        if (saga == null) return "Other";
        return switch (saga) {
            case "saga_dball" -> "Dragon Ball";
            case "saga_frieza" -> "Saiyan & Frieza";
            case "saga_android" -> "Android & Cell";
            case "saga_future" -> "Future";
            case "saga_buu" -> "Buu";
            case "saga_black" -> "Goku Black";
            case "saga_gt" -> "GT";
            case "saga_u6" -> "Universe 6";
            case "saga_beerus" -> "Battle of Gods";
            case "saga_moro" -> "Galactic Patrol";
            case "saga_rof" -> "Resurrection F";
            case "saga_granolah" -> "Granolah";
            case "saga_top" -> "Tournament of Power";
            case "saga_movies" -> "Movies";
            default -> "Other";
        };
    }

    /** Strips a known pack prefix and title-cases the words: "cl_demigra" -> "Demigra". */
    public static String prettify(String familyId) {
        String rest = familyId;
        for (String prefix : new String[] {"gt_", "mv_", "tk_", "cl_", "rof_",
                "u2_", "u3_", "u4_", "u6_", "u9_", "u10_", "u11_"}) {
            // Only the first matching prefix is removed: "gt_mv_x" becomes "mv_x" and ends as "Mv
            // X".
            if (rest.startsWith(prefix)) { rest = rest.substring(prefix.length()); break; }
        }
        StringBuilder out = new StringBuilder();
        for (String word : rest.split("_")) {
            // Empty pieces from doubled or edge underscores are skipped, so no extra spaces
            // appear.
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // The rest of each word is lowercased, so "tk_king_COLD" becomes "King Cold".
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
