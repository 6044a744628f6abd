/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's entity types, registered through a DeferredRegister on the mod bus (see register). */
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaSaibamanEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = ENTITY_TYPES.register("space_pod",
            () -> EntityType.Builder.m_20704_(SpacePodEntity::new, MobCategory.MISC).m_20699_(1.5f, 2.0f).m_20712_("dragonminez:space_pod"));
    public static final RegistryObject<EntityType<SagaSaibamanEntity>> SAGA_SAIBAMAN = ENTITY_TYPES.register("saga_saibaman",
            () -> EntityType.Builder.m_20704_(SagaSaibamanEntity::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f).m_20712_("dragonminez:saga_saibaman"));
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_GOKU = ENTITY_TYPES.register("master_goku",
            () -> EntityType.Builder.<MastersEntity>m_20704_(MastersEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f).m_20712_("dragonminez:master_goku"));
    public static final RegistryObject<EntityType<QuestNPCEntity>> QUEST_NPC = ENTITY_TYPES.register("quest_npc",
            () -> EntityType.Builder.m_20704_(QuestNPCEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f).m_20712_("dragonminez:quest_npc"));
    /** The masters the mod looks for by type id (Popo at the lookout, Whis, Beerus, Old Kai). */
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_POPO = master("master_popo");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_WHIS = master("master_whis");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_BEERUS = master("master_beerus");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_OLDKAI = master("master_oldkai");
    /** The wild ones the mod reads a race from (genome): fighters, a master, a trader and an animal, by id only. */
    static {
        for (String id : new String[] {"namek_warrior", "bandit", "mini_buu"}) {
            ENTITY_TYPES.register(id, () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.8f).m_20712_("dragonminez:" + id));
        }
        master("master_roshi");
        master("namek_trader");
        // dino1 is built here from the vanilla Sheep class with a fixed 1.4 by 1.6 box, unlike
        // DragonMineZ, whose dinosaur is an entity class of its own; only the registry id matches,
        // so code that checks this type's class or behaviour sees a sheep in this stub.
        ENTITY_TYPES.register("dino1", () -> EntityType.Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE)
                .m_20699_(1.4f, 1.6f).m_20712_("dragonminez:dino1"));
    }
    public static final RegistryObject<EntityType<KiBlastEntity>> KI_BLAST = ENTITY_TYPES.register("ki_blast",
            () -> EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_blast"));
    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = ENTITY_TYPES.register("ki_wave",
            () -> EntityType.Builder.<KiWaveEntity>m_20704_(KiWaveEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_wave"));
    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = ENTITY_TYPES.register("ki_laser",
            () -> EntityType.Builder.<KiLaserEntity>m_20704_(KiLaserEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_laser"));
    public static final RegistryObject<EntityType<KiDiskEntity>> KI_DISK = ENTITY_TYPES.register("ki_disk",
            () -> EntityType.Builder.<KiDiskEntity>m_20704_(KiDiskEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20712_("dragonminez:ki_disk"));
    public static final RegistryObject<EntityType<KiExplosionVisualEntity>> KI_EXPLOSION_VISUAL = ENTITY_TYPES.register("ki_explosion_visual",
            () -> EntityType.Builder.<KiExplosionVisualEntity>m_20704_(KiExplosionVisualEntity::new, MobCategory.MISC).m_20699_(1.0f, 1.0f).m_20712_("dragonminez:ki_explosion_visual"));

    /** The saga fighters and soldiers the add-on spawns by id (world events, conquest, the proving, guards, the saga editor's quest foe): plain
        DBSagasEntity types under DragonMineZ' names. */
    static {
        for (String id : new String[] {
            "red_ribbon_soldier", "robot1", "robot2", "robot3", "robotxv", "saga_bido", "saga_bojack",
            "saga_broly_base", "saga_broly_lssj", "saga_broly_ssj", "saga_bujin", "saga_burter", "saga_cl_saiyan1",
            "saga_cl_saiyan2", "saga_cui", "saga_dodoria", "saga_dore", "saga_frieza_base", "saga_frieza_first",
            "saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03", "saga_ginyu",
            "saga_goku_mid_base", "saga_gokua", "saga_guldo", "saga_jeice", "saga_kid_gohan", "saga_krillin",
            "saga_morosoldier", "saga_mv_broly_lssj", "saga_nappa", "saga_neiz", "saga_ozaru", "saga_ozaruvegeta",
            "saga_paragus", "saga_raditz", "saga_recoome", "saga_saibaman1", "saga_saibaman2", "saga_saibaman3",
            "saga_saibaman4", "saga_saibaman5", "saga_saibaman6", "saga_salza", "saga_slug", "saga_slug_soldier",
            "saga_tien_early", "saga_tk_kale", "saga_turles", "saga_vegeta", "saga_vegeta_namek", "saga_yamcha",
            "saga_zangya", "saga_zarbon", "shadow_dummy"}) {
            ENTITY_TYPES.register(id, () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.8f).m_20712_("dragonminez:" + id));
        }
    }

    /** The other DragonMineZ fighters the add-on names (their power, their absorbed outfit, the God Chamber's foes). */
    static {
        for (String id : new String[] {
            "saga_a13", "saga_a14", "saga_a15", "saga_a16", "saga_a17", "saga_a18", "saga_a19", "saga_babidi",
            "saga_bio_broly", "saga_bio_broly_giant", "saga_bojack_fp", "saga_broly_ssj_restricted", "saga_bulma",
            "saga_buufat", "saga_cell_imperfect", "saga_cell_jr", "saga_cell_perfect", "saga_cell_semiperfect",
            "saga_cell_superperfect", "saga_chaoz", "saga_cooler", "saga_cooler_5ta", "saga_dabura", "saga_dr_wheelo",
            "saga_drgero", "saga_evilbuu", "saga_fgohan_base", "saga_fgohan_ssj", "saga_frieza_fp",
            "saga_frieza_second", "saga_frieza_third", "saga_ftrunks_base", "saga_ftrunks_kid_base",
            "saga_ftrunks_kid_ssj", "saga_ftrunks_ssg3", "saga_ftrunks_ssj", "saga_garlick_jr",
            "saga_garlick_jr_transformed", "saga_gete_robot", "saga_ginyu_goku", "saga_gohan_end_base",
            "saga_gohan_end_ssj", "saga_gohan_end_ssj2", "saga_gohan_end_ultimate", "saga_gohan_mid_base",
            "saga_gohan_mid_ssj", "saga_gohan_mid_ssj2", "saga_goku_early", "saga_goku_early_noweights",
            "saga_goku_end_base", "saga_goku_end_ssj", "saga_goku_end_ssj2", "saga_goku_end_ssj3", "saga_goku_mid_ssj",
            "saga_goten", "saga_goten_ssj", "saga_gotenks", "saga_gotenks_ssj", "saga_gotenks_ssj3", "saga_hirudegarn",
            "saga_hirudegarn_incomplete1", "saga_hirudegarn_incomplete2", "saga_janemba_fat", "saga_kibito",
            "saga_kid_trunks", "saga_kid_trunks_ssj", "saga_kidbuu", "saga_king_cold", "saga_mecha_frieza",
            "saga_metal_cooler", "saga_metal_cooler_core", "saga_nail", "saga_paikuhan", "saga_piccolo",
            "saga_piccolo_kami", "saga_puipui", "saga_shin", "saga_slug_giant", "saga_spopovitch", "saga_super_a13",
            "saga_super_hirudegarn", "saga_super_janemba", "saga_superbuu", "saga_superbuu_gohan",
            "saga_superbuu_gotenks", "saga_superbuu_piccolo", "saga_vegeta_end_base", "saga_vegeta_end_ssj",
            "saga_vegeta_end_ssj2", "saga_vegeta_majin", "saga_vegeta_mid_base", "saga_vegeta_mid_ssg2",
            "saga_vegeta_mid_ssj", "saga_vegetto_base", "saga_vegetto_ssj", "saga_videl", "saga_yakon",
            "saga_zarbont1"}) {
            ENTITY_TYPES.register(id, () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.8f).m_20712_("dragonminez:" + id));
        }
    }

    private static RegistryObject<EntityType<MastersEntity>> master(String id) {
        return ENTITY_TYPES.register(id, () -> EntityType.Builder.<MastersEntity>m_20704_(MastersEntity::new, MobCategory.MISC)
                .m_20699_(0.6f, 1.8f).m_20712_("dragonminez:" + id));
    }

    public static void register(IEventBus modBus) { ENTITY_TYPES.register(modBus); }
}
