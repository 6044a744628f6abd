/*
 * Maps an absorbed being's entity id path to the armor set worn while that being's look is active.
 * The static block fills BY_ENTITY through put, which checks each path with
 * AbsorptionEligibility.isFighterPath and rejects duplicates. A bad table entry therefore throws
 * during class initialization, and the class fails to load. outfitFor lowercases the path, prefers
 * the exact entry, and consults BY_RACE only for the ambient fighter. The map is many-to-one;
 * allArmorSets gathers the distinct set names from both maps.
 */
package com.cysator.majin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The armor set a player wears while transformed into an absorbed being, keyed by the absorbed
 * entity's id path. Races are the fallback for the ambient fighter entity only; anything else
 * without an entry has no outfit.
 */
public final class AbsorptionOutfits {
    /** Individual beings by absorbed entity id path. */
    private static final Map<String, String> BY_ENTITY = new HashMap<>();

    /** Armor sets by race, for when {@code ambient_fighter} turns up. */
    private static final Map<String, String> BY_RACE = new HashMap<>();

    /** The entity id path of the ambient fighter. */
    private static final String LIVING_WORLD_FIGHTER = "ambient_fighter";

    static {
        // Keys must be lowercase: outfitFor lowercases its argument before the lookup, while put
        // stores paths as given, so an uppercase key could never be found.
        put("saga_raditz", "raditz_armor");
        put("saga_turles", "turles_armor");
        put("saga_vegeta", "vegeta_saiyan_armor");
        put("saga_vegeta_namek", "vegeta_namek_armor");
        // Variants of one id stem share a set, so switching between these absorbed entries keeps
        // the same armor.
        put("saga_vegeta_mid_base", "vegeta_z_armor");
        put("saga_vegeta_mid_ssj", "vegeta_z_armor");
        put("saga_vegeta_mid_ssg2", "vegeta_z_armor");
        put("saga_vegeta_end_base", "vegeta_buu_armor");
        put("saga_vegeta_end_ssj", "vegeta_buu_armor");
        put("saga_vegeta_end_ssj2", "vegeta_buu_armor");
        put("saga_vegeta_majin", "vegeta_buu_armor");
        put("saga_ozaruvegeta", "vegeta_saiyan_armor");
        put("saga_goku_early", "goku_armor");
        put("saga_goku_early_noweights", "goku_armor");
        put("saga_goku_mid_base", "goku_armor");
        put("saga_goku_mid_ssj", "goku_armor");
        put("saga_goku_end_base", "goku_armor");
        put("saga_goku_end_ssj", "goku_armor");
        put("saga_goku_end_ssj2", "goku_armor");
        put("saga_goku_end_ssj3", "goku_armor");
        put("saga_ginyu_goku", "goku_armor");
        // The table matches exact paths only; there is no prefix or stem inference, and an id need
        // not map to the set named after its own stem.
        put("saga_kid_gohan", "piccolo_armor");
        put("saga_gohan_mid_base", "goku_armor");
        put("saga_gohan_mid_ssj", "goku_armor");
        put("saga_gohan_mid_ssj2", "goku_armor");
        put("saga_gohan_end_base", "goku_armor");
        put("saga_gohan_end_ssj", "goku_armor");
        put("saga_gohan_end_ssj2", "goku_armor");
        put("saga_gohan_end_ultimate", "goku_armor");
        put("saga_fgohan_base", "future_gohan_armor");
        put("saga_fgohan_ssj", "future_gohan_armor");
        put("saga_goten", "goten_armor");
        put("saga_goten_ssj", "goten_armor");
        put("saga_kid_trunks", "trunks_kid_armor");
        put("saga_kid_trunks_ssj", "trunks_kid_armor");
        put("saga_ftrunks_base", "trunks_z_armor");
        put("saga_ftrunks_ssj", "trunks_z_armor");
        put("saga_ftrunks_ssg3", "vegeta_z_armor");
        put("saga_ftrunks_kid_base", "capsule_corp_armor");
        put("saga_ftrunks_kid_ssj", "capsule_corp_armor");
        put("saga_broly_base", "broly_z_armor");
        put("saga_broly_ssj", "broly_z_armor");
        put("saga_broly_lssj", "broly_z_armor");
        put("saga_broly_ssj_restricted", "broly_z_armor");
        put("saga_piccolo", "piccolo_armor");
        put("saga_piccolo_kami", "piccolo_armor");
        put("saga_nail", "warrior_clan_armor");
        put("saga_slug", "slug_armor");
        put("saga_slug_giant", "slug_armor");
        // Paths without the saga_ prefix are accepted the same way, as long as isFighterPath
        // passes them.
        put("namek_warrior", "warrior_clan_armor");
        put("namek_trader", "dragon_clan_armor");
        put("cc_namekian", "age1000_armor");

        // -- Androids.
        put("saga_a13", "a13_armor");
        // Each put is checked, so adding an excluded path such as "shenron" or a master_ id would
        // stop the class from loading.
        put("saga_super_a13", "a13_armor");
        put("saga_a14", "a14_armor");
        put("saga_a16", "a16_armor");
        put("saga_a17", "a17_armor");
        put("saga_a18", "a18_armor");
        put("saga_drgero", "a20_armor");

        put("saga_buufat", "majin_buu_armor");
        put("mini_buu", "majin_buu_armor");
        put("saga_evilbuu", "evil_buu_armor");
        put("saga_superbuu", "super_buu_armor");
        put("saga_superbuu_gohan", "goku_armor");
        put("saga_superbuu_gotenks", "gogeta_armor");
        put("saga_superbuu_piccolo", "super_buu_armor");
        put("saga_krillin", "goku_armor");

        put("saga_tien_early", "tien_armor");
        put("saga_chaoz", "chaoz_armor");
        put("saga_videl", "videl_armor");
        put("saga_bulma", "capsule_corp_armor");

        put("saga_shin", "shin_armor");
        put("saga_kibito", "kibito_armor");

        // -- Ginyu Force.
        put("saga_ginyu", "vegeta_namek_armor");
        put("saga_jeice", "vegeta_namek_armor");
        put("saga_burter", "vegeta_namek_armor");
        put("saga_recoome", "vegeta_namek_armor");
        put("saga_guldo", "vegeta_namek_armor");

        // -- Frieza's men.
        put("saga_dodoria", "vegeta_namek_armor");
        put("saga_zarbon", "vegeta_namek_armor");
        put("saga_zarbont1", "vegeta_namek_armor");
        put("saga_cui", "vegeta_namek_armor");
        put("saga_friezasoldier01", "vegeta_namek_armor");
        put("saga_friezasoldier03", "vegeta_namek_armor");

        // -- Cooler's soldiers.
        put("saga_salza", "cooler_soldier_armor");
        put("saga_dore", "cooler_soldier_armor");
        put("saga_neiz", "cooler_soldier_armor");

        // -- Fusions.
        put("saga_gotenks", "gogeta_armor");
        put("saga_gotenks_ssj", "gogeta_armor");
        put("saga_gotenks_ssj3", "gogeta_armor");
        put("saga_vegetto_base", "vegetto_armor");
        put("saga_vegetto_ssj", "vegetto_armor");

        // Race entries go straight into BY_RACE without the put checks, because races are not
        // entity paths. They must still be lowercase, since outfitFor lowercases the race before
        // the lookup.
        BY_RACE.put("namekian", "warrior_clan_armor");
        BY_RACE.put("human", "fighter_armor");
        BY_RACE.put("majin", "majin_buu_armor");
    }

    private AbsorptionOutfits() {
    }

    /** Adds one entry; rejects entities that can never be absorbed and duplicate entries. */
    private static void put(String entityPath, String armorSet) {
        if (!AbsorptionEligibility.isFighterPath(entityPath)) {
            throw new IllegalStateException("Outfit for an entity that can never be absorbed: " + entityPath);
        }
        // HashMap.put returns the previous value, so a non-null result means this path was already
        // listed; the table is rejected rather than letting the later entry silently win.
        if (BY_ENTITY.put(entityPath, armorSet) != null) {
            throw new IllegalStateException("Duplicate outfit entry: " + entityPath);
        }
    }

    /**
     * The armor set for this entity, or null when it has none. The entity id wins; the race only
     * answers for the ambient fighter.
     */
    public static String outfitFor(String entityPath, String race) {
        // A null path becomes the empty string, which has no entry and is not the ambient fighter,
        // so the result is null.
        String path = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);

        String exact = BY_ENTITY.get(path);
        if (exact != null) {
            return exact;
        }

        // Example: ("ambient_fighter", "Human") finds no exact entry and returns fighter_armor.
        // ("saga_raditz", "human") returns raditz_armor without looking at the race. An unlisted
        // race returns null.
        if (LIVING_WORLD_FIGHTER.equals(path)) {
            return BY_RACE.get(race == null ? "" : race.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Counts distinct entity paths that have an outfit; races are not counted.
     */
    public static int mappedEntities() {
        return BY_ENTITY.size();
    }

    /** Every armor set referenced by an entity or a race. */
    public static java.util.Collection<String> allArmorSets() {
        // Builds a new HashSet on each call, so a set name shared by several entries appears once
        // and changes to the result never reach the maps.
        Set<String> all = new HashSet<>(BY_ENTITY.values());
        all.addAll(BY_RACE.values());
        return all;
    }
}
