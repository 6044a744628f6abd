/*
 * Builds a fixed table of ki technique templates and copies them into the shared
 * PredefinedTechniques registry as learnable techniques. Each template is a Consumer that fills a
 * blank KiAttackData with a name key, author, ki type, damage multiplier, three colours, speed,
 * size, armor penetration, cooldown, cast time and animation key, and a few templates set extra
 * fields. template and ids give read access to the table by base id. registerCatalog walks the
 * table in insertion order, skips any id the registry already holds, creates and fills a new
 * KiAttackData for each remaining id, logs the counts and then calls
 * UltraTechniques.registerStrikes. Nothing in this class changes the table after the static
 * initializer.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Catálogo de técnicas de ki del addon: cada plantilla rellena un
 * {@link KiAttackData} y se registra en DMZ como técnica aprendible.
 */
public final class TechniqueCatalog {

    /** id base → redactor. Insertion-ordered. */
    private static final Map<String, Consumer<KiAttackData>> CATALOG;

    static {
        // A LinkedHashMap keeps put order, so registerCatalog registers templates, and ids() lists
        // them, in exactly the order written below. A second put with an existing key would
        // replace the earlier template but keep that key's original position.
        Map<String, Consumer<KiAttackData>> m = new LinkedHashMap<>();
        // No template sets the id; registerCatalog sets it from the map key before accept runs, so
        // the registry id always matches the key. Each lambda only writes to the object passed in,
        // so editing one template never affects another.
        m.put("dodonpa", t -> {
                t.setName("technique.cysator.dodonpa");
                t.setAuthor("Mercenary Tao");
            // dodonpa is one of the two LASER templates. Its cooldown of 8 is the shortest in the
            // catalog, and its multiplier of 1.1 is among the lowest.
            t.setKiType(KiAttackData.KiType.LASER);
            t.setDamageMultiplier(1.1f);
            t.setColorInterior(0xFFD24A);
            t.setColorExterior(0xE08A20);
            t.setColorOutline(0xFFF0C0);
            t.setSpeed(1.8f);
            t.setSize(0.5f);
            t.setArmorPenetration(0);
            t.setCooldown(8);
            // Cast time 100 is shared by most templates. The shields use 40, and only the last
            // group, from galactic_donut to mafuba, uses other values (70, 90, 60, 110, 60, 120).
            t.setCastTime(100);
            t.setAnimation("ki.dodonpa");
        });
        // MEDIUM_BALL templates (light_grenade, finish_buster, big_bang_crash, omega_blaster,
        // eraser_cannon, final_spirit_cannon) all use size 2.0 to 2.6 and speed 1.2 to 1.4.
        m.put("light_grenade", t -> {
                t.setName("technique.cysator.light_grenade");
                t.setAuthor("Piccolo");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.0f);
            t.setColorInterior(0xFFE83A);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8B0);
            t.setSpeed(1.3f);
            t.setSize(2.2f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.light_grenade");
        });
        // Several WAVE templates reuse the animation key ki.kameha and differ only in multiplier,
        // colours, speed, size and cooldown. Any change to how that key is resolved affects
        // kamehameha_super, _true, _black, _majin, _black_super, big_bang_kamehameha and
        // kamehameha_10x together.
        m.put("kamehameha_super", t -> {
                t.setName("technique.cysator.kamehameha_super");
                t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            t.setColorInterior(0x7FFFFF);
            t.setColorExterior(0x2090FF);
            t.setColorOutline(0xE0FFFF);
            t.setSpeed(1.1f);
            t.setSize(1.4f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        // Compared with kamehameha_super, this entry has a higher multiplier (2.8 against 2.45), a
        // larger size (2.2 against 1.4), a lower speed and a cooldown of 18 instead of 12.
        m.put("kamehameha_true", t -> {
                t.setName("technique.cysator.kamehameha_true");
                t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.8f);
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.0f);
            t.setSize(2.2f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        m.put("kamehameha_black", t -> {
                t.setName("technique.cysator.kamehameha_black");
                t.setAuthor("Goku Black");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0x1A1A2E);
            t.setColorExterior(0x3A3A8C);
            t.setColorOutline(0x8080FF);
            t.setSpeed(1.2f);
            t.setSize(1.3f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        m.put("kamehameha_majin", t -> {
                t.setName("technique.cysator.kamehameha_majin");
                t.setAuthor("Majin Buu");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.1f);
            t.setColorInterior(0xFF9ECF);
            t.setColorExterior(0xE0559F);
            t.setColorOutline(0xFFD0E8);
            t.setSpeed(1.2f);
            t.setSize(1.3f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        // kamehameha_black_super pairs 2.98 with cooldown 16, above kamehameha_black's 2.27 with
        // 12. It reuses the same ki.kameha animation.
        m.put("kamehameha_black_super", t -> {
                t.setName("technique.cysator.kamehameha_black_super");
                t.setAuthor("Goku Black");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.98f);
            t.setColorInterior(0x2A0A2A);
            t.setColorExterior(0xFF3AA0);
            t.setColorOutline(0xFFB0E0);
            t.setSpeed(1.1f);
            t.setSize(1.8f);
            t.setArmorPenetration(0);
            t.setCooldown(16);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        // final_burst_cannon and big_bang_kamehameha share multiplier 3.15 and cooldown 18. Among
        // WAVE templates, only kamehameha_10x's 3.5 is higher.
        m.put("final_burst_cannon", t -> {
                t.setName("technique.cysator.final_burst_cannon");
                t.setAuthor("Vegeta");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.15f);
            t.setColorInterior(0xF0E0FF);
            t.setColorExterior(0xA060E0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.0f);
            t.setSize(2.0f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.finalflash");
        });
        // super_galick_gun uses the same three colour values as kamehameha_true and
        // final_spirit_cannon. Only its type, multiplier, size, cooldown and animation differ from
        // theirs.
        m.put("super_galick_gun", t -> {
                t.setName("technique.cysator.super_galick_gun");
                t.setAuthor("Future Trunks");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.1f);
            t.setSize(1.6f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(100);
            t.setAnimation("ki.galick");
        });
        m.put("final_shine_attack", t -> {
                t.setName("technique.cysator.final_shine_attack");
                t.setAuthor("Vegeta");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.98f);
            t.setColorInterior(0xE8FFC0);
            t.setColorExterior(0x66E020);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.0f);
            t.setSize(2.0f);
            t.setArmorPenetration(0);
            t.setCooldown(17);
            t.setCastTime(100);
            t.setAnimation("ki.final_shine_attack");
        });
        m.put("buster_cannon", t -> {
                t.setName("technique.cysator.buster_cannon");
                t.setAuthor("Future Trunks");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            t.setColorInterior(0xCCF2FF);
            t.setColorExterior(0x3AA0F0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.1f);
            t.setSize(1.1f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(100);
            t.setAnimation("ki.buster_cannon");
        });
        // finish_buster, big_bang_crash and eraser_cannon all have speed 1.4, size 2.2 and
        // cooldown 12, and differ in multiplier and colours.
        m.put("finish_buster", t -> {
                t.setName("technique.cysator.finish_buster");
                t.setAuthor("Trunks");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.6f);
            t.setColorInterior(0xFFFFC0);
            t.setColorExterior(0xFFF700);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.4f);
            t.setSize(2.2f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.finish_buster");
        });
        m.put("big_bang_crash", t -> {
                t.setName("technique.cysator.big_bang_crash");
                t.setAuthor("Cell");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.4f);
            t.setColorInterior(0xFD4603);
            t.setColorExterior(0xE32636);
            t.setColorOutline(0xFFC080);
            t.setSpeed(1.4f);
            t.setSize(2.2f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.bigbang");
        });
        m.put("super_masenko", t -> {
                t.setName("technique.cysator.super_masenko");
                t.setAuthor("Gohan");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFF700);
            t.setColorExterior(0xE0B000);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.1f);
            t.setSize(1.4f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.masenko");
        });
        m.put("ultimate_masenko", t -> {
                t.setName("technique.cysator.ultimate_masenko");
                t.setAuthor("Gohan");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.8f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xFFD700);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.0f);
            t.setSize(1.8f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.masenko");
        });
        m.put("explosive_demon_wave", t -> {
                t.setName("technique.cysator.explosive_demon_wave");
                t.setAuthor("King Piccolo");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFFFF0);
            t.setColorExterior(0xFFE880);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.2f);
            t.setSize(1.5f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.explosive_demon_wave");
        });
        // This is the only BEAM template. Its speed of 2.0 is second only to darkness_eye_beam's
        // 2.2, and its multiplier of 1.5 is low for its cooldown of 15.
        m.put("full_power_special_beam_cannon", t -> {
                t.setName("technique.cysator.full_power_special_beam_cannon");
                t.setAuthor("Piccolo");
            t.setKiType(KiAttackData.KiType.BEAM);
            t.setDamageMultiplier(1.5f);
            t.setColorInterior(0xC060FF);
            t.setColorExterior(0xFFE83A);
            t.setColorOutline(0xFFF0C0);
            t.setSpeed(2.0f);
            t.setSize(2.8f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.makkako");
        });
        // GIANT_BALL templates trade speed for multiplier: all use speed 0.5 or less, and
        // cooldowns from 20 to 60. death_ball's size of 5.0 is the largest except for
        // spiritbomb_super.
        m.put("death_ball", t -> {
                t.setName("technique.cysator.death_ball");
                t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.33f);
            t.setColorInterior(0x1A0A2E);
            t.setColorExterior(0x8A2BE2);
            t.setColorOutline(0xFF60C0);
            t.setSpeed(0.5f);
            t.setSize(5.0f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(100);
            t.setAnimation("ki.death_ball");
        });
        // Compared with death_ball, this entry has a higher multiplier (3.92 against 3.33) but a
        // smaller size (3.2 against 5.0), a lower speed (0.45) and a longer cooldown (30 against
        // 20).
        m.put("supercharged_death_ball", t -> {
                t.setName("technique.cysator.supercharged_death_ball");
                t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.92f);
            t.setColorInterior(0x1A0A2E);
            t.setColorExterior(0x9B30E8);
            t.setColorOutline(0xFF70D0);
            t.setSpeed(0.45f);
            t.setSize(3.2f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(100);
            t.setAnimation("ki.supercharged_death_ball");
        });
        m.put("golden_death_ball", t -> {
                t.setName("technique.cysator.golden_death_ball");
                t.setAuthor("Golden Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.31f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xFF3AA0);
            t.setColorOutline(0xFFC0E8);
            t.setSpeed(0.5f);
            t.setSize(3.4f);
            t.setArmorPenetration(0);
            t.setCooldown(25);
            t.setCastTime(100);
            t.setAnimation("ki.golden_death_ball");
        });
        m.put("vanishing_ball", t -> {
                t.setName("technique.cysator.vanishing_ball");
                t.setAuthor("Kid Buu");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.72f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xEE3A8C);
            t.setColorOutline(0xFF6EB4);
            t.setSpeed(0.5f);
            t.setSize(2.8f);
            t.setArmorPenetration(0);
            t.setCooldown(25);
            t.setCastTime(100);
            t.setAnimation("ki.vanishing_ball");
        });
        m.put("death_cannon", t -> {
                t.setName("technique.cysator.death_cannon");
                t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.62f);
            t.setColorInterior(0xFFC0E8);
            t.setColorExterior(0xD030A0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.1f);
            t.setSize(1.8f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.death_cannon");
        });
        // beerus_ball's 4.51 is the second-highest multiplier in the catalog, after
        // spiritbomb_super's 4.9. Its cooldown of 28 is also among the longest.
        m.put("beerus_ball", t -> {
                t.setName("technique.cysator.beerus_ball");
                t.setAuthor("Beerus");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.51f);
            t.setColorInterior(0xFFFDE8);
            t.setColorExterior(0xFF7A16);
            t.setColorOutline(0xFFC94A);
            t.setSpeed(0.5f);
            t.setSize(3.6f);
            t.setArmorPenetration(0);
            t.setCooldown(28);
            t.setCastTime(100);
            t.setAnimation("ki.beerus_ball");
        });
        m.put("omega_blaster", t -> {
                t.setName("technique.cysator.omega_blaster");
                t.setAuthor("Broly");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(3.0f);
            t.setColorInterior(0xE8FFC0);
            t.setColorExterior(0x99FF66);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.2f);
            t.setSize(2.6f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(100);
            t.setAnimation("ki.omega_blaster");
        });
        m.put("big_bang_kamehameha", t -> {
                t.setName("technique.cysator.big_bang_kamehameha");
                t.setAuthor("Vegito");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.15f);
            t.setColorInterior(0xE8FFFF);
            t.setColorExterior(0x2AA8FF);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.0f);
            t.setSize(2.1f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        // negative_karma_ball and revenge_death_ball share cooldown 26 and speed 0.5, and differ
        // in multiplier (4.12 against 3.92), size and colours.
        m.put("negative_karma_ball", t -> {
                t.setName("technique.cysator.negative_karma_ball");
                t.setAuthor("Omega Shenron");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.12f);
            t.setColorInterior(0xFF8090);
            t.setColorExterior(0xE32636);
            t.setColorOutline(0xFFC0C8);
            t.setSpeed(0.5f);
            t.setSize(3.0f);
            t.setArmorPenetration(0);
            t.setCooldown(26);
            t.setCastTime(100);
            t.setAnimation("ki.negative_karma_ball");
        });
        m.put("revenge_death_ball", t -> {
                t.setName("technique.cysator.revenge_death_ball");
                t.setAuthor("Baby");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.92f);
            t.setColorInterior(0x0A0620);
            t.setColorExterior(0x160C44);
            t.setColorOutline(0x3C8CFF);
            t.setSpeed(0.5f);
            t.setSize(3.2f);
            t.setArmorPenetration(0);
            t.setCooldown(26);
            t.setCastTime(100);
            t.setAnimation("ki.revenge_death_ball");
        });
        // The two SHIELD templates are the only ones with speed 0.0 and cast time 40. Both use the
        // animation key ki.explosion. What their damage multiplier does for a shield is decided
        // wherever KiAttackData is consumed.
        m.put("perfect_barrier", t -> {
                t.setName("technique.cysator.perfect_barrier");
                t.setAuthor("Cell");
            t.setKiType(KiAttackData.KiType.SHIELD);
            t.setDamageMultiplier(4.0f);
            t.setColorInterior(0xC080FF);
            t.setColorExterior(0x7D26CD);
            t.setColorOutline(0xE8D0FF);
            t.setSpeed(0.0f);
            t.setSize(2.4f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(40);
            t.setAnimation("ki.explosion");
        });
        // android_barrier matches perfect_barrier in type, speed, cast time, cooldown and
        // animation. It differs only in a higher multiplier (4.6 against 4.0), a slightly larger
        // size (2.6 against 2.4) and its colours.
        m.put("android_barrier", t -> {
                t.setName("technique.cysator.android_barrier");
                t.setAuthor("Android 17");
            t.setKiType(KiAttackData.KiType.SHIELD);
            t.setDamageMultiplier(4.6f);
            t.setColorInterior(0x80E8DC);
            t.setColorExterior(0x00A693);
            t.setColorOutline(0xD0FFF8);
            t.setSpeed(0.0f);
            t.setSize(2.6f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(40);
            t.setAnimation("ki.explosion");
        });
        m.put("power_blitz", t -> {
                t.setName("technique.cysator.power_blitz");
                t.setAuthor("Android 18");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.1f);
            t.setColorInterior(0xFFD0E8);
            t.setColorExterior(0xFF66B0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.3f);
            t.setSize(1.3f);
            t.setArmorPenetration(0);
            t.setCooldown(11);
            t.setCastTime(100);
            t.setAnimation("ki.power_blitz");
        });
        m.put("eraser_cannon", t -> {
                t.setName("technique.cysator.eraser_cannon");
                t.setAuthor("Broly");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.6f);
            t.setColorInterior(0xA0FF60);
            t.setColorExterior(0x40C000);
            t.setColorOutline(0xD0FFB0);
            t.setSpeed(1.4f);
            t.setSize(2.2f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.eraser_cannon");
        });
        m.put("final_spirit_cannon", t -> {
                t.setName("technique.cysator.final_spirit_cannon");
                t.setAuthor("Bardock");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.4f);
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.4f);
            t.setSize(2.0f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.final_spirit_cannon");
        });
        m.put("photon_flash", t -> {
                t.setName("technique.cysator.photon_flash");
                t.setAuthor("Android 17");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFE83A);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.3f);
            t.setSize(1.3f);
            t.setArmorPenetration(0);
            t.setCooldown(10);
            t.setCastTime(100);
            t.setAnimation("ki.photon_flash");
        });
        m.put("kamehameha_angry", t -> {
                t.setName("technique.cysator.kamehameha_angry");
                t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.54f);
            t.setColorInterior(0xFFF700);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.2f);
            t.setSize(1.3f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kamehameha_angry");
        });
        // spiritbomb_super is the extreme entry on several axes. Its size of 30.0 is six times the
        // next largest (5.0), its speed of 0.35 is the slowest, its cooldown of 60 is the longest
        // and its multiplier of 4.9 is the highest.
        m.put("spiritbomb_super", t -> {
                t.setName("technique.cysator.spiritbomb_super");
                t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.9f);
            t.setColorInterior(0xE8FFFF);
            t.setColorExterior(0x30C8FF);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(0.35f);
            t.setSize(30.0f);
            t.setArmorPenetration(0);
            t.setCooldown(60);
            t.setCastTime(100);
            t.setAnimation("ki.large_ball");
        });
        // At 3.5, kamehameha_10x has the highest multiplier of any WAVE template. Its cooldown of
        // 15 is still shorter than the 18 of kamehameha_true.
        m.put("kamehameha_10x", t -> {
                t.setName("technique.cysator.kamehameha_10x");
                t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.5f);
            t.setColorInterior(0xFF3020);
            t.setColorExterior(0xFF6040);
            t.setColorOutline(0xFFC0A0);
            t.setSpeed(1.0f);
            t.setSize(1.6f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });
        // solo la raza majin puede aprenderla
        m.put("galactic_donut", t -> {
            t.setName("technique.cysator.galactic_donut");
            t.setAuthor("Majin Buu");
            // galactic_donut is the only DISK template and the only one with nonzero armor
            // penetration, here 10. Every other template passes 0.
            t.setKiType(KiAttackData.KiType.DISK);
            t.setDamageMultiplier(1.6f);
            t.setColorInterior(0xFFB3E6);
            t.setColorExterior(0xE0479F);
            t.setColorOutline(0xFFE6F6);
            t.setSpeed(1.4f);
            t.setSize(1.3f);
            t.setArmorPenetration(10);
            t.setCooldown(14);
            t.setCastTime(70);
            t.setAnimation("ki.ultra_galactic_donut");
            // List.of yields an unmodifiable list, and wrapping it in a new ArrayList hands over a
            // mutable list instead. galactic_donut is the only template that sets allowed races.
            // The others never call this setter, so they keep whatever KiAttackData holds by
            // default.
            t.setAllowedRaces(new ArrayList<>(List.of("majin")));
        });
        m.put("hellzone_grenade", t -> {
            t.setName("technique.cysator.hellzone_grenade");
            t.setAuthor("Piccolo");
            // hellzone_grenade is the only BARRAGE template. Its size of 0.7 is small and its
            // speed of 1.6 is high, next to a cast time of 90 and a cooldown of 16.
            t.setKiType(KiAttackData.KiType.BARRAGE);
            t.setDamageMultiplier(1.9f);
            t.setColorInterior(0xF4FF7A);
            t.setColorExterior(0x9BD62B);
            t.setColorOutline(0xFFFFC2);
            t.setSpeed(1.6f);
            t.setSize(0.7f);
            t.setArmorPenetration(0);
            t.setCooldown(16);
            t.setCastTime(90);
            t.setAnimation("ki.ultra_hellzone_grenade");
        });
        // además del daño, baja la defensa del objetivo durante un tiempo
        m.put("darkness_eye_beam", t -> {
            t.setName("technique.cysator.darkness_eye_beam");
            t.setAuthor("Garlic Jr.");
            t.setKiType(KiAttackData.KiType.LASER);
            // darkness_eye_beam has the lowest multiplier in the catalog, 0.9, and the smallest
            // size, 0.35. Its speed of 2.2 is the highest, which leaves most of its value to the
            // secondary effect set below.
            t.setDamageMultiplier(0.9f);
            t.setColorInterior(0xE6C8FF);
            t.setColorExterior(0x6A1FB8);
            t.setColorOutline(0x2A0A4A);
            t.setSpeed(2.2f);
            t.setSize(0.35f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(60);
            t.setAnimation("ki.ultra_darkness_eye_beam");
            // These four setters belong together: type DEBUFF, stat DEF, intensity 0.3 and
            // duration 120. No other template calls any of them, so every other technique keeps
            // the KiAttackData defaults for these fields.
            t.setSecondaryEffectType(KiAttackData.SecondaryEffectType.DEBUFF);
            t.setAffectedStat(KiAttackData.AffectedStat.DEF);
            t.setSecondaryIntensity(0.3f);
            t.setSecondaryDuration(120);
        });
        m.put("blaster_meteor", t -> {
            t.setName("technique.cysator.blaster_meteor");
            t.setAuthor("Broly");
            // blaster_meteor is the only AREA template. It has the longest cast time apart from
            // mafuba (110) and a cooldown of 24.
            t.setKiType(KiAttackData.KiType.AREA);
            t.setDamageMultiplier(2.6f);
            t.setColorInterior(0x9BFF6A);
            t.setColorExterior(0x2FBF2A);
            t.setColorOutline(0xE9FFD6);
            t.setSpeed(1.0f);
            t.setSize(3.5f);
            t.setArmorPenetration(0);
            t.setCooldown(24);
            t.setCastTime(110);
            t.setAnimation("ki.ultra_blaster_meteor");
        });
        // técnica de curación
        m.put("healing_light", t -> {
            t.setName("technique.cysator.healing_light");
            t.setAuthor("Dende");
            t.setKiType(KiAttackData.KiType.SMALL_BALL);
            // healing_light is the only template that calls setUtility. It still sets a damage
            // multiplier (1.2) like every other entry, and how that value is applied to a HEAL
            // utility is decided outside this class.
            t.setUtility(KiAttackData.Utility.HEAL);
            t.setDamageMultiplier(1.2f);
            t.setColorInterior(0xE8FFE8);
            t.setColorExterior(0x7DE89A);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.2f);
            t.setSize(0.6f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(60);
            t.setAnimation("ki.ultra_healing_light");
        });
        // mafuba has the longest cast time in the catalog (120). Its cooldown of 30 equals the
        // shields' and supercharged_death_ball's, while its multiplier of 1.4 is the lowest among
        // WAVE templates.
        m.put("mafuba", t -> {
            t.setName("technique.cysator.mafuba");
            t.setAuthor("Master Roshi");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(1.4f);
            t.setColorInterior(0xB6FFDE);
            t.setColorExterior(0x3CCB8F);
            t.setColorOutline(0xEFFFF8);
            t.setSpeed(0.9f);
            t.setSize(1.8f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(120);
            t.setAnimation("ki.ultra_mafuba");
        });
        // The final field is assigned only after every put has run, so it is set exactly once with
        // the fully built map.
        CATALOG = m;
    }

    /**
     * The private constructor keeps instances from being created; all state and behaviour here is
     * static.
     */
    private TechniqueCatalog() {
    }

    /** Plantilla que rellena la técnica con ese id, o null si no existe. */
    public static Consumer<KiAttackData> template(String id) {
        // This returns the stored Consumer itself. Applying it to a KiAttackData overwrites that
        // object's fields with this template's values. An unknown id returns null, and so does a
        // null id, since the map holds no null key. Because the template never sets the id, a
        // caller building its own KiAttackData must set it, as registerCatalog does.
        return CATALOG.get(id);
    }

    public static Set<String> ids() {
        // This is the map's own key view in insertion order, not a copy, so it reflects the
        // catalog directly.
        return CATALOG.keySet();
    }

    /** Registra cada plantilla como técnica del catálogo. */
    public static void registerCatalog() {
        // fresh counts templates actually put into the registry. taken counts ids skipped because
        // the registry already had them. A template that throws counts in neither, so fresh plus
        // taken can be less than the catalog size.
        int fresh = 0;
        int taken = 0;
        // Entries are visited in put order, so registry insertions happen in the same order as the
        // table above.
        for (var entry : CATALOG.entrySet()) {
            String id = entry.getKey();
            // si DMZ ya tiene esa técnica, se respeta el original
            if (PredefinedTechniques.REGISTRY.containsKey(id)) {
                CysaTor.LOGGER.warn("[Technique] {} now exists in DMZ itself. Skipped.", id);
                taken++;
                continue;
            }
            try {
                // Each id gets its own new KiAttackData, so no two registry entries share an
                // object. setId runs before accept, so the object already carries its id when the
                // template fills in the rest.
                KiAttackData t = new KiAttackData();
                t.setId(id);
                // If the template throws partway through, the half-filled object is dropped: put
                // below is never reached and fresh is not incremented, and the catch logs the id
                // and the exception text before the loop moves on.
                entry.getValue().accept(t);
                // The object goes into the registry only after the template has finished without
                // an exception.
                PredefinedTechniques.REGISTRY.put(id, t);
                fresh++;
            } catch (RuntimeException e) {
                // una plantilla mal formada no tumba al resto
                CysaTor.LOGGER.error("[Technique] {} could not be created: {}", id, e.toString());
            }
        }
        // For example, with all 42 templates new and none failing, this logs 42 registered with an
        // empty suffix. If 2 ids were already taken, it logs 40 with " (2 skipped)". If one
        // template also threw, it logs 39 with the same suffix, and the error appears in an
        // earlier line. The total is the registry size after insertion, host techniques included.
        CysaTor.LOGGER.info("[Technique] {} learnable techniques registered{}, DMZ has {} in total.",
                fresh, taken > 0 ? " (" + taken + " skipped)" : "",
                PredefinedTechniques.REGISTRY.size());

        // registerStrikes runs on every call once the loop ends, even when every template was
        // skipped or failed. Nothing in this method reads its result.
        UltraTechniques.registerStrikes();
    }
}
