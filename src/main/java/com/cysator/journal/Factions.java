/*
 * Holds a fixed table of twelve factions, one per universe, each with two colours, a champion
 * entity id, a three-entry wants array and a pool of hireling entity ids. of maps a universe
 * number to its faction and falls back to universe 7 for anything outside 1..12, so it never
 * returns the empty slot 0. rank turns standing points into a level using the ascending STANDING
 * thresholds.
 */
package com.cysator.journal;

/**
 * Compagini, una per universo da 1 a 12.
 */
public final class Factions {

    /**
     * Indices of the kinds, in the same order as the KINDS keys.
     */
    public static final int MARK = 0;
    public static final int BANNER = 1;
    public static final int VIGIL = 2;
    public static final int SURVEY = 3;
    public static final int PROVING = 4;

    public static final String[] KINDS = {"mark", "banner", "vigil", "survey", "proving"};

    public static final int TRUSTED = 2;
    public static final int SWORN = 3;
    public static final int BEARER = 4;

    /**
     * Una compagine.
     *
     * @param id          chiave della compagine
     * @param rgbA        tinta di base
     * @param rgbB        tinta di rinforzo
     * @param champion    figura del campione
     * @param gang        figure da cui si pescano gli scagnozzi
     */
    public record Faction(int universe, String id, int rgbA, int rgbB, String champion,
                          int[] wants, String[] gang) {

        /** Chiave di traduzione del nome della compagine. */
        public String key() {
            return "faction.cysator." + id;
        }
    }

    /**
     * Hireling pools are shared by several factions. Their ids are resolved only at spawn time,
     * and an unregistered one simply yields no hireling.
     */
    private static final String[] SOLDIERS = {
            "dragonminez:saga_friezasoldier01", "dragonminez:saga_friezasoldier02",
            "dragonminez:saga_friezasoldier03"};
    private static final String[] RIBBON = {
            "dragonminez:red_ribbon_soldier", "cysator:saga_cl_red_ribbon_soldier_gunner",
            "cysator:saga_cl_red_ribbon_soldier_bazooka"};
    private static final String[] RAIDERS = {
            "dragonminez:saga_morosoldier", "dragonminez:saga_slug_soldier",
            "cysator:saga_heeter_soldier"};

    /** Indicizzate per universo; la posizione 0 è vuota. */
    private static final Faction[] ALL = {
            null,
            new Faction(1, "assize", 0xFFD35A, 0xFFF6E0, "cysator:saga_angel_awamo",
                    new int[]{0, 1, 3}, SOLDIERS),
            new Faction(2, "chorus", 0xFF8FB8, 0xFFD27A, "cysator:saga_u2_ribrianne",
                    new int[]{2, 0, 3}, RIBBON),
            new Faction(3, "cogwright", 0x9FB4C8, 0x3FD6C2, "cysator:saga_u3_paparoni",
                    new int[]{3, 0, 2}, RIBBON),
            new Faction(4, "veiled", 0xA06BFF, 0x4B3A7A, "cysator:saga_u4_ganos_true",
                    new int[]{0, 0, 3}, RAIDERS),
            new Faction(5, "saltwind", 0xE3C27A, 0x4FCFA0, "cysator:saga_angel_cukatail",
                    new int[]{3, 1, 0}, RAIDERS),
            new Faction(6, "wardens", 0x5FA8FF, 0xD5DCEC, "cysator:saga_hit",
                    new int[]{0, 1, 2}, SOLDIERS),
            new Faction(7, "homeward", 0xFF9A3C, 0x4A90E2, "cysator:saga_cl_jackie_chun3",
                    new int[]{2, 0, 3}, RIBBON),
            new Faction(8, "archive", 0x7C8BE9, 0xF2ECD8, "cysator:saga_angel_korn",
                    new int[]{3, 2, 0}, SOLDIERS),
            new Faction(9, "gutterfang", 0xD0683E, 0x9AA3B0, "cysator:saga_u9_bergamo",
                    new int[]{1, 0, 2}, RAIDERS),
            new Faction(10, "lotus", 0x6BD06A, 0x8A93A0, "cysator:saga_u10_obni",
                    new int[]{2, 0, 1}, SOLDIERS),
            new Faction(11, "dawnshield", 0xFF4D4D, 0xFFF4F0, "cysator:saga_tk_toppo",
                    new int[]{2, 1, 0}, RAIDERS),
            new Faction(12, "farseer", 0x7A6CFF, 0x4FE3FF, "cysator:saga_angel_martinu",
                    new int[]{3, 2, 0}, RIBBON),
    };

    private Factions() {
    }

    public static boolean valid(int universe) {
        // This range matches the filled slots of ALL, 1 to 12.
        return universe >= 1 && universe <= 12;
    }

    /** La compagine dell'universo; per un universo non valido, quella del 7. */
    public static Faction of(int universe) {
        // Example: universe 0 or 13 both give the homeward faction of universe 7.
        return ALL[valid(universe) ? universe : 7];
    }

    /** Il grado più alto raggiunto con i punti dati. */
    public static int rank(int points) {
        // The loop keeps the last threshold reached, which relies on STANDING rising. Example: 10
        // points pass 0, 3 and 8, giving rank 2; 30 or more gives 4; a negative value stays at 0.
        int rank = 0;
        for (int i = 0; i < STANDING.length; i++) {
            if (points >= STANDING[i]) rank = i;
        }
        return rank;
    }

    /** Punti minimi per ogni grado. */
    public static final int[] STANDING = {0, 3, 8, 16, 30};
}
