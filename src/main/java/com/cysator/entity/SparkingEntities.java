/*
 * Declares the mod's entity types under the "cysator" namespace through one Forge
 * DeferredRegister. There is a single SparkingWaveEntity type, plus a long series of
 * SparkingSagaEntity monster types that differ only in registry name and box size. Every saga type
 * goes through the private register helper, which queues the type in REGISTER and also records it
 * in ALL_ENTRIES, so the map holds exactly the saga types and nothing else. Static fields
 * initialize top to bottom, which is why REGISTER and ALL_ENTRIES sit above the first register
 * call. Later, on the mod event bus, setValues walks ALL_ENTRIES to give each saga type its
 * attributes and logs the full list.
 */
package com.cysator.entity;

import com.cysator.CysaTor;
import com.cysator.technique.SparkingWaveEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The MOD bus is required here because EntityAttributeCreationEvent is posted on the mod bus, not
 * the game bus. A handler subscribed on the other bus would never run. The annotation registers
 * the class itself rather than an instance, which is why setValues has to be static.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingEntities {
    /**
     * This field must initialize before every other static field, because SPARKING_WAVE and every
     * register call below read it. Moving it below them would throw a NullPointerException during
     * class initialization. The suppliers handed to it do not run when these fields are assigned.
     * They run only once the register is attached to an event bus and the entity-type registry
     * event fires.
     */
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "cysator");
    /**
     * Nothing instantiates this class. Every member is static, and the class only holds registry
     * objects and the attribute event handler.
     */
    private SparkingEntities() {}

    /**
     * The builder chain sits inside a supplier, so it runs at registry time, not at class load.
     * The 0.6 by 0.6 pair passed to m_20699_ follows the same width, height order that register
     * uses below. An update interval of 1 means updates every tick. This type is registered
     * directly instead of through register, so it never enters ALL_ENTRIES and setValues never
     * puts attributes for it. Its category is MISC, whereas every saga type is MONSTER.
     */
    public static final RegistryObject<EntityType<SparkingWaveEntity>> SPARKING_WAVE =
            REGISTER.register("sparking_wave", () ->
                    EntityType.Builder.<SparkingWaveEntity>m_20704_(SparkingWaveEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 0.6F).m_20698_()
                            .setTrackingRange(12).setUpdateInterval(1)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("cysator", "sparking_wave").toString()));

    /** Every registered saga enemy type, keyed by registry name, in registration order. */
    public static final Map<String, RegistryObject<EntityType<SparkingSagaEntity>>> ALL_ENTRIES =
            new LinkedHashMap<>();
    /**
     * This first saga entry runs only after ALL_ENTRIES has been assigned, because static
     * initializers execute in source order; declaring these fields above the map would make
     * register put into a null map. Each call supplies a registry path, then a width, then a
     * height. For example, "saga_hit" becomes the key "saga_hit" in ALL_ENTRIES and the string
     * "cysator:saga_hit" passed to m_20712_, with a 0.6 by 1.9 box.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> HIT = register("saga_hit", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> JIREN = register("saga_jiren", 0.8F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> JIREN_FP = register("saga_jiren_fp", 0.9F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BEERUS = register("saga_beerus", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> WHIS = register("saga_whis", 0.6F, 2.1F);
    /**
     * The infixes in these paths, such as gt, cl or u6, are only part of the string key. Nothing
     * in this class parses or groups by them, so renaming one changes only the registry name and
     * the map key.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON2 = register("saga_gt_dragon2", 1.2F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON3 = register("saga_gt_dragon3", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON4 = register("saga_gt_dragon4", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON4FP = register("saga_gt_dragon4fp", 1.1F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON5 = register("saga_gt_dragon5", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON5FP = register("saga_gt_dragon5fp", 1.1F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON6 = register("saga_gt_dragon6", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON6T = register("saga_gt_dragon6t", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7 = register("saga_gt_dragon7", 0.9F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7T = register("saga_gt_dragon7t", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7PAN = register("saga_gt_dragon7pan", 1.0F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SYN = register("saga_gt_syn", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OMEGA = register("saga_gt_omega", 1.4F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> LEDGIC = register("saga_gt_ledgic", 0.8F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RILLDO = register("saga_gt_rilldo", 0.9F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RILLDO_META = register("saga_gt_rilldo_meta", 1.4F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> LUUD = register("saga_gt_luud", 1.2F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> LUUD_FP = register("saga_gt_luud_fp", 1.5F, 3.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY = register("saga_gt_baby", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY2 = register("saga_gt_baby2", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_SSJ = register("saga_gt_baby_ssj", 0.7F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_SSJ2 = register("saga_gt_baby_ssj2", 0.7F, 2.0F);
    /**
     * This is the largest box in the list, 6.5 wide and 10.0 tall, against the 0.6 by 1.9 that
     * many entries use. Changing these numbers changes only the size handed to m_20699_, not the
     * entity class, which is the same SparkingSagaEntity for every entry.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_OOZARU = register("saga_gt_baby_oozaru", 6.5F, 10.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER17 = register("saga_gt_super17", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SORBET = register("saga_rof_sorbet", 0.5F, 1.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TAGOMA = register("saga_rof_tagoma", 0.8F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SHISAMI = register("saga_rof_shisami", 1.1F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOLDEN_FRIEZA = register("saga_rof_golden_frieza", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CHAMPA = register("saga_u6_champa", 0.9F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> VADOS = register("saga_u6_vados", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BOTAMO = register("saga_u6_botamo", 1.2F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MAGETTA = register("saga_u6_magetta", 1.3F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CABBA = register("saga_u6_cabba", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FROST = register("saga_u6_frost", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOKU_BLACK = register("saga_goku_black", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOKU_BLACK_ROSE = register("saga_goku_black_rose", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU = register("saga_zamasu", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU_FUSED = register("saga_zamasu_fused", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU_FUSED2 = register("saga_zamasu_fused2", 0.9F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FROST_FINAL = register("saga_u6_frost_final", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CABBA_SSJ = register("saga_u6_cabba_ssj", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> KALE = register("saga_tk_kale", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> KALE_SSJ = register("saga_tk_kale_ssj", 0.9F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CAULIFLA = register("saga_tk_caulifla", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CAULIFLA_SSJ = register("saga_tk_caulifla_ssj", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> KEFLA = register("saga_tk_kefla", 0.7F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> KEFLA_SSJ = register("saga_tk_kefla_ssj", 0.8F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOPPO = register("saga_tk_toppo", 0.8F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOPPO_GOD = register("saga_tk_toppo_god", 0.9F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DYSPO = register("saga_tk_dyspo", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> KATOPESLA = register("saga_tk_katopesla", 0.8F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_IWAN = register("saga_god_iwan", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_HELES = register("saga_god_heles", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_MOSCO = register("saga_god_mosco", 0.7F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_QUITELA = register("saga_god_quitela", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_ARAK = register("saga_god_arak", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_LIQUIIR = register("saga_god_liquiir", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_SIDRA = register("saga_god_sidra", 0.7F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_RUMSSHI = register("saga_god_rumsshi", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_BELMOD = register("saga_god_belmod", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOD_GIIN = register("saga_god_giin", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_AWAMO = register("saga_angel_awamo", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_SOUR = register("saga_angel_sour", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_CAMPARRI = register("saga_angel_camparri", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_COGNAC = register("saga_angel_cognac", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_CUKATAIL = register("saga_angel_cukatail", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_KORN = register("saga_angel_korn", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_MOHITO = register("saga_angel_mohito", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_KUSU = register("saga_angel_kusu", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_MARCARITA = register("saga_angel_marcarita", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ANGEL_MARTINU = register("saga_angel_martinu", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_RIBRIANNE = register("saga_u2_ribrianne", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_KAKUNSA = register("saga_u2_kakunsa", 0.6F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_ROZIE = register("saga_u2_rozie", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_NARIRAMA = register("saga_u3_narirama", 0.8F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_PAPARONI = register("saga_u3_paparoni", 0.6F, 1.9F);
    /**
     * Here the width, 3.9, exceeds the height, 3.4; every other entry is taller than it is wide.
     * register passes both values straight through without comparing them.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_BORARETA = register("saga_u3_borareta", 3.9F, 3.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_KOITSUKAI = register("saga_u3_koitsukai", 1.0F, 3.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_PANCHIA = register("saga_u3_panchia", 1.2F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_BIARRA = register("saga_u3_biarra", 0.9F, 2.3F);
    /**
     * At 7.3 tall, this is the second-tallest box after BABY_OOZARU's 10.0, just ahead of
     * MV_CELL_MAX at 7.2. Across all entries, heights run from 1.2 on SORBET up to 10.0.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_KOICHIARATOR = register("saga_u3_koichiarator", 1.8F, 7.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_ANILAZA = register("saga_u3_anilaza", 1.5F, 5.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_MAJORA = register("saga_u4_majora", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_DERCORI = register("saga_u4_dercori", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_GANOS = register("saga_u4_ganos", 0.6F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_GANOS_TRUE = register("saga_u4_ganos_true", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_SHOSA = register("saga_u4_shosa", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_BERGAMO = register("saga_u9_bergamo", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_BASIL = register("saga_u9_basil", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_LAVENDER = register("saga_u9_lavender", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_SORREL = register("saga_u9_sorrel", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_HOP = register("saga_u9_hop", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U10_OBNI = register("saga_u10_obni", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U10_MURICHIM = register("saga_u10_murichim", 0.8F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U10_NAPAPA = register("saga_u10_napapa", 0.8F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U11_KAHSERAL = register("saga_u11_kahseral", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U11_COCOTTE = register("saga_u11_cocotte", 0.6F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U11_KUNSHI = register("saga_u11_kunshi", 0.6F, 1.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_RYLIBEU = register("saga_tk_rylibeu", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GP_ZENOGUARD = register("saga_gp_zenoguard", 0.8F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GP_DAISHINKAN = register("saga_gp_daishinkan", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_BASE = register("saga_mv_broly_base", 0.8F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_WRATH = register("saga_mv_broly_wrath", 0.9F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_SSJ = register("saga_mv_broly_ssj", 1.0F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_LSSJ = register("saga_mv_broly_lssj", 1.2F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_PARAGUS = register("saga_mv_paragus", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_GAMMA1 = register("saga_mv_gamma1", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_GAMMA2 = register("saga_mv_gamma2", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_CELL_MAX = register("saga_mv_cell_max", 3.0F, 7.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_BACTERIAN = register("saga_cl_bacterian", 1.0F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GIRAN = register("saga_cl_giran", 1.0F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_NAM = register("saga_cl_nam", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_JACKIE_CHUN = register("saga_cl_jackie_chun", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_JACKIE_CHUN2 = register("saga_cl_jackie_chun2", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_JACKIE_CHUN3 = register("saga_cl_jackie_chun3", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_CHAPPA = register("saga_cl_king_chappa", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAN_WOLF = register("saga_cl_man_wolf", 0.7F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PAMPUT = register("saga_cl_pamput", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CHIAOTZU = register("saga_cl_chiaotzu", 0.5F, 1.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CHIAOTZU2 = register("saga_cl_chiaotzu2", 0.5F, 1.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_TIEN = register("saga_cl_tien", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MASTER_SHEN = register("saga_cl_master_shen", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_ANNOUNCER = register("saga_cl_tournament_announcer", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_ANDROID8 = register("saga_cl_android8", 1.0F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_BUYON = register("saga_cl_buyon", 1.9F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_COLONEL_SILVER = register("saga_cl_colonel_silver", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_COLONEL_VIOLET = register("saga_cl_colonel_violet", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_COMMANDER_RED = register("saga_cl_commander_red", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CYMBAL = register("saga_cl_cymbal", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_DEVIL = register("saga_cl_devil", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_DRUM = register("saga_cl_drum", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_FORTUNETELLER_BABA = register("saga_cl_fortuneteller_baba", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GENERAL_BLUE = register("saga_cl_general_blue", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GENERAL_WHITE = register("saga_cl_general_white", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GRANDPA_GOHAN = register("saga_cl_grandpa_gohan", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_INVISIBLE_MAN = register("saga_cl_invisible_man", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_PICCOLO = register("saga_cl_king_piccolo", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_PICCOLO2 = register("saga_cl_king_piccolo2", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_LAUNCH = register("saga_cl_launch", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAI = register("saga_cl_mai", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAI_MECHA = register("saga_cl_mai_mecha", 1.6F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAJOR_METALLITRON = register("saga_cl_major_metallitron", 1.0F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MERCENARY_TAO = register("saga_cl_mercenary_tao", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MERCENARY_TAO2 = register("saga_cl_mercenary_tao2", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MUMMY = register("saga_cl_mummy", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_NINJA_MURASAKI = register("saga_cl_ninja_murasaki", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_OFFICER_BLACK = register("saga_cl_officer_black", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_OFFICER_BLACK2 = register("saga_cl_officer_black2", 0.7F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GIANT_PICCOLO = register("saga_cl_giant_piccolo", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PIANO = register("saga_cl_piano", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF = register("saga_cl_pilaf", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SAIYAN1 = register("saga_cl_saiyan1", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SAIYAN2 = register("saga_cl_saiyan2", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF_MECHA = register("saga_cl_pilaf_mecha", 1.2F, 2.0F);
    /**
     * At 2.4 by 5.2, this box is double the 1.2 by 2.0 of CL_PILAF_MECHA above. The two entries
     * are otherwise unrelated types with separate registry names and map keys.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF_MECHA_COMBINED = register("saga_cl_pilaf_mecha_combined", 2.4F, 5.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_RED_RIBBON_SOLDIER_BAZOOKA = register("saga_cl_red_ribbon_soldier_bazooka", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_RED_RIBBON_SOLDIER_GUNNER = register("saga_cl_red_ribbon_soldier_gunner", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SHU = register("saga_cl_shu", 0.5F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SHU_MECHA = register("saga_cl_shu_mecha", 1.4F, 5.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_TAMBOURINE = register("saga_cl_tambourine", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_VAMPIRE = register("saga_cl_vampire", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_BASE = register("saga_gogeta_base", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_SSJ = register("saga_gogeta_ssj", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_BLUE = register("saga_gogeta_blue", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MORO = register("saga_moro", 0.7F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MORO_UNVEILED = register("saga_moro_unveiled", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MORO_FULL = register("saga_moro_full", 1.0F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SAGANBO = register("saga_saganbo", 0.7F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SEVEN_THREE = register("saga_seven_three", 1.0F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GRANOLAH = register("saga_granolah", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GRANOLAH_WISH = register("saga_granolah_wish", 0.8F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GAS = register("saga_gas", 0.6F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GAS_WISHED = register("saga_gas_wished", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GAS_BERSERK = register("saga_gas_berserk", 1.0F, 2.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ELEC = register("saga_elec", 0.7F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OIL = register("saga_oil", 1.1F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MACKI = register("saga_macki", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> HEETER_SOLDIER = register("saga_heeter_soldier", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BLACK_FRIEZA = register("saga_black_frieza", 0.9F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RIVAL_A = register("saga_rival_a", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RIVAL_B = register("saga_rival_b", 0.8F, 2.1F);
    /**
     * Sizes need not be whole tenths. The 1.85 here, and 1.95 on OUTLAW_GUNNER, reach m_20699_
     * exactly as written.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RIVAL_C = register("saga_rival_c", 0.6F, 1.85F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OUTLAW_CRUSHER = register("saga_outlaw_crusher", 0.9F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OUTLAW_PHANTOM = register("saga_outlaw_phantom", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OUTLAW_GUNNER = register("saga_outlaw_gunner", 0.6F, 1.95F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OUTLAW_RONIN = register("saga_outlaw_ronin", 0.6F, 1.9F);
    /**
     * This is the last entry. Counting from HIT, 192 register calls run, so ALL_ENTRIES ends with
     * 192 names and setValues logs that count. Another saga type needs only one more line in this
     * form, placed anywhere after the ALL_ENTRIES declaration and before REGISTER's registry event
     * fires.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OUTLAW_WARLORD = register("saga_outlaw_warlord", 0.8F, 2.2F);

    /**
     * Queues one SparkingSagaEntity type under name and records it in ALL_ENTRIES, returning the
     * same RegistryObject it stored. It must be called during static initialization, before
     * REGISTER's registry event fires, because a DeferredRegister refuses new entries once it has
     * registered. The name must be a valid resource path, because it is turned into a
     * ResourceLocation inside the supplier.
     */
    private static RegistryObject<EntityType<SparkingSagaEntity>> register(
            String name, float width, float height) {
        // The lambda captures name, width and height separately for each call. Each deferred
        // supplier therefore builds its own type with its own box, even though all 192 entries
        // share this code path. MobCategory.MONSTER is fixed here for every saga type. The string
        // given to m_20712_ is "cysator:" followed by name, so it stays in step with the registry
        // key.
        RegistryObject<EntityType<SparkingSagaEntity>> kindOf = REGISTER.register(name, () ->
                EntityType.Builder.<SparkingSagaEntity>m_20704_(SparkingSagaEntity::new, MobCategory.MONSTER)
                        .m_20699_(width, height)
                        .m_20712_(ResourceLocation.fromNamespaceAndPath("cysator", name).toString()));
        // The entry is recorded at queue time, not when the type is built. ALL_ENTRIES is
        // therefore complete as soon as the class finishes initializing, while calling get() on
        // its values works only after registration. A repeated name would replace the earlier
        // RegistryObject in the map but keep the first insertion position, so only one of the two
        // types would reach setValues.
        ALL_ENTRIES.put(name, kindOf);
        return kindOf;
    }

    /**
     * Runs once on the mod bus when entity attributes are collected. It reads ALL_ENTRIES rather
     * than naming fields, so every type added through register is covered without further edits.
     * Each kindOf.get() needs its type to be present in the registry already; otherwise the call
     * fails and the loop stops at that entry.
     */
    @SubscribeEvent
    public static void setValues(EntityAttributeCreationEvent event) {
        // Each type receives the result of its own SparkingSagaEntity.values().m_22265_() call.
        // All 192 saga types therefore get the same attribute setup, in the map's insertion order.
        ALL_ENTRIES.values().forEach(kindOf ->
                event.put(kindOf.get(), SparkingSagaEntity.values().m_22265_()));
        // The log line comes after the loop, so it appears only if every put above succeeded. The
        // first placeholder gets the map size, 192. The second gets the names joined with ", " in
        // registration order, from saga_hit through saga_outlaw_warlord.
        CysaTor.LOGGER.info("[Entities] {} own saga enemies registered: {}", ALL_ENTRIES.size(), String.join(", ", ALL_ENTRIES.keySet()));
    }
}
