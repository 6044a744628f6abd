/*
 * Multiplies the stored hp, melee and ki values of dball_saga mobs once, by a factor taken from
 * the owning player's completed sagas. firstTick listens at the lowest priority and marks the mob
 * with DONE_TAG before it computes anything, so a mob whose factor comes out as 1 is never looked
 * at again. factorFor turns the owner tag into an online player and walks FINAL_LEVEL in insertion
 * order, keeping the level of the last completed saga. It then divides that level by CLASSIC_BASE.
 */
package com.cysator.quest;

import com.cysator.CysaTor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales dball_saga quest mobs once, on their first server tick, to the power
 * level of the sagas their owning player has completed.
 *
 * <p>The stored hp, melee and ki values are multiplied by the final level of the
 * last completed saga divided by {@link #CLASSIC_BASE}; the max health attribute
 * and current health follow the new hp. Factors of 1 or below change nothing.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ClassicScaling {

    private static final String SAGA_TAG = "dmz_saga_id";
    private static final String OWNER_TAG = "dmz_quest_owner";
    private static final String HP = "dmz_quest_hp";
    private static final String MELEE = "dmz_quest_melee";
    private static final String KI = "dmz_quest_ki";
    private static final String DONE_TAG = "cysator_classic_skaliert";

    /** The only saga whose mobs are scaled here. */
    private static final String OUR_SAGA = "dball_saga";

    /**
     * The power level each saga ends on, in saga order. The last completed
     * entry decides the factor.
     */
    private static final Map<String, Double> FINAL_LEVEL = new LinkedHashMap<>();
    static {
        FINAL_LEVEL.put("saiyan_saga",   3_250.0);
        FINAL_LEVEL.put("frieza_saga",   37_000.0);
        FINAL_LEVEL.put("android_saga",  150_000.0);
        FINAL_LEVEL.put("future_saga",   260_000.0);
        FINAL_LEVEL.put("buu_saga",      820_000.0);
        FINAL_LEVEL.put("movies_saga",   1_540_000.0);
        FINAL_LEVEL.put("beerus_saga",   1_425_700.0);
        FINAL_LEVEL.put("rof_saga",      1_409_800.0);
        FINAL_LEVEL.put("u7vsu6_saga",   1_497_400.0);
        FINAL_LEVEL.put("black_saga",    1_720_400.0);
        FINAL_LEVEL.put("top_saga",      2_134_600.0);
        FINAL_LEVEL.put("broly_saga",    4_327_200.0);
        FINAL_LEVEL.put("gt_saga",       5_144_500.0);
        FINAL_LEVEL.put("moro_saga",     13_500_000.0);
        FINAL_LEVEL.put("granolah_saga", 27_000_000.0);
        FINAL_LEVEL.put("godfall_saga",  78_000_000.0);
    }

    /** The power level the stored mob values correspond to. */
    private static final double CLASSIC_BASE = 830_000.0;

    private ClassicScaling() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void firstTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;

        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(DONE_TAG)) return;

        // The saga tag is checked before the flag is set, so a mob that gets
        // its tag on a later tick is still scaled.
        if (!OUR_SAGA.equals(data.m_128461_(SAGA_TAG))) return;
        // The flag is set before the owner is looked up, so a mob whose owner is offline on this
        // tick keeps its unscaled values for good.
        data.m_128379_(DONE_TAG, true);

        double factor = factorFor(entity, data.m_128461_(OWNER_TAG));
        // Every saga up to buu_saga gives a factor of at most 1. For example, buu_saga gives
        // 820,000 / 830,000 ≈ 0.99, so such mobs keep their stored values.
        if (factor <= 1.0) return;

        // Only keys that are present are multiplied; a missing key stays missing.
        for (String key : new String[] {HP, MELEE, KI}) {
            if (data.m_128441_(key)) {
                data.m_128347_(key, data.m_128459_(key) * factor);
            }
        }

        // The max health attribute and current health follow the scaled hp.
        double hp = data.m_128459_(HP);
        // With an hp of 0 or below, the max health attribute and current health are left as they
        // are, even though melee and ki may already have been scaled.
        if (hp > 0) {
            entity.m_21051_(Attributes.f_22276_).m_22100_(hp);
            entity.m_21153_((float) hp);
        }

        CysaTor.LOGGER.debug("[Classic] {} set to factor {} (owner {}).",
                entity.m_6095_(), String.format("%.1f", factor),
                data.m_128461_(OWNER_TAG));
    }

    /**
     * The last saga in {@link #FINAL_LEVEL} the owner has completed decides the
     * factor. Without an owner, an online owner or a completed saga it is 1.
     */
    private static double factorFor(Entity entity, String owner) {
        // No owner tag, or a blank one, means no scaling.
        if (owner == null || owner.isBlank()) return 1.0;
        ServerPlayer player;
        // A malformed owner string makes UUID.fromString throw IllegalArgumentException; the catch
        // turns that into a factor of 1.
        try {
            player = entity.m_9236_().m_7654_().m_6846_()
                    .m_11259_(UUID.fromString(owner));
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[ClassicScaling] recovering from {}", e.toString());
            return 1.0;
        }
        if (player == null) return 1.0;     // owner offline

        Double target = null;
        // There is no break, so each completed saga overwrites target. If both movies_saga and
        // beerus_saga are completed, the factor is 1,425,700 / 830,000 ≈ 1.72, not 1,540,000 /
        // 830,000 ≈ 1.86.
        for (Map.Entry<String, Double> island : FINAL_LEVEL.entrySet()) {
            if (QuestProgress.sagaCompleted(player, island.getKey())) {
                target = island.getValue();
            }
        }
        // Worked example: with granolah_saga as the last completed saga, the factor is 27,000,000
        // / 830,000 ≈ 32.5, so a stored hp of 100 becomes about 3,253.
        return target == null ? 1.0 : target / CLASSIC_BASE;
    }
}
