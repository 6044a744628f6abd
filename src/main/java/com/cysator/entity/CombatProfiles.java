/*
 * Maps enemy registry-name strings to callbacks that set up a DBSagasEntity for combat: skill
 * colors, the allowed ComboType values with a number, evade, zanzoken and wild-sense toggles,
 * scale, ki blast speed, aura, ki skills, and extra techniques granted through
 * EnemyTechniqueRegistry.give. The static block fills the map once, when the class is initialized,
 * so every entry exists before apply can be reached. apply looks the name up and, on a match, runs
 * that callback against the given entity. A name with no entry leaves the entity exactly as it
 * was. The map is the only shared state and is written only during initialization.
 */
package com.cysator.entity;

import com.cysator.technique.EnemyTechniqueRegistry;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity.ComboType;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity.KiSkillType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Has only static members and a private constructor, so it is used solely through apply. Adding an
 * enemy means adding one more put to the static block, keyed by the exact string the caller will
 * pass; the lookup is a case-sensitive String match, so a misspelled key makes the profile
 * silently never apply.
 */
public final class CombatProfiles {

    /**
     * Each value is a callback that makes a fixed series of setter, addKiSkill and give calls on
     * the entity it receives. LinkedHashMap keeps insertion order, though apply only uses get. A
     * second put with a key that already exists would replace the earlier callback without any
     * error, so each key must appear once; every key below is distinct.
     */
    private static final Map<String, Consumer<DBSagasEntity>> PROFILE = new LinkedHashMap<>();

    static {
        // Every callback runs its calls top to bottom each time apply is called, and nothing
        // records that it already ran, so applying one profile twice to the same entity repeats
        // every addKiSkill and give call. Here the MAJIN_CANDY skill repeats the setSkillColors
        // pair, while KI_AIR_VOLLEY gets its own pair.
        PROFILE.put("saga_gt_dragon2", e -> {
            e.setSkillColors(8372031, 4880928);
            // setAllowedCombos gets a number and the ComboType array exactly as written here, so
            // reordering or adding elements changes what it receives. This profile allows BASIC
            // alone, at 70.
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.MAJIN_CANDY, 200, 1.6F, 8372031, 4880928);
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 90, 1.0F, 10212954, 6197036);
        });

        // Compared with saga_gt_dragon2, this profile adds setEvade(true, 70), lowers the combo
        // number from 70 to 40 and adds RAPID_KICKS. Its two skills, KIENZAN and TRIPLE_LASER, use
        // different color pairs; the first reuses the setSkillColors pair.
        PROFILE.put("saga_gt_dragon3", e -> {
            e.setSkillColors(12577023, 6269144);
            e.setEvade(true, 70);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KIENZAN, 110, 1.1F, 12577023, 6269144);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 140, 1.0F, 14480639, 8373480);
        });

        // Single-skill profile that is the base for saga_gt_dragon4fp below. No setEvade call is
        // made, so this class leaves the entity's evade setting as it was.
        PROFILE.put("saga_gt_dragon4", e -> {
            e.setSkillColors(16742943, 11549184);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 1.4F, 16742943, 11549184);
        });

        // Against saga_gt_dragon4, this variant adds setScaleVal(1.1F), lowers the combo number
        // from 50 to 40, changes KI_EXPLOSION from (150, 1.4F) to (120, 1.8F), and adds a
        // KI_VOLLEY with its own color pair.
        PROFILE.put("saga_gt_dragon4fp", e -> {
            e.setSkillColors(16761146, 14703104);
            e.setScaleVal(1.1F);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 120, 1.8F, 16761146, 14703104);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 100, 1.3F, 16751146, 12862464);
        });

        // Base for saga_gt_dragon5fp: KI_LASER at (80, 0.9F) plus KI_VOLLEY at (120, 1.0F), with
        // KI_CHARGE_ATTACK beside BASIC.
        PROFILE.put("saga_gt_dragon5", e -> {
            e.setSkillColors(15269706, 9420544);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_LASER, 80, 0.9F, 15269706, 9420544);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 120, 1.0F, 16056202, 11064320);
        });

        // Against saga_gt_dragon5, the fp variant swaps KI_LASER for KI_EXPLOSION at 1.9F, sets
        // the largest scale in the table (1.35F), raises the combo number from 55 to 60, and
        // reuses dragon5's setSkillColors pair (15269706, 9420544) on its KI_VOLLEY.
        PROFILE.put("saga_gt_dragon5fp", e -> {
            e.setSkillColors(16777098, 12576768);
            e.setScaleVal(1.35F);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 130, 1.9F, 16777098, 12576768);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 90, 1.2F, 15269706, 9420544);
        });

        // Base for saga_gt_dragon6t; this is the first profile whose combo array lists AIR ahead
        // of BASIC.
        PROFILE.put("saga_gt_dragon6", e -> {
            e.setSkillColors(5232872, 1735311);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new ComboType[]{ComboType.AIR, ComboType.BASIC});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.6F, 5232872, 1735311);
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 100, 1.0F, 9433343, 3844292);
        });

        // Against saga_gt_dragon6, the t variant sets scale 1.15F, lowers evade from 80 to 60 and
        // the combo number from 50 to 40, adds RAPID_KICKS, and moves GENERIC_KI_WAVE from (150,
        // 1.6F) to (120, 2.0F). KI_AIR_VOLLEY keeps the same color pair but goes from (100, 1.0F)
        // to (80, 1.2F).
        PROFILE.put("saga_gt_dragon6t", e -> {
            e.setSkillColors(3127496, 1006191);
            e.setScaleVal(1.15F);
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new ComboType[]{ComboType.AIR, ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 120, 2.0F, 3127496, 1006191);
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 80, 1.2F, 9433343, 3844292);
        });

        // First of three dragon7 profiles; all three include ANDROID_ABSORPTION in their combo
        // array and a KI_EXPLOSION skill.
        PROFILE.put("saga_gt_dragon7", e -> {
            e.setSkillColors(11565626, 6964248);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 170, 1.5F, 11565626, 6964248);
        });

        // Against saga_gt_dragon7, this variant adds setEvade(true, 70) and RAPID_KICKS, lowers
        // the combo number from 60 to 45, and changes KI_EXPLOSION from (170, 1.5F) to (150,
        // 1.7F).
        PROFILE.put("saga_gt_dragon7pan", e -> {
            e.setSkillColors(10473306, 4876824);
            e.setEvade(true, 70);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 1.7F, 10473306, 4876824);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 100, 1.2F, 13166736, 6983466);
        });

        // The heaviest dragon7 variant: scale 1.25F, KI_EXPLOSION at 2.0F, and a GENERIC_KI_WAVE
        // with a first int of 200. Its second skill-color int 4876824 matches
        // saga_gt_dragon7pan's.
        PROFILE.put("saga_gt_dragon7t", e -> {
            e.setSkillColors(9420618, 4876824);
            e.setScaleVal(1.25F);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 2.0F, 9420618, 4876824);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 200, 1.8F, 6983466, 3494412);
        });

        // Three addKiSkill calls; only the first reuses the setSkillColors pair, and the
        // MAKANKOSAPPO pair differs from both other skills.
        PROFILE.put("saga_cl_giant_piccolo", e -> {
            e.setSkillColors(9092954, 4090670);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 120, 2.4F, 9092954, 4090670);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 140, 2.2F, 11065464, 5143358);
            e.addKiSkill(KiSkillType.MAKANKOSAPPO, 200, 1.6F, 10111704, 15258186);
        });

        // Evade plus KI_CHARGE_ATTACK; the KI_VOLLEY reuses the setSkillColors pair, while
        // GENERIC_KI_WAVE uses its own pair.
        PROFILE.put("saga_mv_paragus", e -> {
            e.setSkillColors(12623952, 6968344);
            e.setEvade(true, 70);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 80, 1.1F, 12623952, 6968344);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 160, 1.6F, 14731392, 9072680);
        });

        // Start of a four-step chain (base, wrath, ssj, lssj) in which the combo number falls 42,
        // 34, 30, 24 and the KI_EXPLOSION float, once present, rises 2.0, 2.2, 2.6.
        PROFILE.put("saga_mv_broly_base", e -> {
            e.setSkillColors(7389280, 2779680);
            e.setAllowedCombos(42, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 60, 1.2F, 7389280, 2779680);
        });

        // Adds METEOR_COMBINATION and replaces base's KI_SMALL with KI_EXPLOSION (110, 2.0F) and
        // KI_VOLLEY (55, 1.2F).
        PROFILE.put("saga_mv_broly_wrath", e -> {
            e.setSkillColors(6344784, 2125848);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 110, 2.0F, 6344784, 2125848);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 55, 1.2F, 9496704, 3706920);
        });

        // First Broly stage to call setKiBlastSpeed (1.3F) and EnemyTechniqueRegistry.give.
        PROFILE.put("saga_mv_broly_ssj", e -> {
            e.setSkillColors(5300296, 1608208);
            e.setKiBlastSpeed(1.3F);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 100, 2.2F, 5300296, 1608208);
            // give receives the entity, an int id (31 here), an int, a float, three more ints and
            // a mode string. Most id-31 calls in the table end with the same two ints, 9502592 and
            // 14745552, and vary the other values.
            EnemyTechniqueRegistry.give(e, 31, 140, 2.2F, 5300296, 9502592, 14745552, "GUARD_BREAK");
        });

        // Against saga_mv_broly_ssj, this stage raises blast speed to 1.5F, adds scale 1.25F,
        // lowers the combo number to 24, and adds a second give with id 32.
        PROFILE.put("saga_mv_broly_lssj", e -> {
            e.setSkillColors(4247608, 1077256);
            e.setKiBlastSpeed(1.5F);
            e.setScaleVal(1.25F);
            e.setAllowedCombos(24, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 90, 2.6F, 4247608, 1077256);
            // This id-31 give keeps the ssj stage's first color int 5300296 instead of this
            // profile's own 4247608, which only the id-32 give uses.
            EnemyTechniqueRegistry.give(e, 31, 110, 2.4F, 5300296, 9502592, 14745552, "GUARD_BREAK");
            EnemyTechniqueRegistry.give(e, 32, 220, 3.0F, 4247608, 8452208, 14221256, "GUARD_BREAK");
        });

        // Moro chain: evade falls from 60 to 55 and then is no longer set, and the combo number
        // falls 40, 30, 24.
        PROFILE.put("saga_moro", e -> {
            e.setSkillColors(9133055, 3805304);
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 70, 1.2F, 9133055, 3805304);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.8F, 12095999, 5921520);
        });

        // Adds setKiBlastSpeed(1.3F) and METEOR_COMBINATION; its KI_EXPLOSION at (95, 2.2F)
        // replaces the base stage's GENERIC_KI_WAVE.
        PROFILE.put("saga_moro_unveiled", e -> {
            e.setSkillColors(11162367, 4457136);
            e.setKiBlastSpeed(1.3F);
            e.setEvade(true, 55);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 95, 2.2F, 11162367, 4457136);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 55, 1.3F, 13664511, 6051520);
        });

        // The only profile that calls setAuraColor; it calls setAuraType("god") first. The two
        // gives use ids 31 and 32, the id-32 one with the same last two ints as Broly LSSJ's.
        PROFILE.put("saga_moro_full", e -> {
            e.setAuraType("god");
            e.setAuraColor(16316671);
            e.setSkillColors(16766282, 8467456);
            e.setKiBlastSpeed(1.5F);
            e.setAllowedCombos(24, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 85, 2.7F, 16766282, 8467456);
            EnemyTechniqueRegistry.give(e, 31, 105, 2.4F, 16766282, 9502592, 14745552, "GUARD_BREAK");
            EnemyTechniqueRegistry.give(e, 32, 210, 3.2F, 12095999, 8452208, 14221256, "GUARD_BREAK");
        });

        // First profile to call setZanzoken; it also sets evade, while saga_granolah_wish below
        // calls only setZanzoken.
        PROFILE.put("saga_granolah", e -> {
            e.setSkillColors(5308040, 2263100);
            e.setZanzoken(true, 70);
            e.setEvade(true, 55);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 60, 1.3F, 5308040, 2263100);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 140, 1.8F, 8388479, 3145560);
        });

        // Against saga_granolah, this stage raises zanzoken from 70 to 80, adds blast speed 1.5F,
        // swaps RAPID_KICKS for METEOR_COMBINATION, and replaces the laser and wave with
        // KI_EXPLOSION plus an id-31 give.
        PROFILE.put("saga_granolah_wish", e -> {
            e.setSkillColors(4390848, 1966080);
            e.setKiBlastSpeed(1.5F);
            e.setZanzoken(true, 80);
            e.setAllowedCombos(26, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 90, 2.5F, 4390848, 1966080);
            EnemyTechniqueRegistry.give(e, 31, 105, 2.4F, 4390848, 9502592, 14745552, "GUARD_BREAK");
        });

        // Gas chain: blast speed goes unset, 1.4F, 1.6F and the combo number 34, 28, 22.
        PROFILE.put("saga_gas", e -> {
            e.setSkillColors(16729156, 8388608);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_SMALL, 55, 1.2F, 16729156, 8388608);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 90, 1.4F, 16744576, 9437184);
        });

        // Adds an id-31 give at float 2.3F; its first int repeats this profile's first skill
        // color.
        PROFILE.put("saga_gas_wished", e -> {
            e.setSkillColors(16733525, 9437184);
            e.setKiBlastSpeed(1.4F);
            e.setAllowedCombos(28, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 90, 2.4F, 16733525, 9437184);
            EnemyTechniqueRegistry.give(e, 31, 105, 2.3F, 16733525, 9502592, 14745552, "GUARD_BREAK");
        });

        // Against saga_gas_wished, this stage raises the KI_EXPLOSION float from 2.4F to 2.8F and
        // the id-31 float from 2.3F to 2.5F, and adds an id-32 give at 3.2F.
        PROFILE.put("saga_gas_berserk", e -> {
            e.setSkillColors(16766720, 10485760);
            e.setKiBlastSpeed(1.6F);
            e.setAllowedCombos(22, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 80, 2.8F, 16766720, 10485760);
            EnemyTechniqueRegistry.give(e, 31, 100, 2.5F, 16766720, 9502592, 14745552, "GUARD_BREAK");
            EnemyTechniqueRegistry.give(e, 32, 200, 3.2F, 16744448, 8452208, 14221256, "GUARD_BREAK");
        });

        // saga_elec, saga_oil and saga_heeter_soldier all use the setSkillColors pair 14498599,
        // 7340032. This profile's TRIPLE_LASER pair equals saga_gas_wished's setSkillColors pair.
        PROFILE.put("saga_elec", e -> {
            e.setSkillColors(14498599, 7340032);
            e.setEvade(true, 55);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_LASER, 60, 1.3F, 14498599, 7340032);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 120, 1.5F, 16733525, 9437184);
        });

        // Pairs a single KI_SMALL with an id-31 give instead of a second ki skill.
        PROFILE.put("saga_oil", e -> {
            e.setSkillColors(14498599, 7340032);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_SMALL, 60, 1.4F, 14498599, 7340032);
            EnemyTechniqueRegistry.give(e, 31, 115, 2.2F, 14498599, 9502592, 14745552, "GUARD_BREAK");
        });

        // Zanzoken with RAPID_KICKS and a single KI_LASER; no evade call.
        PROFILE.put("saga_macki", e -> {
            e.setSkillColors(13058716, 6553600);
            e.setZanzoken(true, 70);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 55, 1.2F, 13058716, 6553600);
        });

        // One of the simplest profiles that still grants a skill: BASIC only, and a KI_SMALL at
        // (50, 1.0F).
        PROFILE.put("saga_heeter_soldier", e -> {
            e.setSkillColors(14498599, 7340032);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 50, 1.0F, 14498599, 7340032);
        });

        // Sets the highest ki blast speed in the table (1.7F) and the highest give float (3.4F, on
        // id 32). Its combo number 22 is tied with saga_gas_berserk and saga_god_liquiir; only
        // saga_tk_dyspo goes lower at 20.
        PROFILE.put("saga_black_frieza", e -> {
            e.setSkillColors(15776306, 2105376);
            e.setKiBlastSpeed(1.7F);
            e.setZanzoken(true, 85);
            e.setAllowedCombos(22, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 80, 2.8F, 15776306, 2105376);
            EnemyTechniqueRegistry.give(e, 31, 100, 2.5F, 15776306, 9502592, 14745552, "GUARD_BREAK");
            EnemyTechniqueRegistry.give(e, 32, 200, 3.4F, 16766282, 8452208, 14221256, "GUARD_BREAK");
        });

        // Same layout as saga_mv_gamma1 (zanzoken, evade, BASIC/AIR/RAPID_KICKS, KI_LASER plus
        // TRIPLE_LASER) but with different numbers and colors.
        PROFILE.put("saga_saganbo", e -> {
            e.setSkillColors(5279656, 1602432);
            e.setZanzoken(true, 70);
            e.setEvade(true, 60);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 65, 1.2F, 5279656, 1602432);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 120, 1.5F, 11543100, 6033440);
        });

        // KI_SMALL plus an id-31 give, the same pattern as saga_oil with a combo number of 36
        // instead of 38.
        PROFILE.put("saga_seven_three", e -> {
            e.setSkillColors(14711850, 6303776);
            e.setAllowedCombos(36, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_SMALL, 60, 1.3F, 14711850, 6303776);
            EnemyTechniqueRegistry.give(e, 31, 120, 2.2F, 14711850, 9502592, 14745552, "GUARD_BREAK");
        });

        // Gamma1 and Gamma2 both call zanzoken and evade; Gamma1 lists RAPID_KICKS and
        // TRIPLE_LASER, Gamma2 neither.
        PROFILE.put("saga_mv_gamma1", e -> {
            e.setSkillColors(14696512, 9048080);
            e.setZanzoken(true, 75);
            e.setEvade(true, 60);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 70, 1.1F, 14696512, 9048080);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 130, 1.4F, 16740464, 10493984);
        });

        // Against saga_mv_gamma1, this profile raises zanzoken from 75 to 85 and evade from 60 to
        // 65, and takes KI_VOLLEY in place of TRIPLE_LASER.
        PROFILE.put("saga_mv_gamma2", e -> {
            e.setSkillColors(4219104, 1056906);
            e.setZanzoken(true, 85);
            e.setEvade(true, 65);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_LASER, 75, 1.1F, 4219104, 1056906);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 60, 1.0F, 7377151, 2113696);
        });

        // No setAllowedCombos call, so this class leaves the entity's combo setting as it was, and
        // it is one of two profiles setting wild sense to 120, the highest value used.
        PROFILE.put("saga_mv_cell_max", e -> {
            e.setSkillColors(7389248, 2779664);
            e.setKiBlastSpeed(1.5F);
            e.setWildSense(true, 120);
            e.addKiSkill(KiSkillType.OOZARU_ROAR, 200, 15.5F, 7389248, 2779664);
            e.addKiSkill(KiSkillType.OOZARU_BEAM, 300, 2.6F, 10545264, 4885024);
            e.addKiSkill(KiSkillType.KI_SMALL, 150, 2.0F, 9492576, 3832344);
            // The only profile that reaches into Attributes: it calls m_21051_ with
            // Attributes.f_22279_ and then f_22278_, passing 0.28 and 1.00 to m_22100_. These run
            // after the three addKiSkill calls.
            e.m_21051_(Attributes.f_22279_).m_22100_(0.28D);
            e.m_21051_(Attributes.f_22278_).m_22100_(1.00D);
        });

        // KI_SMALL here uses a color pair different from setSkillColors; the KI_EXPLOSION's pair
        // differs as well.
        PROFILE.put("saga_cl_colonel_violet", e -> {
            e.setSkillColors(11563208, 5253240);
            e.setAllowedCombos(48, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 45, 0.7F, 14729312, 9465880);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 170, 1.5F, 14712896, 9453584);
        });

        // Base of the officer pair; one KI_SMALL at (40, 0.7F).
        PROFILE.put("saga_cl_officer_black", e -> {
            e.setSkillColors(7370880, 2764856);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 40, 0.7F, 15786080, 9467928);
        });

        // Against saga_cl_officer_black, this one raises the combo number from 50 to 58, adds
        // KI_CHARGE_ATTACK and swaps KI_SMALL for KI_VOLLEY plus KI_EXPLOSION.
        PROFILE.put("saga_cl_officer_black2", e -> {
            e.setSkillColors(10133672, 3817544);
            e.setAllowedCombos(58, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 75, 1.1F, 14708792, 9449488);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 1.9F, 15765568, 10504208);
        });

        // No addKiSkill or give, so the callback only sets colors, zanzoken, evade and combos.
        PROFILE.put("saga_cl_invisible_man", e -> {
            e.setSkillColors(13160664, 6318192);
            e.setZanzoken(true, 55);
            e.setEvade(true, 45);
            e.setAllowedCombos(36, new ComboType[]{ComboType.BASIC});
        });

        // Colors and combos only, with combo number 66.
        PROFILE.put("saga_cl_mummy", e -> {
            e.setSkillColors(14207136, 6970424);
            e.setAllowedCombos(66, new ComboType[]{ComboType.BASIC});
        });

        // Colors and combos only, with combo number 90, higher than either other non-skill profile
        // above it.
        PROFILE.put("saga_cl_pilaf", e -> {
            e.setSkillColors(7381192, 2640496);
            e.setAllowedCombos(90, new ComboType[]{ComboType.BASIC});
        });

        // First of the two saga_cl_saiyan profiles; both use KI_SMALL at 1.0F as their first
        // skill.
        PROFILE.put("saga_cl_saiyan1", e -> {
            e.setSkillColors(14721088, 9066512);
            e.setAllowedCombos(44, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_SMALL, 60, 1.0F, 14721088, 9066512);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.5F, 15777888, 10514456);
        });

        // Sets zanzoken to 95 and evade to 70, which saga_cl_saiyan1 does not call at all, and
        // swaps AIR-only extras for AIR plus KI_CHARGE_ATTACK.
        PROFILE.put("saga_cl_saiyan2", e -> {
            e.setSkillColors(14190656, 8405008);
            e.setZanzoken(true, 95);
            e.setEvade(true, 70);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_SMALL, 55, 1.0F, 14190656, 8405008);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 1.7F, 15769680, 10508312);
        });

        // Zanzoken 85 without evade; GENERIC_KI_WAVE reuses the setSkillColors pair.
        PROFILE.put("saga_tk_caulifla_ssj", e -> {
            e.setSkillColors(15786080, 9074712);
            e.setZanzoken(true, 85);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 130, 1.8F, 15786080, 9074712);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 70, 1.0F, 16773280, 10520616);
        });

        // No evade or zanzoken calls; KI_EXPLOSION at 2.2F with METEOR_COMBINATION.
        PROFILE.put("saga_tk_kale_ssj", e -> {
            e.setSkillColors(9101408, 2781208);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 110, 2.2F, 9101408, 2781208);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 60, 1.2F, 11595920, 3837992);
        });

        // One of two profiles in the table that add BIG_BANG; it combines zanzoken 70 and evade 60
        // with a combo number of 28.
        PROFILE.put("saga_tk_kefla_ssj", e -> {
            e.setSkillColors(6348960, 1608272);
            e.setZanzoken(true, 70);
            e.setEvade(true, 60);
            e.setAllowedCombos(28, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.BIG_BANG, 190, 2.4F, 6348960, 1608272);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 120, 1.7F, 9498816, 2662504);
        });

        // No ki skills; zanzoken 80 with RAPID_KICKS.
        PROFILE.put("saga_u2_kakunsa", e -> {
            e.setSkillColors(15235760, 9054810);
            e.setZanzoken(true, 80);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
        });

        // KI_VOLLEY and KI_EXPLOSION with a combo number of 50; no evade or zanzoken.
        PROFILE.put("saga_u2_ribrianne", e -> {
            e.setSkillColors(16747200, 10498144);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 70, 1.0F, 16747200, 10498144);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 1.8F, 16756952, 12601472);
        });

        // No ki skills; evade 70 with AIR.
        PROFILE.put("saga_u2_rozie", e -> {
            e.setSkillColors(15769808, 9449568);
            e.setEvade(true, 70);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // OOZARU_BEAM is granted here without the setDBZStyle call used by saga_gt_baby_oozaru.
        PROFILE.put("saga_u3_anilaza", e -> {
            e.setSkillColors(9101386, 3828248);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.OOZARU_BEAM, 190, 2.4F, 9101386, 3828248);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 2.0F, 11595888, 4885032);
        });

        // Only skill is KI_BARRIER, with a first int of 200.
        PROFILE.put("saga_u3_biarra", e -> {
            e.setSkillColors(10135744, 3820138);
            e.setAllowedCombos(65, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_BARRIER, 200, 1.2F, 10135744, 3820138);
        });

        // Single TRIPLE_LASER at (120, 1.2F).
        PROFILE.put("saga_u3_borareta", e -> {
            e.setSkillColors(6996192, 2054778);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 120, 1.2F, 6996192, 2054778);
        });

        // Zanzoken 100, among the highest zanzoken values; only saga_u6_cabba's 110 is larger.
        PROFILE.put("saga_u3_koichiarator", e -> {
            e.setSkillColors(5298368, 1600090);
            e.setZanzoken(true, 100);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 100, 1.5F, 5298368, 1600090);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 170, 1.8F, 8450264, 2787952);
        });

        // Single KI_VOLLEY at (85, 1.0F).
        PROFILE.put("saga_u3_koitsukai", e -> {
            e.setSkillColors(5292248, 1597552);
            e.setAllowedCombos(58, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 85, 1.0F, 5292248, 1597552);
        });

        // RAPID_KICKS with a single KI_EXPLOSION at (130, 1.4F).
        PROFILE.put("saga_u3_narirama", e -> {
            e.setSkillColors(14729296, 9071128);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 130, 1.4F, 14729296, 9071128);
        });

        // Colors and combos only.
        PROFILE.put("saga_u3_panchia", e -> {
            e.setSkillColors(12618464, 5253258);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // Evade 60 and a single GENERIC_KI_WAVE.
        PROFILE.put("saga_u3_paparoni", e -> {
            e.setSkillColors(10514640, 4202608);
            e.setEvade(true, 60);
            e.setAllowedCombos(48, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.4F, 10514640, 4202608);
        });

        // Zanzoken 75, evade 70, and a single KI_AIR_VOLLEY.
        PROFILE.put("saga_u4_dercori", e -> {
            e.setSkillColors(9071296, 3811440);
            e.setZanzoken(true, 75);
            e.setEvade(true, 70);
            e.setAllowedCombos(44, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 110, 1.0F, 9071296, 3811440);
        });

        // Base Ganos: evade 65 and RAPID_KICKS, no ki skills.
        PROFILE.put("saga_u4_ganos", e -> {
            e.setSkillColors(7000224, 2058826);
            e.setEvade(true, 65);
            e.setAllowedCombos(36, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
        });

        // Against saga_u4_ganos, this form adds zanzoken 70, lowers evade from 65 to 55 and the
        // combo number from 36 to 28, adds AIR and gains a KI_SMALL.
        PROFILE.put("saga_u4_ganos_true", e -> {
            e.setSkillColors(8450232, 2787930);
            e.setZanzoken(true, 70);
            e.setEvade(true, 55);
            e.setAllowedCombos(28, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_SMALL, 60, 0.9F, 8450232, 2787930);
        });

        // Evade 60, BASIC only, no ki skills.
        PROFILE.put("saga_u4_majora", e -> {
            e.setSkillColors(14187088, 9058328);
            e.setEvade(true, 60);
            e.setAllowedCombos(34, new ComboType[]{ComboType.BASIC});
        });

        // Zanzoken 60 and evade 50, BASIC only, no ki skills.
        PROFILE.put("saga_u4_shosa", e -> {
            e.setSkillColors(10528952, 4738912);
            e.setZanzoken(true, 60);
            e.setEvade(true, 50);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC});
        });

        // Single KI_SMALL with RAPID_KICKS at combo number 30.
        PROFILE.put("saga_u9_basil", e -> {
            e.setSkillColors(14725184, 9069584);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_SMALL, 70, 1.0F, 14725184, 9069584);
        });

        // Scale 1.3F, second only to saga_gt_dragon5fp's 1.35F.
        PROFILE.put("saga_u9_bergamo", e -> {
            e.setSkillColors(12615744, 7356440);
            e.setScaleVal(1.3F);
            e.setAllowedCombos(52, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 1.8F, 12615744, 7356440);
        });

        // Evade 62 with AIR; no ki skills.
        PROFILE.put("saga_u9_hop", e -> {
            e.setSkillColors(7389408, 2646138);
            e.setEvade(true, 62);
            e.setAllowedCombos(33, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // Evade 68 and two skills, KI_SMALL at 0.8F and KI_AIR_VOLLEY at 0.9F.
        PROFILE.put("saga_u9_lavender", e -> {
            e.setSkillColors(10113216, 4722800);
            e.setEvade(true, 68);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 55, 0.8F, 10113216, 4722800);
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 120, 0.9F, 12087512, 5777544);
        });

        // Colors and combos only.
        PROFILE.put("saga_u9_sorrel", e -> {
            e.setSkillColors(12623968, 6967328);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC});
        });

        // Colors and combos only, combo number 55.
        PROFILE.put("saga_u10_murichim", e -> {
            e.setSkillColors(14721136, 9062944);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC});
        });

        // Colors and combos only; adds KI_CHARGE_ATTACK beside BASIC.
        PROFILE.put("saga_u10_napapa", e -> {
            e.setSkillColors(13680800, 6970424);
            e.setAllowedCombos(48, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
        });

        // Calls setEvade before setZanzoken, the reverse of most profiles; each is a separate call
        // on the entity.
        PROFILE.put("saga_u10_obni", e -> {
            e.setSkillColors(7397568, 2654314);
            e.setEvade(true, 40);
            e.setZanzoken(true, 85);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 140, 1.4F, 7397568, 2654314);
        });

        // KI_BARRIER plus KI_AIR_VOLLEY with a combo number of 60.
        PROFILE.put("saga_u11_cocotte", e -> {
            e.setSkillColors(9089248, 2771594);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_BARRIER, 160, 1.4F, 9089248, 2771594);
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 130, 1.0F, 11587824, 3828400);
        });

        // KI_EXPLOSION and GENERIC_KI_WAVE with KI_CHARGE_ATTACK.
        PROFILE.put("saga_u11_kahseral", e -> {
            e.setSkillColors(15781984, 9072664);
            e.setAllowedCombos(42, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 1.7F, 15781984, 9072664);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 160, 1.5F, 16771216, 10520616);
        });

        // Single KI_AIR_VOLLEY at (100, 1.1F).
        PROFILE.put("saga_u11_kunshi", e -> {
            e.setSkillColors(7381208, 2639992);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_AIR_VOLLEY, 100, 1.1F, 7381208, 2639992);
        });

        // Sets zanzoken 90, evade 70 and wild sense 120, tying saga_mv_cell_max for the highest
        // wild-sense value.
        PROFILE.put("saga_gt_syn", e -> {
            e.setSkillColors(14166570, 7995392);
            e.setZanzoken(true, 90);
            e.setEvade(true, 70);
            e.setWildSense(true, 120);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 200, 1.9F, 14166570, 7995392);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 130, 1.5F, 16730698, 10485760);
        });

        // One of the few profiles with three addKiSkill calls; it also sets scale 1.15F, zanzoken,
        // evade and wild sense together.
        PROFILE.put("saga_gt_omega", e -> {
            e.setSkillColors(16726586, 9371648);
            e.setScaleVal(1.15F);
            e.setZanzoken(true, 60);
            e.setEvade(true, 50);
            e.setWildSense(true, 90);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 110, 2.3F, 16726586, 9371648);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 150, 1.6F, 16738858, 11546624);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 190, 2.2F, 16755258, 12869632);
        });

        // Single KI_SMALL at (100, 0.8F) with RAPID_KICKS.
        PROFILE.put("saga_gt_ledgic", e -> {
            e.setSkillColors(6983600, 2771562);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_SMALL, 100, 0.8F, 6983600, 2771562);
        });

        // Base for saga_gt_rilldo_meta; KI_BARRIER plus KI_LASER with ANDROID_ABSORPTION.
        PROFILE.put("saga_gt_rilldo", e -> {
            e.setSkillColors(10135732, 3819090);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION});
            e.addKiSkill(KiSkillType.KI_BARRIER, 130, 1.4F, 10135732, 3819090);
            e.addKiSkill(KiSkillType.KI_LASER, 100, 1.0F, 13161696, 5924468);
        });

        // Against saga_gt_rilldo, this form lowers the combo number from 45 to 40, adds
        // KI_CHARGE_ATTACK, moves KI_BARRIER from (130, 1.4F) to (110, 1.8F), and replaces
        // KI_LASER with KI_EXPLOSION and GENERIC_KI_WAVE.
        PROFILE.put("saga_gt_rilldo_meta", e -> {
            e.setSkillColors(12110040, 2766402);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_BARRIER, 110, 1.8F, 12110040, 2766402);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 2.0F, 14740728, 6977156);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 170, 1.9F, 13161696, 4871780);
        });

        // Base for saga_gt_luud_fp; one GENERIC_KI_WAVE at (150, 1.5F).
        PROFILE.put("saga_gt_luud", e -> {
            e.setSkillColors(14200896, 6965776);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.5F, 14200896, 6965776);
        });

        // Against saga_gt_luud, this form lowers the combo number from 60 to 50, adds
        // METEOR_COMBINATION, changes GENERIC_KI_WAVE to (120, 2.0F) and adds KI_EXPLOSION.
        PROFILE.put("saga_gt_luud_fp", e -> {
            e.setSkillColors(15781984, 9069600);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 120, 2.0F, 15781984, 9069600);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 1.8F, 16771216, 10516528);
        });

        // The only profile to use give id 26; saga_gt_baby2 below makes no give call.
        PROFILE.put("saga_gt_baby", e -> {
            e.setSkillColors(11555024, 5902448);
            e.setEvade(true, 80);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 110, 1.1F, 11555024, 5902448);
            EnemyTechniqueRegistry.give(e, 26, 150, 1.6F, 12607712, 14721264, 16310527, "GUARD_BREAK");
        });

        // Evade 70 with KI_VOLLEY and KI_EXPLOSION; no give.
        PROFILE.put("saga_gt_baby2", e -> {
            e.setSkillColors(12607712, 6952320);
            e.setEvade(true, 70);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 90, 1.3F, 12607712, 6952320);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 1.4F, 10502336, 4852320);
        });

        // Zanzoken 100 and evade 65 with a single KI_EXPLOSION.
        PROFILE.put("saga_gt_baby_ssj", e -> {
            e.setSkillColors(14721279, 8401056);
            e.setZanzoken(true, 100);
            e.setEvade(true, 65);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 130, 1.7F, 14721279, 8401056);
        });

        // Sets scale 1.1F, zanzoken 80, evade 55 and wild sense 110, and adds an id-25 give in
        // RANGED_TRAVEL mode; saga_angel_kusu uses the same id, numbers and mode with different
        // colors.
        PROFILE.put("saga_gt_baby_ssj2", e -> {
            e.setSkillColors(15778047, 9453744);
            e.setScaleVal(1.1F);
            e.setZanzoken(true, 80);
            e.setEvade(true, 55);
            e.setWildSense(true, 110);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 100, 2.0F, 15778047, 9453744);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 150, 1.4F, 13664480, 7348368);
            EnemyTechniqueRegistry.give(e, 25, 170, 2.0F, 14721279, 15780095, 16773375, "RANGED_TRAVEL");
        });

        // The only profile that calls setDBZStyle (with 4). It pairs OOZARU_ROAR and OOZARU_BEAM
        // with an id-24 give whose first int, 240, is the largest of any give.
        PROFILE.put("saga_gt_baby_oozaru", e -> {
            e.setSkillColors(16764992, 11567104);
            e.setKiBlastSpeed(1.5F);
            e.setDBZStyle(4);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.OOZARU_ROAR, 200, 2.4F, 16764992, 11567104);
            e.addKiSkill(KiSkillType.OOZARU_BEAM, 170, 2.2F, 16771200, 12619776);
            EnemyTechniqueRegistry.give(e, 24, 240, 2.8F, 15218720, 16740424, 16767168, "GUARD_BREAK");
        });

        // KI_BARRIER and KI_EXPLOSION with ANDROID_ABSORPTION.
        PROFILE.put("saga_gt_super17", e -> {
            e.setSkillColors(4243711, 1065056);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.ANDROID_ABSORPTION});
            e.addKiSkill(KiSkillType.KI_BARRIER, 140, 1.5F, 4243711, 1065056);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 120, 1.8F, 8446207, 2121888);
        });

        // Evade 90 with a single KI_LASER at 0.9F.
        PROFILE.put("saga_rof_sorbet", e -> {
            e.setSkillColors(9414856, 3820134);
            e.setEvade(true, 90);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 110, 0.9F, 9414856, 3820134);
        });

        // KI_SMALL at (120, 1.1F) with KI_CHARGE_ATTACK.
        PROFILE.put("saga_rof_shisami", e -> {
            e.setSkillColors(13130298, 6956048);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_SMALL, 120, 1.1F, 13130298, 6956048);
        });

        // KI_BARRIER and KI_EXPLOSION with METEOR_COMBINATION.
        PROFILE.put("saga_rof_tagoma", e -> {
            e.setSkillColors(6999976, 2054724);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_BARRIER, 130, 1.4F, 6999976, 2054724);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 1.6F, 9431236, 3111516);
        });

        // Combines zanzoken, evade, wild sense and three combo types, and adds DEATH_BALL with a
        // first int of 260.
        PROFILE.put("saga_rof_golden_frieza", e -> {
            e.setSkillColors(16765514, 10514432);
            e.setZanzoken(true, 70);
            e.setEvade(true, 55);
            e.setWildSense(true, 90);
            e.setAllowedCombos(28, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.DEATH_BALL, 260, 2.6F, 16765514, 10514432);
            e.addKiSkill(KiSkillType.KI_LASER, 70, 1.2F, 16771216, 12619776);
            // This give sits between addKiSkill calls, so TRIPLE_LASER is added after the
            // technique rather than with the other ki skills; moving it changes the order in which
            // the entity receives them.
            EnemyTechniqueRegistry.give(e, 27, 280, 3.0F, 16762912, 16771200, 16777184, "GUARD_BREAK");
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 140, 1.8F, 16762912, 9067520);
        });

        // Single KI_BARRIER at (90, 1.8F) with KI_CHARGE_ATTACK.
        PROFILE.put("saga_u6_botamo", e -> {
            e.setSkillColors(15251530, 9069584);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_BARRIER, 90, 1.8F, 15251530, 9069584);
        });

        // Scale 1.2F with KI_EXPLOSION at (200, 2.4F) and KI_BARRIER.
        PROFILE.put("saga_u6_magetta", e -> {
            e.setSkillColors(12864042, 6954764);
            e.setScaleVal(1.2F);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 200, 2.4F, 12864042, 6954764);
            e.addKiSkill(KiSkillType.KI_BARRIER, 150, 1.6F, 15231546, 9056272);
        });

        // Zanzoken 110, the highest zanzoken value in the table.
        PROFILE.put("saga_u6_cabba", e -> {
            e.setSkillColors(6998256, 2054794);
            e.setZanzoken(true, 110);
            e.setEvade(true, 70);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 140, 1.5F, 6998256, 2054794);
        });

        // Against saga_u6_cabba, this form lowers zanzoken from 110 to 85 and evade from 70 to 60,
        // adds AIR, and adds GALICK_GUN, whose color pair differs from the setSkillColors pair,
        // plus KI_VOLLEY.
        PROFILE.put("saga_u6_cabba_ssj", e -> {
            e.setSkillColors(15786096, 9074712);
            e.setZanzoken(true, 85);
            e.setEvade(true, 60);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.AIR});
            e.addKiSkill(KiSkillType.GALICK_GUN, 160, 1.8F, 11563232, 4855944);
            e.addKiSkill(KiSkillType.KI_VOLLEY, 65, 1.0F, 15786096, 9074712);
        });

        // KI_LASER and KIENZAN with RAPID_KICKS.
        PROFILE.put("saga_u6_frost", e -> {
            e.setSkillColors(9429208, 2783856);
            e.setEvade(true, 65);
            e.setAllowedCombos(42, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 90, 1.1F, 9429208, 2783856);
            e.addKiSkill(KiSkillType.KIENZAN, 130, 1.3F, 12120296, 3840652);
        });

        // One of the profiles that add KAMEHAMEHA; it pairs it with KIENZAN.
        PROFILE.put("saga_goku_black", e -> {
            e.setSkillColors(2829107, 14701978);
            e.setEvade(true, 55);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KAMEHAMEHA, 110, 1.2F, 2829107, 14701978);
            e.addKiSkill(KiSkillType.KIENZAN, 95, 1.1F, 14701978, 9056094);
        });

        // The RANGED_TRAVEL give sits between the KIENZAN and KI_VOLLEY calls, so the entity
        // receives them in that order.
        PROFILE.put("saga_goku_black_rose", e -> {
            e.setSkillColors(15756464, 8004432);
            e.setEvade(true, 70);
            e.setAllowedCombos(48, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.AIR});
            e.addKiSkill(KiSkillType.KIENZAN, 80, 1.4F, 15756464, 8004432);
            EnemyTechniqueRegistry.give(e, 30, 130, 2.5F, 15223440, 16744632, 16767208, "RANGED_TRAVEL");
            e.addKiSkill(KiSkillType.KI_VOLLEY, 70, 0.9F, 16296144, 10107498);
        });

        // Evade 25 and three skills; KI_LASER and KIENZAN share the same color pair.
        PROFILE.put("saga_zamasu", e -> {
            e.setSkillColors(8118346, 3042078);
            e.setEvade(true, 25);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 85, 1.2F, 8118346, 3042078);
            e.addKiSkill(KiSkillType.KI_BARRIER, 200, 1.0F, 10219626, 4094766);
            e.addKiSkill(KiSkillType.KIENZAN, 120, 1.3F, 8118346, 3042078);
        });

        // The fused form keeps the KI_LASER color pair from saga_zamasu and adds BIG_BANG.
        PROFILE.put("saga_zamasu_fused", e -> {
            e.setSkillColors(10120160, 8118346);
            e.setEvade(true, 30);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 100, 1.6F, 10120160, 4860810);
            e.addKiSkill(KiSkillType.KI_LASER, 70, 1.3F, 8118346, 3042078);
            e.addKiSkill(KiSkillType.BIG_BANG, 160, 1.8F, 10120160, 8118346);
        });

        // The only profile that passes false to setEvade; every other profile either passes true
        // or makes no setEvade call, so only this one explicitly turns it off.
        PROFILE.put("saga_zamasu_fused2", e -> {
            e.setSkillColors(11565800, 5933626);
            e.setEvade(false, 0);
            e.setAllowedCombos(65, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 80, 2.0F, 11565800, 5909386);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 110, 1.7F, 9092954, 4090670);
            e.addKiSkill(KiSkillType.DEATH_BALL, 220, 2.4F, 11565800, 5933626);
        });

        // Zanzoken 90, evade 55, wild sense 100, with DEATH_BALL and a TRIPLE_LASER whose color
        // pair equals saga_u6_frost's setSkillColors pair.
        PROFILE.put("saga_u6_frost_final", e -> {
            e.setSkillColors(5947572, 1727056);
            e.setZanzoken(true, 90);
            e.setEvade(true, 55);
            e.setWildSense(true, 100);
            e.setAllowedCombos(32, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.DEATH_BALL, 240, 2.4F, 5947572, 1727056);
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 120, 1.5F, 9429208, 2783856);
        });

        // Evade 60 with a single KI_EXPLOSION at 2.2F.
        PROFILE.put("saga_u6_champa", e -> {
            e.setSkillColors(12077768, 5902440);
            e.setEvade(true, 60);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 2.2F, 12077768, 5902440);
        });

        // Calls setSkillColors before setAuraType("god"). Its id-31 give ends with different
        // trailing ints than the other id-31 calls.
        PROFILE.put("saga_beerus", e -> {
            e.setSkillColors(8078071, 16753984);
            e.setAuraType("god");
            e.setEvade(true, 70);
            e.setAllowedCombos(38, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 2.4F, 8078071, 16753984);
            e.addKiSkill(KiSkillType.KI_LASER, 100, 1.3F, 16753984, 8078071);
            EnemyTechniqueRegistry.give(e, 31, 130, 2.6F, 8078071, 16753984, 16777215, "GUARD_BREAK");
        });

        // Evade 95 ties the highest value among the god and angel profiles. Its HITSCAN give uses
        // id 22, as every HITSCAN give in the table does.
        PROFILE.put("saga_god_liquiir", e -> {
            e.setSkillColors(15241239, 12587056);
            e.setAuraType("god");
            e.setEvade(true, 95);
            e.setZanzoken(true, 80);
            e.setWildSense(true, 70);
            e.setAllowedCombos(22, new ComboType[]{ComboType.RAPID_KICKS, ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 70, 0.9F, 15241239, 12587056);
            EnemyTechniqueRegistry.give(e, 22, 80, 1.2F, 15241239, 12587056, 16777215, "HITSCAN");
        });

        // TRIPLE_LASER, KIENZAN and an id-23 RANGED_TRAVEL give.
        PROFILE.put("saga_god_heles", e -> {
            e.setSkillColors(15891381, 3526767);
            e.setAuraType("god");
            e.setEvade(true, 40);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 130, 1.5F, 15891381, 3526767);
            e.addKiSkill(KiSkillType.KIENZAN, 110, 1.3F, 15891381, 16777215);
            EnemyTechniqueRegistry.give(e, 23, 120, 1.6F, 15891381, 3526767, 16777215, "RANGED_TRAVEL");
        });

        // Evade 15, the lowest non-zero evade value in the table, with combo number 70.
        PROFILE.put("saga_god_rumsshi", e -> {
            e.setSkillColors(14241584, 16753984);
            e.setAuraType("god");
            e.setScaleVal(1.15F);
            e.setEvade(true, 15);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 120, 2.2F, 14241584, 16753984);
            EnemyTechniqueRegistry.give(e, 24, 200, 2.6F, 14241584, 16753984, 16777215, "GUARD_BREAK");
        });

        // Zanzoken, evade and wild sense with a single KI_BARRIER; no aura call, unlike the angel
        // entries below.
        PROFILE.put("saga_u6_vados", e -> {
            e.setSkillColors(9431232, 2783834);
            e.setZanzoken(true, 60);
            e.setEvade(true, 40);
            e.setWildSense(true, 70);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_BARRIER, 100, 1.4F, 9431232, 2783834);
        });

        // The angel profiles all call setAuraType("god"); this one combines evade 85 with
        // KI_BARRIER and KI_LASER.
        PROFILE.put("saga_angel_awamo", e -> {
            e.setSkillColors(8379348, 3832997);
            e.setAuraType("god");
            e.setEvade(true, 85);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_BARRIER, 140, 1.4F, 8379348, 3832997);
            e.addKiSkill(KiSkillType.KI_LASER, 90, 1.0F, 8379348, 16777215);
        });

        // TRIPLE_LASER and KIENZAN with AIR.
        PROFILE.put("saga_angel_sour", e -> {
            e.setSkillColors(14041441, 4664155);
            e.setAuraType("god");
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.TRIPLE_LASER, 140, 1.6F, 14041441, 4664155);
            e.addKiSkill(KiSkillType.KIENZAN, 120, 1.4F, 14041441, 16777215);
        });

        // KI_BARRIER and KI_EXPLOSION with METEOR_COMBINATION.
        PROFILE.put("saga_angel_camparri", e -> {
            e.setSkillColors(15312928, 8015389);
            e.setAuraType("god");
            e.setEvade(true, 50);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_BARRIER, 120, 1.5F, 15312928, 8015389);
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 150, 2.0F, 15312928, 16777215);
        });

        // Lists RAPID_KICKS before BASIC and adds a HITSCAN give, the same shape as
        // saga_god_liquiir with slightly different numbers.
        PROFILE.put("saga_angel_cognac", e -> {
            e.setSkillColors(9316946, 4003381);
            e.setAuraType("god");
            e.setEvade(true, 90);
            e.setZanzoken(true, 85);
            e.setAllowedCombos(28, new ComboType[]{ComboType.RAPID_KICKS, ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 80, 1.0F, 9316946, 4003381);
            EnemyTechniqueRegistry.give(e, 22, 90, 1.3F, 9316946, 4003381, 16777215, "HITSCAN");
        });

        // Zanzoken 95 and wild sense 80; single KI_VOLLEY.
        PROFILE.put("saga_angel_cukatail", e -> {
            e.setSkillColors(11069152, 3108714);
            e.setAuraType("god");
            e.setEvade(true, 80);
            e.setZanzoken(true, 95);
            e.setWildSense(true, 80);
            e.setAllowedCombos(30, new ComboType[]{ComboType.RAPID_KICKS, ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 90, 1.1F, 11069152, 3108714);
        });

        // Scale 1.1F, evade 25, and an id-24 GUARD_BREAK give.
        PROFILE.put("saga_angel_korn", e -> {
            e.setSkillColors(11565628, 4861718);
            e.setAuraType("god");
            e.setScaleVal(1.1F);
            e.setEvade(true, 25);
            e.setAllowedCombos(65, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 2.2F, 11565628, 4861718);
            EnemyTechniqueRegistry.give(e, 24, 190, 2.4F, 11565628, 4861718, 16777215, "GUARD_BREAK");
        });

        // Evade, zanzoken and wild sense with a single KIENZAN.
        PROFILE.put("saga_angel_mohito", e -> {
            e.setSkillColors(5983902, 2499146);
            e.setAuraType("god");
            e.setEvade(true, 80);
            e.setZanzoken(true, 70);
            e.setWildSense(true, 90);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KIENZAN, 100, 1.2F, 5983902, 16777215);
        });

        // GENERIC_KI_WAVE plus an id-25 RANGED_TRAVEL give.
        PROFILE.put("saga_angel_kusu", e -> {
            e.setSkillColors(9416331, 3033919);
            e.setAuraType("god");
            e.setEvade(true, 55);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 180, 1.9F, 9416331, 3033919);
            EnemyTechniqueRegistry.give(e, 25, 170, 2.0F, 9416331, 3033919, 16777215, "RANGED_TRAVEL");
        });

        // Combo array without BASIC (RAPID_KICKS and AIR), and wild sense 95.
        PROFILE.put("saga_angel_marcarita", e -> {
            e.setSkillColors(15245474, 7220798);
            e.setAuraType("god");
            e.setEvade(true, 95);
            e.setZanzoken(true, 75);
            e.setWildSense(true, 95);
            e.setAllowedCombos(30, new ComboType[]{ComboType.RAPID_KICKS, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_LASER, 85, 1.1F, 15245474, 7220798);
        });

        // Combo array without BASIC (METEOR_COMBINATION and KI_CHARGE_ATTACK), plus an id-32 give.
        PROFILE.put("saga_angel_martinu", e -> {
            e.setSkillColors(8019920, 2761029);
            e.setAuraType("god");
            e.setEvade(true, 70);
            e.setAllowedCombos(45, new ComboType[]{ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 190, 2.0F, 8019920, 2761029);
            EnemyTechniqueRegistry.give(e, 32, 200, 2.8F, 8019920, 2761029, 16777215, "GUARD_BREAK");
        });

        // KI_EXPLOSION and GENERIC_KI_WAVE, both at 160 or more.
        PROFILE.put("saga_gp_zenoguard", e -> {
            e.setSkillColors(2838488, 1055565);
            e.setAuraType("god");
            e.setEvade(true, 40);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 2.4F, 2838488, 1055565);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 200, 2.2F, 2838488, 16777215);
        });

        // Evade, zanzoken and wild sense all at 90, with three combo types, two ki skills and an
        // id-32 give.
        PROFILE.put("saga_gp_daishinkan", e -> {
            e.setSkillColors(16117985, 9071919);
            e.setAuraType("god");
            e.setEvade(true, 90);
            e.setZanzoken(true, 90);
            e.setWildSense(true, 90);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION, ComboType.AIR});
            e.addKiSkill(KiSkillType.KI_BARRIER, 120, 1.5F, 16117985, 9071919);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 210, 2.4F, 16117985, 9071919);
            EnemyTechniqueRegistry.give(e, 32, 220, 3.0F, 16117985, 9071919, 16777215, "GUARD_BREAK");
        });

        // Zanzoken 40, evade 60, wild sense 80, and a KI_LASER at 0.8F.
        PROFILE.put("saga_hit", e -> {
            e.setSkillColors(9063088, 3806544);
            e.setZanzoken(true, 40);
            e.setEvade(true, 60);
            e.setWildSense(true, 80);
            e.setAllowedCombos(30, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_LASER, 90, 0.8F, 9063088, 3806544);
        });

        // Combo array without BASIC; evade 90 and scale 1.2F.
        PROFILE.put("saga_jiren_fp", e -> {
            e.setSkillColors(16733440, 13378048);
            e.setScaleVal(1.2F);
            e.setEvade(true, 90);
            e.setAllowedCombos(45, new ComboType[]{ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 110, 2.6F, 16733440, 13378048);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 170, 2.2F, 16755251, 14505216);
        });

        // The only profile whose combo array holds a single type other than BASIC
        // (METEOR_COMBINATION).
        PROFILE.put("saga_jiren", e -> {
            e.setSkillColors(16724736, 11145472);
            e.setScaleVal(1.1F);
            e.setAllowedCombos(60, new ComboType[]{ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 160, 2.2F, 16724736, 11145472);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 220, 1.8F, 16737826, 13378048);
        });

        // Scale 1.05F, the smallest scale set in the table.
        PROFILE.put("saga_tk_toppo", e -> {
            e.setSkillColors(14700604, 10496540);
            e.setScaleVal(1.05F);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 130, 1.6F, 14700604, 10496540);
        });

        // Against saga_tk_toppo, this form raises scale from 1.05F to 1.15F, adds evade 70, drops
        // BASIC for KI_CHARGE_ATTACK, and adds KI_EXPLOSION.
        PROFILE.put("saga_tk_toppo_god", e -> {
            e.setSkillColors(11550928, 5247052);
            e.setScaleVal(1.15F);
            e.setEvade(true, 70);
            e.setAllowedCombos(50, new ComboType[]{ComboType.METEOR_COMBINATION, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 140, 2.4F, 11550928, 5247052);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 190, 2.0F, 13660392, 7348364);
        });

        // Combo number 20, the lowest in the table, with evade 95 and wild sense 90.
        PROFILE.put("saga_tk_dyspo", e -> {
            e.setSkillColors(12603608, 6955128);
            e.setEvade(true, 95);
            e.setWildSense(true, 90);
            e.setAllowedCombos(20, new ComboType[]{ComboType.RAPID_KICKS, ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 60, 0.7F, 12603608, 6955128);
        });

        // Scale 1.1F, evade 45, three combo types, one KI_LASER.
        PROFILE.put("saga_tk_katopesla", e -> {
            e.setSkillColors(4235488, 1591408);
            e.setScaleVal(1.1F);
            e.setEvade(true, 45);
            e.setAllowedCombos(35, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_LASER, 80, 1.0F, 4235488, 1591408);
        });

        // The only profile with give calls but no addKiSkill; it uses both HITSCAN (id 22) and
        // RANGED_TRAVEL (id 23).
        PROFILE.put("saga_tk_rylibeu", e -> {
            e.setSkillColors(15257696, 9073696);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC});
            EnemyTechniqueRegistry.give(e, 22, 60, 0.8F, 16769120, 12619808, 16775360, "HITSCAN");
            EnemyTechniqueRegistry.give(e, 23, 100, 1.4F, 16724000, 16736320, 16760992, "RANGED_TRAVEL");
        });

        // Expression-lambda form: the callback makes one setAllowedCombos call and nothing else,
        // so colors, evade and skills stay as the entity had them.
        PROFILE.put("saga_cl_bacterian", e -> e.setAllowedCombos(110, new ComboType[]{ComboType.BASIC}));

        PROFILE.put("saga_cl_giran", e -> e.setAllowedCombos(95, new ComboType[]{ComboType.BASIC}));

        // Evade 150, tied with saga_cl_man_wolf for the highest evade value; nothing in this class
        // clamps or checks the numbers passed.
        PROFILE.put("saga_cl_nam", e -> {
            e.setEvade(true, 150);
            e.setAllowedCombos(85, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // KAMEHAMEHA with the color pair shared by saga_cl_jackie_chun2 and saga_cl_grandpa_gohan.
        PROFILE.put("saga_cl_jackie_chun", e -> {
            e.setSkillColors(10475775, 3829672);
            e.setEvade(true, 110);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KAMEHAMEHA, 200, 1.0F, 10475775, 3829672);
        });

        // Combos only, combo number 100.
        PROFILE.put("saga_cl_pamput", e -> e.setAllowedCombos(100, new ComboType[]{ComboType.BASIC}));

        // Evade 150 with RAPID_KICKS; no colors or skills set.
        PROFILE.put("saga_cl_man_wolf", e -> {
            e.setEvade(true, 150);
            e.setAllowedCombos(80, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
        });

        // Evade 140 and three combo types; no colors or skills set.
        PROFILE.put("saga_cl_king_chappa", e -> {
            e.setEvade(true, 140);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.METEOR_COMBINATION});
        });

        // HITSCAN give whose last three ints (16769120, 12619808, 16775360) match the other
        // saga_cl HITSCAN gives and saga_tk_rylibeu's.
        PROFILE.put("saga_cl_chiaotzu", e -> {
            e.setSkillColors(16771232, 12619824);
            e.setEvade(true, 120);
            e.setAllowedCombos(75, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            EnemyTechniqueRegistry.give(e, 22, 140, 0.8F, 16769120, 12619808, 16775360, "HITSCAN");
        });

        // The HITSCAN give comes before KI_VOLLEY, so the entity receives the technique first.
        PROFILE.put("saga_cl_tien", e -> {
            e.setSkillColors(15257696, 9073696);
            e.setEvade(true, 100);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.AIR});
            EnemyTechniqueRegistry.give(e, 22, 110, 1.0F, 16769120, 12619808, 16775360, "HITSCAN");
            e.addKiSkill(KiSkillType.KI_VOLLEY, 160, 0.9F, 15257696, 9073696);
        });

        // Against saga_cl_jackie_chun, this one lowers evade from 110 to 100 and the combo number
        // from 70 to 55, and changes KAMEHAMEHA from (200, 1.0F) to (150, 1.3F).
        PROFILE.put("saga_cl_jackie_chun2", e -> {
            e.setSkillColors(10475775, 3829672);
            e.setEvade(true, 100);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KAMEHAMEHA, 150, 1.3F, 10475775, 3829672);
        });

        // Gunner and bazooka share setSkillColors 13158600, 6316128; gunner's KI_SMALL has the
        // smallest first int in the table, 25.
        PROFILE.put("saga_cl_red_ribbon_soldier_gunner", e -> {
            e.setSkillColors(13158600, 6316128);
            e.setAllowedCombos(140, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 25, 1.6F, 16769152, 12615712);
        });

        // Combo number 160, second only to saga_cl_buyon's 200.
        PROFILE.put("saga_cl_red_ribbon_soldier_bazooka", e -> {
            e.setSkillColors(13158600, 6316128);
            e.setAllowedCombos(160, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 90, 1.2F, 16748608, 10502160);
        });

        // No setSkillColors call; KI_SMALL uses the same color pair as the gunner's and
        // saga_cl_general_white's.
        PROFILE.put("saga_cl_colonel_silver", e -> {
            e.setEvade(true, 130);
            e.setAllowedCombos(90, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 40, 1.5F, 16769152, 12615712);
        });

        // Combos and one KI_SMALL only; no colors or evade.
        PROFILE.put("saga_cl_general_white", e -> {
            e.setAllowedCombos(95, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_SMALL, 35, 1.5F, 16769152, 12615712);
        });

        // Evade 100 with a single KIENZAN; no setSkillColors call.
        PROFILE.put("saga_cl_ninja_murasaki", e -> {
            e.setEvade(true, 100);
            e.setAllowedCombos(70, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KIENZAN, 60, 1.4F, 11579568, 5263440);
        });

        // Combo number 150 with a single KI_EXPLOSION.
        PROFILE.put("saga_cl_major_metallitron", e -> {
            e.setAllowedCombos(150, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 120, 1.0F, 16736288, 9445376);
        });

        // Combo number 200, the largest in the table, and nothing else.
        PROFILE.put("saga_cl_buyon", e -> e.setAllowedCombos(200, new ComboType[]{ComboType.BASIC}));

        // setSkillColors here equals the first two of the HITSCAN give's last three ints.
        PROFILE.put("saga_cl_mercenary_tao", e -> {
            e.setSkillColors(16769120, 12619808);
            e.setEvade(true, 100);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            EnemyTechniqueRegistry.give(e, 22, 90, 1.2F, 16769120, 12619808, 16775360, "HITSCAN");
        });

        // Against saga_cl_mercenary_tao, this one lowers evade from 100 to 80 and the combo number
        // from 60 to 50, adds METEOR_COMBINATION, and changes the HITSCAN give from (90, 1.2F) to
        // (70, 1.5F).
        PROFILE.put("saga_cl_mercenary_tao2", e -> {
            e.setSkillColors(12638463, 5271712);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.METEOR_COMBINATION});
            EnemyTechniqueRegistry.give(e, 22, 70, 1.5F, 16769120, 12619808, 16775360, "HITSCAN");
        });

        // Evade 90 with KI_CHARGE_ATTACK and one KI_VOLLEY.
        PROFILE.put("saga_cl_general_blue", e -> {
            e.setSkillColors(8433919, 3162240);
            e.setEvade(true, 90);
            e.setAllowedCombos(65, new ComboType[]{ComboType.BASIC, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 110, 1.1F, 8433919, 3162240);
        });

        // Tambourine, Cymbal, Drum and King Piccolo share setSkillColors 9461952, 4202592.
        PROFILE.put("saga_cl_tambourine", e -> {
            e.setSkillColors(9461952, 4202592);
            e.setEvade(true, 90);
            e.setAllowedCombos(55, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KI_VOLLEY, 100, 1.3F, 9461952, 4202592);
        });

        // Colors and combos only.
        PROFILE.put("saga_cl_cymbal", e -> {
            e.setSkillColors(9461952, 4202592);
            e.setAllowedCombos(80, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // Evade 70 and three combo types; no ki skills.
        PROFILE.put("saga_cl_drum", e -> {
            e.setSkillColors(9461952, 4202592);
            e.setEvade(true, 70);
            e.setAllowedCombos(45, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS, ComboType.METEOR_COMBINATION});
        });

        // The RANGED_TRAVEL give uses id 28, the only use of that id; its first int 9092954 equals
        // saga_cl_giant_piccolo's first skill color.
        PROFILE.put("saga_cl_king_piccolo", e -> {
            e.setSkillColors(9461952, 4202592);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 130, 1.6F, 9461952, 4202592);
            EnemyTechniqueRegistry.give(e, 28, 160, 2.0F, 9092954, 12118152, 15269840, "RANGED_TRAVEL");
        });

        // Four combo types, the most in any array here; KI_EXPLOSION and GENERIC_KI_WAVE share the
        // setSkillColors pair.
        PROFILE.put("saga_cl_king_piccolo2", e -> {
            e.setSkillColors(10514640, 5253240);
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.RAPID_KICKS, ComboType.METEOR_COMBINATION});
            e.addKiSkill(KiSkillType.KI_EXPLOSION, 100, 2.0F, 10514640, 5253240);
            e.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 1.4F, 10514640, 5253240);
        });

        // Evade 110 with AIR; no colors or skills.
        PROFILE.put("saga_cl_vampire", e -> {
            e.setEvade(true, 110);
            e.setAllowedCombos(75, new ComboType[]{ComboType.BASIC, ComboType.AIR});
        });

        // Single KI_LASER reusing the setSkillColors pair.
        PROFILE.put("saga_cl_devil", e -> {
            e.setSkillColors(14696544, 7344160);
            e.setAllowedCombos(85, new ComboType[]{ComboType.BASIC});
            e.addKiSkill(KiSkillType.KI_LASER, 120, 1.2F, 14696544, 7344160);
        });

        // KAMEHAMEHA at (170, 1.1F) with the same color pair as both Jackie Chun profiles.
        PROFILE.put("saga_cl_grandpa_gohan", e -> {
            e.setSkillColors(10475775, 3829672);
            e.setEvade(true, 100);
            e.setAllowedCombos(60, new ComboType[]{ComboType.BASIC, ComboType.RAPID_KICKS});
            e.addKiSkill(KiSkillType.KAMEHAMEHA, 170, 1.1F, 10475775, 3829672);
        });
    }

    /**
     * Blocks instantiation; all access goes through the static apply.
     */
    private CombatProfiles() {}

    /**
     * Entry point: registryName selects the profile and enemies is the entity the callback
     * configures. Nothing is returned, and an unmatched name produces no signal to the caller.
     */
    public static void apply(String registryName, DBSagasEntity enemies) {
        // A name that was never put, including null (HashMap-based maps accept a null key), yields
        // null here. For example, apply("saga_cl_pilaf", e) finds the callback and runs
        // setSkillColors then setAllowedCombos(90, [BASIC]), while apply("unknown", e) finds
        // nothing.
        Consumer<DBSagasEntity> profileData = PROFILE.get(registryName);
        // The null check turns an unknown name into a no-op. A matching name with a null entity
        // reaches the callback, whose first method call on the entity throws NullPointerException.
        if (profileData != null) profileData.accept(enemies);
    }
}
