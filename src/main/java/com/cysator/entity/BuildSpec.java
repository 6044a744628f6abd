/*
 * Holds a fixed table of build parameters keyed by the path of an entity type's registry name,
 * plus helpers that turn one parameter set into hit parts or a collision size. Callers look up a
 * Detail with of, which resolves the type through the Forge entity registry. It returns null for
 * unregistered types and for paths missing from the table. The namespace is ignored, so two types
 * that share a path share one entry. hitZones and coreSize build three part objects and a scalable
 * collision box; they do not check the hitZones flag themselves, so choosing when to call them is
 * up to the caller.
 */
package com.cysator.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 按实体注册名（路径部分）查找每个角色的构建参数。
 */
public final class BuildSpec {

    /**
     * The constructor is private and is not called anywhere in the class, so the class only serves
     * its static lookups and is never instantiated.
     */
    private BuildSpec() {
    }

    /**
     * @param model         使用的模型名；null = 不指定
     * @param flies         是否会飞
     * @param size          尺寸倍率
     * @param reachDistance 触及距离
     * @param coreWidth     碰撞核心宽度
     * @param coreHeight    碰撞核心高度
     * @param hitZones      是否使用腿/躯干/头三个命中区域
     */
    public record Detail(String model, boolean flies, float size,
            double reachDistance, float coreWidth, float coreHeight, boolean hitZones) {
    }

    /**
     * Map.ofEntries builds an immutable map and throws during class initialization if two entries
     * share a key, so a duplicated path breaks loading of this class. Most entries keep a size of
     * 1.0, a reach of 0.0 and a 0 by 0 core, with hitZones false. Only the three entries with
     * hitZones true, saga_gt_baby_oozaru, saga_mv_cell_max and saga_cl_giant_piccolo, give
     * non-zero core sizes; for example, saga_mv_cell_max uses size 3.0, reach 24.0 and a 3.0 by
     * 7.2 core. A null model is allowed because it sits inside the record, not as a map value.
     */
    private static final Map<String, Detail> SPECS = Map.ofEntries(
            Map.entry("saga_gogeta_base", new Detail("saga_goku", true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gogeta_ssj", new Detail("saga_goku_ssj", true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gogeta_blue", new Detail("saga_goku_ssj", true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_beerus", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_whis", new Detail(null, true, 1.05F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gt_baby_oozaru", new Detail("saga_ozaru", false, 1.8F, 25.0, 3.0F, 4.5F, true)),
            Map.entry("saga_gt_rilldo", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gt_rilldo_meta", new Detail(null, false, 1.4F, 9.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gt_luud", new Detail(null, false, 1.2F, 6.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gt_luud_fp", new Detail(null, false, 1.5F, 9.0, 0.0F, 0.0F, false)),
            Map.entry("saga_u6_botamo", new Detail(null, false, 1.6F, 12.0, 0.0F, 0.0F, false)),
            Map.entry("saga_rof_golden_frieza", new Detail("saga_frieza_fp", true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_bacterian", new Detail(null, false, 1.0F, 9.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_giran", new Detail(null, false, 1.0F, 7.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_nam", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_jackie_chun", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_jackie_chun2", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_jackie_chun3", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_king_chappa", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_man_wolf", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_pamput", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_master_shen", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_tournament_announcer", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_android8", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_buyon", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_colonel_silver", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_colonel_violet", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_commander_red", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_devil", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_general_blue", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_general_white", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_grandpa_gohan", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_invisible_man", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_launch", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_mai", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_major_metallitron", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_mercenary_tao", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_mercenary_tao2", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_mummy", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_ninja_murasaki", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_officer_black", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_officer_black2", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_mv_cell_max", new Detail(null, false, 3.0F, 24.0, 3.0F, 7.2F, true)),
            Map.entry("saga_granolah", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_granolah_wish", new Detail(null, true, 1.05F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gas", new Detail(null, true, 0.85F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gas_wished", new Detail(null, true, 1.15F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_gas_berserk", new Detail(null, true, 1.35F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_elec", new Detail(null, true, 1.12F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_oil", new Detail(null, true, 1.3F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_macki", new Detail(null, true, 0.9F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_heeter_soldier", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_black_frieza", new Detail("saga_frieza_fp", true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_moro_unveiled", new Detail(null, true, 1.08F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_moro_full", new Detail(null, true, 1.3F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_seven_three", new Detail(null, true, 1.12F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_giant_piccolo", new Detail("saga_piccolo", false, 3.0F, 20.0, 2.0F, 5.4F, true)),
            Map.entry("saga_cl_saiyan1", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_saiyan2", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_pilaf", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_red_ribbon_soldier_bazooka", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_red_ribbon_soldier_gunner", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_cl_shu", new Detail(null, false, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_rival_a", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_rival_b", new Detail(null, true, 1.1F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_rival_c", new Detail(null, true, 0.97F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_outlaw_crusher", new Detail(null, false, 1.22F, 5.0, 0.0F, 0.0F, false)),
            Map.entry("saga_outlaw_phantom", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_outlaw_gunner", new Detail(null, true, 1.02F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_outlaw_ronin", new Detail(null, true, 1.0F, 0.0, 0.0F, 0.0F, false)),
            Map.entry("saga_outlaw_warlord", new Detail(null, true, 1.16F, 4.0, 0.0F, 0.0F, false))
    );

    /**
     * 按实体类型的注册名路径取构建参数；未注册或没有条目时返回 null。
     */
    public static Detail of(EntityType<?> type) {
        // getKey resolves the type to its registry name. An unregistered type yields null, and so
        // does this method.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null)
            return null;
        // Only the path part is matched, so a:saga_whis and b:saga_whis both map to the 1.05 size
        // entry. A registered type whose path has no entry also yields null, so callers must
        // handle null in both cases.
        return SPECS.get(id.m_135815_());
    }

    /**
     * 巨型角色的腿、躯干、头三个命中部件。
     */
    public static DBSagasPart[] hitZones(DBSagasEntity e) {
        // A new array and new parts are created on every call, so each entity gets its own set of
        // parts. The numeric arguments go to the DBSagasPart constructor as given, and their
        // meaning lies in that class. From legs to head, the last argument rises 2, 6, 9, and only
        // the head has a non-zero third numeric argument, 0.5, along with smaller first values of
        // 4.5 and 3.5.
        return new DBSagasPart[]{
                new DBSagasPart(e, "legs", 5, 4, 0, 0, 2),
                new DBSagasPart(e, "torso", 6, 4, 0, 0, 6),
                new DBSagasPart(e, "head", 4.5f, 3.5f, 0.5f, 0, 9)
        };
    }

    /**
     * 由核心宽高得到可伸缩的碰撞尺寸。
     */
    public static EntityDimensions coreSize(Detail d) {
        // Only the core width and height are read; size, reach and the other fields are ignored. A
        // non-giant entry with a 0 by 0 core therefore gives a zero-sized box, while
        // saga_cl_giant_piccolo gives a box 2.0 wide and 5.4 high.
        return EntityDimensions.m_20395_(d.coreWidth(), d.coreHeight());
    }
}
