/*
 * Holds two fixed lookup tables that the static initializer fills once: one maps each entity id to
 * a battle power and the other maps each id to a saga key. A fixed set of ids is also kept whose
 * power is flagged unreadable. Every public lookup lower-cases its argument with the root locale
 * before reading, so every key is written in lower case and a mixed-case path such as
 * "Saga_Raditz" still resolves. The two tables are independent: an id can have a power and no
 * saga, a saga and no power, or both. Nothing writes to the tables after class initialization, and
 * all() hands out a read-only view of the power table only.
 */
package com.cysator.battlepower;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Battle power and saga lookup by entity id, keyed by lower-case entity path.
 */
public final class BattlePower {

    /**
     * Maps each lower-case entity id to its power. A LinkedHashMap keeps the order of the put
     * calls below, and all() iterates in that order, which is not sorted by power. It must be
     * declared above the static block, because static initializers run in text order and the block
     * would otherwise write into a null map. Class initialization finishes before any static
     * lookup can run, and nothing writes to this map afterwards.
     */
    private static final Map<String, Long> VALUES = new LinkedHashMap<>();

    /**
     * Entities whose battle power is flagged as unreadable.
     */
    private static final Set<String> UNREADABLE = Set.of(
            "saga_beerus", "saga_whis");

    /**
     * Saga key each entity belongs to.
     */
    private static final Map<String, String> SAGA = new LinkedHashMap<>();

    static {
        // Each put rejects an id already present, so adding an entry that is already listed makes
        // class initialization fail instead of silently replacing the earlier value. Ids must be
        // written in lower case: lookups lower-case their argument, so an entry containing an
        // upper-case letter could never be found.
        put("saga_cl_android8", 32L);
        put("saga_cl_chiaotzu2", 32L);
        put("saga_cl_commander_red", 32L);
        put("saga_cl_jackie_chun2", 32L);
        put("saga_cl_jackie_chun3", 32L);
        put("saga_cl_mai_mecha", 32L);
        put("saga_cl_master_shen", 32L);
        put("saga_cl_piano", 32L);
        put("saga_cl_pilaf_mecha", 32L);
        put("saga_cl_pilaf_mecha_combined", 32L);
        put("saga_cl_shu_mecha", 32L);
        // Ids without the saga_ prefix, such as this one and the robot entries, are stored and
        // looked up in exactly the same way. No method here depends on the prefix.
        put("bandit", 145L);
        put("saga_cl_chiaotzu", 145L);
        put("saga_cl_tien", 180L);
        put("saga_raditz", 1500L);
        put("saga_krillin", 1770L);
        put("saga_friezasoldier01", 1800L);
        put("saga_friezasoldier02", 2400L);
        put("saga_kid_gohan", 2800L);
        put("saga_friezasoldier03", 3200L);
        put("saga_nappa", 4000L);
        put("saga_goku_early", 8000L);
        put("saga_guldo", 10000L);
        put("saga_goku_early_noweights", 12000L);
        put("saga_cui", 18000L);
        put("saga_ginyu_goku", 18000L);
        put("saga_king_cold", 18000L);
        put("saga_shin", 18000L);
        put("saga_vegeta", 18000L);
        put("saga_dodoria", 22000L);
        put("saga_zarbon", 23000L);
        put("saga_vegeta_namek", 24000L);
        put("saga_zarbont1", 30000L);
        put("saga_burter", 40000L);
        put("saga_jeice", 40000L);
        put("saga_recoome", 40000L);
        put("saga_nail", 42000L);
        put("saga_ginyu", 120000L);
        put("saga_ozaruvegeta", 180000L);
        put("saga_frieza_first", 530000L);
        put("saga_frieza_second", 1000000L);
        put("saga_frieza_third", 2000000L);
        put("saga_a13", 55000000L);
        put("saga_a14", 55000000L);
        put("saga_a15", 55000000L);
        put("saga_a19", 55000000L);
        put("saga_fgohan_base", 55000000L);
        put("saga_super_a13", 55000000L);
        put("saga_cooler", 470000000L);
        put("saga_dabura", 1000000000L);
        put("saga_goten", 1000000000L);
        put("saga_kibito", 1000000000L);
        put("saga_paikuhan", 1000000000L);
        put("saga_spopovitch", 1000000000L);
        put("saga_a16", 1600000000L);
        // From here on, values exceed Integer.MAX_VALUE (2147483647), so the L suffix is required
        // for these literals to compile. Earlier values, such as 1600000000 just above, would
        // still widen correctly to long if written without it.
        put("saga_fgohan_ssj", 2750000000L);
        put("saga_bido", 3200000000L);
        put("saga_bio_broly", 3200000000L);
        put("saga_bio_broly_giant", 3200000000L);
        put("saga_bojack", 3200000000L);
        put("saga_broly_ssj_restricted", 3200000000L);
        put("saga_bujin", 3200000000L);
        put("saga_dore", 3200000000L);
        put("saga_dr_wheelo", 3200000000L);
        put("saga_garlick_jr", 3200000000L);
        put("saga_garlick_jr_transformed", 3200000000L);
        put("saga_gete_robot", 3200000000L);
        put("saga_hirudegarn", 3200000000L);
        put("saga_hirudegarn_incomplete1", 3200000000L);
        put("saga_hirudegarn_incomplete2", 3200000000L);
        put("saga_janemba_fat", 3200000000L);
        put("saga_metal_cooler", 3200000000L);
        put("saga_metal_cooler_core", 3200000000L);
        put("saga_neiz", 3200000000L);
        put("saga_paragus", 3200000000L);
        put("saga_salza", 3200000000L);
        put("saga_slug", 3200000000L);
        put("saga_super_hirudegarn", 3200000000L);
        put("saga_turles", 3200000000L);
        put("saga_zangya", 3200000000L);
        put("saga_bojack_fp", 6400000000L);
        put("saga_broly_base", 8000000000L);
        put("saga_buufat", 12000000000L);
        put("saga_evilbuu", 13000000000L);
        put("saga_kidbuu", 22000000000L);
        put("saga_broly_ssj", 30000000000L);
        put("saga_superbuu_gohan", 32000000000L);
        put("saga_super_janemba", 38000000000L);
        put("saga_goten_ssj", 50000000000L);
        put("saga_tk_kale", 50000000000L);
        put("saga_tk_caulifla", 55000000000L);
        put("saga_rof_sorbet", 260000000000L);
        put("saga_tk_toppo_god", 800000000000L);
        put("saga_god_arak", 900000000000L);
        put("saga_god_belmod", 900000000000L);
        put("saga_god_giin", 900000000000L);
        // Entries need not be ordered by value even within a group. Here a value of 28000000000000
        // sits between entries of 900000000000. Lookups are by key, so only the iteration order
        // seen through all() reflects this placement.
        put("saga_god_heles", 28000000000000L);
        put("saga_god_iwan", 900000000000L);
        put("saga_god_liquiir", 26000000000000L);
        put("saga_god_mosco", 900000000000L);
        put("saga_god_quitela", 900000000000L);
        put("saga_god_rumsshi", 30000000000000L);
        put("saga_god_sidra", 900000000000L);
        put("saga_u6_champa", 900000000000L);
        put("saga_angel_awamo", 36000000000000L);
        put("saga_angel_camparri", 40000000000000L);
        put("saga_angel_cognac", 42000000000000L);
        put("saga_angel_cukatail", 44000000000000L);
        put("saga_angel_korn", 46000000000000L);
        put("saga_angel_kusu", 50000000000000L);
        put("saga_angel_marcarita", 54000000000000L);
        put("saga_angel_martinu", 58000000000000L);
        put("saga_angel_mohito", 48000000000000L);
        put("saga_angel_sour", 38000000000000L);
        put("saga_u6_vados", 34000000000000L);
        put("saga_gp_daishinkan", 75000000000000L);
        put("saga_gp_zenoguard", 65000000000000L);
        put("robot1", 850L);
        put("saga_goku_mid_base", 90000L);
        put("saga_ftrunks_base", 45000000L);
        put("saga_gohan_mid_base", 45000000L);
        put("saga_ftrunks_kid_base", 50000000L);
        put("saga_vegeta_mid_base", 55000000L);
        put("saga_goku_mid_ssj", 150000000L);
        put("saga_ftrunks_kid_ssj", 260000000L);
        put("saga_drgero", 850000000L);
        put("saga_cell_imperfect", 1400000000L);
        put("saga_piccolo_kami", 1800000000L);
        put("saga_ftrunks_ssj", 2200000000L);
        put("saga_gohan_mid_ssj", 2250000000L);
        put("saga_vegeta_mid_ssj", 2500000000L);
        put("saga_cell_semiperfect", 2700000000L);
        put("saga_ftrunks_ssg3", 5000000000L);
        put("saga_gohan_mid_ssj2", 9000000000L);
        // The list restarts from lower values at several points, such as 1650000000 here after
        // 9000000000 just above. Moving lines therefore changes the order all() reports but never
        // a lookup result.
        put("saga_a18", 1650000000L);
        put("saga_a17", 1700000000L);
        put("saga_kid_trunks", 20000000L);
        put("saga_babidi", 25000000L);
        put("saga_gohan_end_base", 50000000L);
        put("saga_vegeta_end_base", 55000000L);
        put("saga_goku_end_base", 60000000L);
        put("saga_videl", 75000000L);
        put("saga_kid_trunks_ssj", 1000000000L);
        put("saga_puipui", 1500000000L);
        put("saga_gohan_end_ssj", 2500000000L);
        put("saga_yakon", 2500000000L);
        put("saga_vegeta_end_ssj", 2750000000L);
        put("saga_goku_end_ssj", 3000000000L);
        put("saga_gohan_end_ssj2", 5000000000L);
        put("saga_vegeta_end_ssj2", 5500000000L);
        put("saga_goku_end_ssj2", 6000000000L);
        put("saga_gotenks", 6200000000L);
        put("saga_vegeta_majin", 7000000000L);
        put("saga_gotenks_ssj", 9000000000L);
        put("saga_gohan_end_ultimate", 18000000000L);
        put("saga_superbuu", 20000000000L);
        put("saga_gotenks_ssj3", 21000000000L);
        put("saga_goku_end_ssj3", 24000000000L);
        put("saga_superbuu_piccolo", 24000000000L);
        put("saga_superbuu_gotenks", 28500000000L);
        put("saga_vegetto_base", 30000000000L);
        put("saga_vegetto_ssj", 75000000000L);
        // The smallest power in the table is 10, here, and every listed value is positive. A
        // result of zero from of therefore always means the id is not listed.
        put("saga_cl_pilaf", 10L);
        put("red_ribbon_soldier", 12L);
        put("saga_cl_bacterian", 15L);
        put("saga_cl_invisible_man", 20L);
        put("saga_cl_man_wolf", 23L);
        put("saga_cl_vampire", 25L);
        put("saga_cl_nam", 28L);
        put("saga_cl_giran", 30L);
        put("saga_cl_mummy", 32L);
        put("saga_cl_pamput", 35L);
        put("saga_cl_devil", 40L);
        put("saga_cl_ninja_murasaki", 45L);
        put("saga_cl_colonel_violet", 50L);
        put("saga_cl_colonel_silver", 60L);
        put("saga_cl_general_white", 64L);
        put("saga_cl_officer_black", 70L);
        put("saga_cl_general_blue", 75L);
        put("saga_cl_buyon", 80L);
        put("saga_cl_grandpa_gohan", 100L);
        put("saga_cl_officer_black2", 105L);
        put("saga_cl_major_metallitron", 110L);
        put("saga_cl_king_chappa", 120L);
        put("saga_cl_jackie_chun", 139L);
        put("saga_cl_cymbal", 150L);
        put("saga_cl_tambourine", 190L);
        put("saga_cl_mercenary_tao", 210L);
        put("saga_cl_drum", 240L);
        put("saga_cl_mercenary_tao2", 250L);
        put("saga_cl_king_piccolo", 260L);
        put("saga_cl_king_piccolo2", 260L);
        put("saga_cl_giant_piccolo", 329L);
        put("saga_chaoz", 610L);
        put("saga_cl_saiyan1", 900L);
        put("saga_cl_saiyan2", 900L);
        put("saga_ozaru", 1480L);
        // Different ids may share a value, as this id and the one above both hold 1480. Only a
        // repeated id is rejected by put, never a repeated number.
        put("saga_yamcha", 1480L);
        put("saga_tien_early", 1830L);
        put("saga_piccolo", 3500L);
        put("robot3", 2000L);
        put("saga_frieza_fp", 120000000L);
        put("saga_gt_ledgic", 8000000000L);
        put("saga_gt_luud", 12000000000L);
        put("saga_gt_luud_fp", 18000000000L);
        put("saga_gt_rilldo", 25000000000L);
        put("saga_gt_rilldo_meta", 35000000000L);
        put("saga_gt_dragon2", 41000000000L);
        put("saga_gt_dragon3", 48000000000L);
        put("saga_gt_baby", 55000000000L);
        put("saga_gt_dragon5", 56000000000L);
        put("saga_gt_dragon5fp", 64000000000L);
        put("saga_gt_baby2", 70000000000L);
        put("saga_gt_dragon6", 72000000000L);
        put("saga_gt_dragon6t", 80000000000L);
        put("saga_gt_baby_ssj", 85000000000L);
        put("saga_gt_dragon7", 88000000000L);
        put("saga_gt_baby_ssj2", 95000000000L);
        put("saga_gt_dragon7pan", 96000000000L);
        put("saga_gt_super17", 100000000000L);
        put("saga_gt_dragon7t", 104000000000L);
        put("saga_gt_baby_oozaru", 110000000000L);
        put("saga_gt_dragon4", 112000000000L);
        put("saga_gt_dragon4fp", 118000000000L);
        put("saga_gt_syn", 124000000000L);
        put("saga_gt_omega", 130000000000L);
        put("robot2", 1400L);
        // This id and the next are also in the unreadable set, yet they hold ordinary values here.
        // The method of never consults that set, so it still returns these numbers, and only
        // unreadable reports the flag.
        put("saga_beerus", 25000000000000L);
        put("saga_whis", 64000000000000L);
        put("saga_rof_shisami", 7000000000L);
        put("saga_rof_tagoma", 15000000000L);
        put("saga_rof_golden_frieza", 190000000000L);
        put("saga_u6_frost", 25000000000L);
        put("saga_u6_botamo", 42000000000L);
        put("saga_u6_cabba", 45000000000L);
        put("saga_u6_magetta", 58000000000L);
        put("saga_u6_frost_final", 140000000000L);
        put("saga_hit", 290000000000L);
        put("saga_u6_cabba_ssj", 2250000000000L);
        put("saga_zamasu", 150000000000L);
        put("saga_goku_black", 450000000000L);
        put("saga_goku_black_rose", 1200000000000L);
        put("saga_zamasu_fused", 1600000000000L);
        put("saga_zamasu_fused2", 2400000000000L);
        put("saga_u9_bergamo", 120000000000L);
        put("saga_u10_murichim", 155000000000L);
        put("saga_u10_napapa", 165000000000L);
        put("saga_tk_rylibeu", 175000000000L);
        put("saga_u9_hop", 185000000000L);
        put("saga_u9_sorrel", 195000000000L);
        put("saga_u4_shosa", 205000000000L);
        put("saga_u4_dercori", 215000000000L);
        put("saga_u2_kakunsa", 260000000000L);
        put("saga_u2_rozie", 275000000000L);
        put("saga_u9_basil", 295000000000L);
        put("saga_u9_lavender", 305000000000L);
        put("saga_u3_narirama", 320000000000L);
        put("saga_u3_panchia", 335000000000L);
        put("saga_u3_borareta", 350000000000L);
        put("saga_u3_koitsukai", 365000000000L);
        put("saga_u4_majora", 385000000000L);
        put("saga_u11_cocotte", 395000000000L);
        put("saga_u11_kunshi", 410000000000L);
        put("saga_tk_katopesla", 425000000000L);
        put("saga_u2_ribrianne", 500000000000L);
        put("saga_u4_ganos", 560000000000L);
        put("saga_u4_ganos_true", 600000000000L);
        put("saga_u3_biarra", 630000000000L);
        put("saga_tk_kefla", 650000000000L);
        put("saga_u3_paparoni", 660000000000L);
        put("saga_u11_kahseral", 690000000000L);
        put("saga_u10_obni", 720000000000L);
        put("saga_u3_koichiarator", 755000000000L);
        put("saga_u3_anilaza", 820000000000L);
        put("saga_tk_dyspo", 1000000000000L);
        put("saga_tk_toppo", 1060000000000L);
        put("saga_gogeta_blue", 1200000000000L);
        put("saga_jiren", 1200000000000L);
        put("saga_jiren_fp", 1400000000000L);
        put("saga_tk_kale_ssj", 2500000000000L);
        put("saga_tk_caulifla_ssj", 2750000000000L);
        put("saga_tk_kefla_ssj", 3000000000000L);
        put("saga_mv_paragus", 140000000L);
        put("saga_slug_giant", 2000000000L);
        put("saga_gokua", 3200000000L);
        put("saga_cooler_5ta", 4700000000L);
        put("saga_gogeta_base", 30000000000L);
        put("saga_broly_lssj", 90000000000L);
        put("saga_gogeta_ssj", 120000000000L);
        put("saga_mv_broly_base", 120000000000L);
        put("saga_mv_broly_wrath", 300000000000L);
        put("saga_mv_gamma1", 700000000000L);
        put("saga_mv_broly_ssj", 750000000000L);
        put("saga_mv_gamma2", 750000000000L);
        put("saga_mv_cell_max", 1600000000000L);
        put("saga_mv_broly_lssj", 3000000000000L);
        put("saga_morosoldier", 900000000000L);
        put("saga_saganbo", 3200000000000L);
        put("saga_seven_three", 3600000000000L);
        put("saga_moro", 4400000000000L);
        put("saga_moro_unveiled", 5600000000000L);
        put("saga_moro_full", 7500000000000L);
        put("saga_heeter_soldier", 1500000000000L);
        put("saga_macki", 5200000000000L);
        put("saga_oil", 6200000000000L);
        put("saga_elec", 6800000000000L);
        put("saga_granolah", 8800000000000L);
        put("saga_gas", 9400000000000L);
        put("saga_granolah_wish", 12500000000000L);
        put("saga_gas_wished", 14500000000000L);
        put("saga_gas_berserk", 18000000000000L);
        put("saga_black_frieza", 24000000000000L);
        put("saga_frieza_base", 60000000L);
        put("saga_cell_jr", 250000000L);
        put("saga_mecha_frieza", 254139508L);
        put("saga_vegeta_mid_ssg2", 4500000000L);
        put("saga_cell_perfect", 6000000000L);
        put("saga_cell_superperfect", 10000000000L);

        // Saga each entity belongs to; some entries have no battle power listed above.
        saga("bandit", "saga_frieza");
        saga("red_ribbon_soldier", "saga_dball");
        saga("robot1", "saga_android");
        // Several ids are mapped to a saga whose name differs from their own prefix. The key
        // stored is exactly the second argument, and no method derives a saga from the id text.
        saga("robot2", "saga_beerus");
        saga("robot3", "saga_gt");
        saga("saga_a17", "saga_future");
        saga("saga_a18", "saga_future");
        saga("saga_babidi", "saga_buu");
        // A saga key may equal an entity id: sagaOf("saga_beerus") returns "saga_beerus". This
        // class never looks saga keys up in the power table, so the overlap has no effect on of.
        saga("saga_beerus", "saga_beerus");
        saga("saga_broly_lssj", "saga_movies");
        saga("saga_cell_imperfect", "saga_android");
        saga("saga_cell_jr", "saga_gt");
        saga("saga_cell_semiperfect", "saga_android");
        saga("saga_cell_superperfect", "saga_gt");
        saga("saga_chaoz", "saga_dball");
        saga("saga_cl_bacterian", "saga_dball");
        saga("saga_cl_buyon", "saga_dball");
        saga("saga_cl_colonel_silver", "saga_dball");
        saga("saga_cl_colonel_violet", "saga_dball");
        saga("saga_cl_cymbal", "saga_dball");
        saga("saga_cl_devil", "saga_dball");
        saga("saga_cl_drum", "saga_dball");
        saga("saga_cl_general_blue", "saga_dball");
        saga("saga_cl_general_white", "saga_dball");
        saga("saga_cl_giant_piccolo", "saga_dball");
        saga("saga_cl_giran", "saga_dball");
        saga("saga_cl_grandpa_gohan", "saga_dball");
        saga("saga_cl_invisible_man", "saga_dball");
        saga("saga_cl_jackie_chun", "saga_dball");
        saga("saga_cl_king_chappa", "saga_dball");
        saga("saga_cl_king_piccolo", "saga_dball");
        saga("saga_cl_king_piccolo2", "saga_dball");
        saga("saga_cl_major_metallitron", "saga_dball");
        saga("saga_cl_man_wolf", "saga_dball");
        saga("saga_cl_mercenary_tao", "saga_dball");
        saga("saga_cl_mercenary_tao2", "saga_dball");
        saga("saga_cl_mummy", "saga_dball");
        saga("saga_cl_nam", "saga_dball");
        saga("saga_cl_ninja_murasaki", "saga_dball");
        saga("saga_cl_officer_black", "saga_dball");
        saga("saga_cl_officer_black2", "saga_dball");
        saga("saga_cl_pamput", "saga_dball");
        saga("saga_cl_pilaf", "saga_dball");
        saga("saga_cl_saiyan1", "saga_dball");
        saga("saga_cl_saiyan2", "saga_dball");
        saga("saga_cl_tambourine", "saga_dball");
        saga("saga_cl_vampire", "saga_dball");
        saga("saga_cooler_5ta", "saga_movies");
        saga("saga_drgero", "saga_android");
        saga("saga_frieza_first", "saga_frieza");
        saga("saga_frieza_fp", "saga_gt");
        saga("saga_frieza_second", "saga_frieza");
        saga("saga_frieza_third", "saga_frieza");
        saga("saga_friezasoldier01", "saga_frieza");
        saga("saga_friezasoldier02", "saga_frieza");
        saga("saga_friezasoldier03", "saga_frieza");
        saga("saga_ftrunks_base", "saga_android");
        saga("saga_ftrunks_kid_base", "saga_android");
        saga("saga_ftrunks_kid_ssj", "saga_android");
        saga("saga_ftrunks_ssg3", "saga_android");
        saga("saga_ftrunks_ssj", "saga_android");
        saga("saga_gogeta_base", "saga_movies");
        saga("saga_gogeta_blue", "saga_top");
        saga("saga_gogeta_ssj", "saga_movies");
        saga("saga_gohan_end_base", "saga_buu");
        saga("saga_gohan_end_ssj", "saga_buu");
        saga("saga_gohan_end_ssj2", "saga_buu");
        saga("saga_gohan_end_ultimate", "saga_buu");
        saga("saga_gohan_mid_base", "saga_android");
        saga("saga_gohan_mid_ssj", "saga_android");
        saga("saga_gohan_mid_ssj2", "saga_android");
        saga("saga_goku_black", "saga_black");
        saga("saga_goku_black_rose", "saga_black");
        saga("saga_goku_early", "saga_frieza");
        saga("saga_goku_early_noweights", "saga_frieza");
        saga("saga_goku_end_base", "saga_buu");
        saga("saga_goku_end_ssj", "saga_buu");
        saga("saga_goku_end_ssj2", "saga_buu");
        saga("saga_goku_end_ssj3", "saga_buu");
        saga("saga_goku_mid_base", "saga_android");
        saga("saga_goku_mid_ssj", "saga_android");
        saga("saga_gokua", "saga_movies");
        saga("saga_gotenks", "saga_buu");
        saga("saga_gotenks_ssj", "saga_buu");
        saga("saga_gotenks_ssj3", "saga_buu");
        saga("saga_gt_baby", "saga_gt");
        saga("saga_gt_baby2", "saga_gt");
        saga("saga_gt_baby_oozaru", "saga_gt");
        saga("saga_gt_baby_ssj", "saga_gt");
        saga("saga_gt_baby_ssj2", "saga_gt");
        saga("saga_gt_dragon2", "saga_gt");
        saga("saga_gt_dragon3", "saga_gt");
        saga("saga_gt_dragon4", "saga_gt");
        saga("saga_gt_dragon4fp", "saga_gt");
        saga("saga_gt_dragon5", "saga_gt");
        saga("saga_gt_dragon5fp", "saga_gt");
        saga("saga_gt_dragon6", "saga_gt");
        saga("saga_gt_dragon6t", "saga_gt");
        saga("saga_gt_dragon7", "saga_gt");
        saga("saga_gt_dragon7pan", "saga_gt");
        saga("saga_gt_dragon7t", "saga_gt");
        saga("saga_gt_ledgic", "saga_gt");
        saga("saga_gt_luud", "saga_gt");
        saga("saga_gt_luud_fp", "saga_gt");
        saga("saga_gt_omega", "saga_gt");
        saga("saga_gt_rilldo", "saga_gt");
        saga("saga_gt_rilldo_meta", "saga_gt");
        saga("saga_gt_super17", "saga_gt");
        saga("saga_gt_syn", "saga_gt");
        saga("saga_hit", "saga_u6");
        saga("saga_jiren", "saga_top");
        saga("saga_jiren_fp", "saga_top");
        saga("saga_kid_gohan", "saga_frieza");
        saga("saga_kid_trunks", "saga_buu");
        saga("saga_kid_trunks_ssj", "saga_buu");
        saga("saga_krillin", "saga_frieza");
        saga("saga_mv_broly_base", "saga_movies");
        saga("saga_mv_broly_lssj", "saga_movies");
        saga("saga_mv_broly_ssj", "saga_movies");
        saga("saga_mv_broly_wrath", "saga_movies");
        saga("saga_mv_cell_max", "saga_movies");
        saga("saga_mv_gamma1", "saga_movies");
        saga("saga_mv_gamma2", "saga_movies");
        saga("saga_mv_paragus", "saga_movies");
        saga("saga_morosoldier", "saga_moro");
        saga("saga_moro", "saga_moro");
        saga("saga_moro_unveiled", "saga_moro");
        saga("saga_moro_full", "saga_moro");
        saga("saga_saganbo", "saga_moro");
        saga("saga_seven_three", "saga_moro");
        saga("saga_heeter_soldier", "saga_granolah");
        saga("saga_macki", "saga_granolah");
        saga("saga_oil", "saga_granolah");
        saga("saga_elec", "saga_granolah");
        saga("saga_granolah", "saga_granolah");
        saga("saga_gas", "saga_granolah");
        saga("saga_granolah_wish", "saga_granolah");
        saga("saga_gas_wished", "saga_granolah");
        saga("saga_gas_berserk", "saga_granolah");
        saga("saga_black_frieza", "saga_granolah");
        saga("saga_nappa", "saga_frieza");
        saga("saga_ozaru", "saga_dball");
        saga("saga_ozaruvegeta", "saga_frieza");
        saga("saga_piccolo", "saga_dball");
        saga("saga_piccolo_kami", "saga_android");
        saga("saga_puipui", "saga_buu");
        saga("saga_rof_golden_frieza", "saga_rof");
        saga("saga_rof_shisami", "saga_rof");
        saga("saga_rof_tagoma", "saga_rof");
        // The six saibaman ids and shadow_dummy further down have a saga but no power entry. For
        // them, of returns 0 while sagaOf returns "saga_frieza".
        saga("saga_saibaman1", "saga_frieza");
        saga("saga_saibaman2", "saga_frieza");
        saga("saga_saibaman3", "saga_frieza");
        saga("saga_saibaman4", "saga_frieza");
        saga("saga_saibaman5", "saga_frieza");
        saga("saga_saibaman6", "saga_frieza");
        saga("saga_slug_giant", "saga_movies");
        saga("saga_superbuu", "saga_buu");
        saga("saga_superbuu_gotenks", "saga_buu");
        saga("saga_superbuu_piccolo", "saga_buu");
        saga("saga_tien_early", "saga_dball");
        saga("saga_tk_caulifla_ssj", "saga_top");
        saga("saga_tk_dyspo", "saga_top");
        saga("saga_tk_kale_ssj", "saga_top");
        saga("saga_tk_katopesla", "saga_top");
        saga("saga_tk_kefla", "saga_top");
        saga("saga_tk_kefla_ssj", "saga_top");
        saga("saga_tk_rylibeu", "saga_top");
        saga("saga_tk_toppo", "saga_top");
        saga("saga_u10_murichim", "saga_top");
        saga("saga_u10_napapa", "saga_top");
        saga("saga_u10_obni", "saga_top");
        saga("saga_u11_cocotte", "saga_top");
        saga("saga_u11_kahseral", "saga_top");
        saga("saga_u11_kunshi", "saga_top");
        saga("saga_u2_kakunsa", "saga_top");
        saga("saga_u2_ribrianne", "saga_top");
        saga("saga_u2_rozie", "saga_top");
        saga("saga_u3_anilaza", "saga_top");
        saga("saga_u3_biarra", "saga_top");
        saga("saga_u3_borareta", "saga_top");
        saga("saga_u3_koichiarator", "saga_top");
        saga("saga_u3_koitsukai", "saga_top");
        saga("saga_u3_narirama", "saga_top");
        saga("saga_u3_panchia", "saga_top");
        saga("saga_u3_paparoni", "saga_top");
        saga("saga_u4_dercori", "saga_top");
        saga("saga_u4_ganos", "saga_top");
        saga("saga_u4_ganos_true", "saga_top");
        saga("saga_u4_majora", "saga_top");
        saga("saga_u4_shosa", "saga_top");
        saga("saga_u6_botamo", "saga_u6");
        saga("saga_u6_cabba", "saga_u6");
        saga("saga_u6_cabba_ssj", "saga_u6");
        saga("saga_u6_frost", "saga_u6");
        saga("saga_u6_frost_final", "saga_u6");
        saga("saga_u6_magetta", "saga_u6");
        saga("saga_u9_basil", "saga_top");
        saga("saga_u9_bergamo", "saga_top");
        saga("saga_u9_hop", "saga_top");
        saga("saga_u9_lavender", "saga_top");
        saga("saga_u9_sorrel", "saga_top");
        saga("saga_vegeta", "saga_frieza");
        saga("saga_vegeta_end_base", "saga_buu");
        saga("saga_vegeta_end_ssj", "saga_buu");
        saga("saga_vegeta_end_ssj2", "saga_buu");
        saga("saga_vegeta_majin", "saga_buu");
        saga("saga_vegeta_mid_base", "saga_android");
        saga("saga_vegeta_mid_ssj", "saga_android");
        saga("saga_vegeta_namek", "saga_frieza");
        saga("saga_vegetto_base", "saga_buu");
        saga("saga_vegetto_ssj", "saga_buu");
        saga("saga_videl", "saga_buu");
        saga("saga_whis", "saga_beerus");
        saga("saga_yakon", "saga_buu");
        saga("saga_yamcha", "saga_dball");
        saga("saga_zamasu", "saga_black");
        saga("saga_zamasu_fused", "saga_black");
        saga("saga_zamasu_fused2", "saga_black");
        saga("saga_zarbont1", "saga_frieza");
        // This is the last mapping. The saga table ends up holding exactly the ids passed to saga
        // above, independently of which ids appear in the power table.
        saga("shadow_dummy", "saga_frieza");
    }

    /**
     * Detects a repeated id through the previous value that Map.put returns, which is non-null
     * only when the key was already present; no stored value can be null because power is a
     * primitive long boxed on insert. Because this runs inside static initialization, the
     * IllegalStateException surfaces as ExceptionInInitializerError on first use of the class, and
     * any later use gets NoClassDefFoundError.
     */
    private static void put(String entity, long power) {
        if (VALUES.put(entity, power) != null) {
            throw new IllegalStateException("Battle power listed twice: " + entity);
        }
    }

    /**
     * Performs a plain insertion with no repeat check, so the last call for an id wins. Neither
     * the entity nor the saga key is checked against the power table.
     */
    private static void saga(String entity, String saga) {
        SAGA.put(entity, saga);
    }

    /**
     * Private and empty, so the class is reachable only through its static lookups and never
     * instantiated.
     */
    private BattlePower() {
    }

    /**
     * Battle power of the entity, or zero when the id is null or not listed.
     */
    public static long of(String entityPath) {
        return entityPath == null
                ? 0L
                : VALUES.getOrDefault(entityPath.toLowerCase(Locale.ROOT), 0L);
    }

    /**
     * Whether the entity's battle power is flagged as unreadable.
     */
    public static boolean unreadable(String entityPath) {
        // Checks only the UNREADABLE set, built with Set.of, and never the power table, so the
        // flag is independent of what of returns. For example, "Saga_Whis" is lower-cased and
        // gives true. A null argument gives false without calling toLowerCase.
        return entityPath != null && UNREADABLE.contains(entityPath.toLowerCase(Locale.ROOT));
    }

    /**
     * The saga key the entity belongs to, or null when none is listed.
     */
    public static String sagaOf(String entityPath) {
        // Uses the same null guard and root-locale lower-casing as of, but an unknown id yields
        // null rather than a default, so callers must handle null. Example: "saga_gt_baby" gives
        // "saga_gt", while "saga_raditz", which has a power but no mapping, gives null.
        return entityPath == null ? null : SAGA.get(entityPath.toLowerCase(Locale.ROOT));
    }

    /**
     * Unmodifiable view of all battle power values, in insertion order.
     */
    public static Map<String, Long> all() {
        // Returns a read-only wrapper around the live map rather than a copy, and any attempt to
        // modify through it throws UnsupportedOperationException. Since VALUES is only filled
        // during class initialization, the view's contents never change after that point. Keys
        // come back in lower case in the put order, and neither the saga table nor the unreadable
        // set is exposed here.
        return Collections.unmodifiableMap(VALUES);
    }
}
