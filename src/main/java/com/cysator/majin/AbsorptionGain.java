/*
 * Turns one absorption into a six-slot stat gain array in AbsorptionState.STATS order. capture
 * reads the absorber's stats. It takes the target's own stats or, when the target has none, fills
 * every slot with equivalentStat of battlePowerOf(target). Each slot is multiplied by the
 * configured share, zeroed below one, and capped by half the absorber's matching stat and by the
 * configured maximum. Missing absorber data or a non-positive share returns an all-zero array, not
 * an error.
 */
package com.cysator.majin;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Computes what absorbing one target adds. Targets with stats give a configured share of each
 * stat; targets without stats give an equivalent stat derived from their Battle Power. Each gain
 * is capped by a share of the absorber's own stat and by the configured stat maximum.
 */
public final class AbsorptionGain {
    /**
     * Raw power of a fighter whose Battle Power equals BP_REF_VALUE; with RAW_POWER_PER_STAT this
     * makes the reference fighter worth 20 stat points.
     */
    private static final double RAW_POWER_SCALE = 100.0;

    /** Battle Power of the reference fighter on the curve. */
    private static final double BP_REF_VALUE = 1200.0;

    /** The Battle Power curve grows with the inverse of this exponent. */
    private static final double BP_CURVE_EXPONENT = 1.2;

    private static final double SUPPORT_STAT_BP_WEIGHT = 0.5;

    /** Raw power that makes up one stat point. */
    private static final double RAW_POWER_PER_STAT = 5.0;

    /** The ceiling is this share of the absorber's own stat. */
    private static final double CEILING_PER_ABSORPTION = 0.5;

    private AbsorptionGain() {
    }

    /** Snapshot of the absorbed stats in STR, SKP, RES, VIT, PWR, ENE order; zeros if none apply. */
    public static int[] capture(ServerPlayer absorber, LivingEntity target) {
        int[] gain = new int[AbsorptionState.STATS.length];

        StatsData selfData = StatsProvider.get(StatsCapability.INSTANCE, absorber).resolve().orElse(null);
        // Without the absorber's own stats there is no ceiling to cap against, so the all-zero
        // array is returned.
        if (selfData == null || selfData.getStats() == null) {
            return gain;
        }

        // A non-positive share grants nothing.
        double share = SparkingServerConfig.absorptionStatShare();
        if (share <= 0.0) {
            return gain;
        }

        int[] mine = read(selfData.getStats());

        int[] source = statsOf(target);
        // A target without stats gets one equivalent value, used for all six slots.
        if (source == null) {
            double equivalent = equivalentStat(battlePowerOf(target));
            if (equivalent <= 0.0) {
                return gain;
            }
            source = new int[gain.length];
            for (int i = 0; i < source.length; i++) {
                // Clamped before the cast, so an enormous Battle Power stops at Integer.MAX_VALUE
                // instead of wrapping to a negative int.
                source[i] = (int) Math.min(equivalent, Integer.MAX_VALUE);
            }
        }

        // A non-positive configured maximum means only the own-stat ceiling applies.
        int limit = selfData.getConfiguredMaxTotalStats();
        for (int i = 0; i < gain.length; i++) {
            // Example: source 100 and share 0.25 give 25. With an own stat of 40 the room is 20,
            // so the gain is 20. An own stat of 0 always gives 0.
            double value = source[i] * share;
            double room = mine[i] * CEILING_PER_ABSORPTION;
            double ceiling = limit > 0 ? Math.min(room, limit) : room;
            // Anything under one whole stat gives nothing.
            gain[i] = value < 1 ? 0 : (int) Math.min(value, ceiling);
        }
        return gain;
    }

    /** The single stat value a target without stats counts for, from its Battle Power. */
    public static double equivalentStat(double battlePower) {
        if (battlePower <= 0) return 0.0;
        // Example: BP 1200 gives 100 × 1 = 100 raw, so 20 stats. BP 2400 gives 100 × 2^(1/1.2) ≈
        // 178.2 raw, about 35.6 stats, so doubling Battle Power less than doubles the result.
        double rawPower = RAW_POWER_SCALE * Math.pow(battlePower / BP_REF_VALUE, 1.0 / BP_CURVE_EXPONENT);
        return rawPower / RAW_POWER_PER_STAT;
    }

    /**
     * The target's Battle Power: from a saga entity, an {@link IBattlePower} carrier, the stats
     * capability, or the saved {@code BattlePower} tag, in that order; zero otherwise.
     */
    public static double battlePowerOf(LivingEntity target) {
        // Saga entities are checked first, so their own Battle Power wins even when they also
        // carry stats.
        if (target instanceof DBSagasEntity saga) {
            return saga.getBattlePower();
        }
        if (target instanceof IBattlePower carrier) {
            return carrier.getBattlePower();
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        if (data != null) {
            return data.getBattlePower();
        }
        // Last resort: the entity's saved data is written into a fresh CompoundTag and BattlePower
        // is read from it; anything thrown on the way counts as zero.
        try {
            CompoundTag saved = target.m_20240_(new CompoundTag());
            return saved.m_128441_("BattlePower") ? saved.m_128451_("BattlePower") : 0.0;
        } catch (Throwable unreadable) {
            return 0.0;
        }
    }

    private static int[] statsOf(LivingEntity target) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        // Returns null rather than zeros so that capture falls back to Battle Power.
        return data != null && data.getStats() != null ? read(data.getStats()) : null;
    }

    private static int[] read(Stats stats) {
        // The order must match AbsorptionState.STATS, because gains are indexed by it and later
        // summed per stat.
        return new int[]{
                stats.getStrength(),
                stats.getStrikePower(),
                stats.getResistance(),
                stats.getVitality(),
                stats.getKiPower(),
                stats.getEnergy()
        };
    }
}
