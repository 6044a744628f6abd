/*
 * Works out an arena opponent's health, melee and ki damage and AI tier, plus a label for where
 * those numbers came from. original scales table values derived from the fighter's battle power by
 * the difficulty multipliers. matched sizes the opponent to one player: the player needs about 25
 * of their strongest hits to win and can survive about 20 mitigated hits. matched falls back to
 * original whenever the player, their stats or their damage are missing.
 */
package com.cysator.arena.v2;

import com.cysator.CysaTor;
import com.cysator.battlepower.BattlePower;
import com.cysator.sparring.SparringStats;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

public record Budget(
    double health,

    double melee,

    double ki,

    int aiTier,

    String origin
) {
    public static final int HITS_TO_WIN = 25;
    public static final int HITS_TO_LOSE = 20;

    public static final double HIT_CAP_SHARE = 0.20;

    /**
     * Ki damage is always this fixed fraction of melee, in both original and matched.
     */
    private static final double KI_TO_MELEE = 0.9323671497584541;
    private static final double MIN_HEALTH = 50.0;

    public static Budget original(String fighterId, Difficulty difficulty) {
        // A negative battle power is clamped to 0 before the table lookup.
        long tablePower = Math.max(0L, BattlePower.of(fighterId));
        double health = SparringStats.health(tablePower)
            * difficulty.hpMultiplier();
        // Melee is 4.14% of the same table health before the difficulty multiplier, so damage
        // scales with health.
        double melee = SparringStats.health(tablePower) * 0.0414
            * difficulty.damageMultiplier();
        return new Budget(health,
            melee,
            melee * KI_TO_MELEE,
            difficulty.aiTierId(),
            "original BP " + tablePower);
    }

    public static Budget matched(ServerPlayer player, String fighterId,
        Difficulty difficulty) {
        StatsData data = player == null ? null
            : StatsProvider.get(StatsCapability.INSTANCE, player)
                .orElse(null);
        if (data == null) {
            CysaTor.LOGGER.warn("[Arena v2] no stats to match {} "
                + "against; using the table.", fighterId);
            return original(fighterId, difficulty);
        }
        double maxHealth = player.m_21233_();
        double melee = data.getMeleeDamage();
        double strike = data.getStrikeDamage();
        double kiHit = data.getKiDamage();
        double reference = Math.max(melee, Math.max(strike, kiHit));
        if (reference <= 0.0 || maxHealth <= 0.0) {
            CysaTor.LOGGER.warn("[Arena v2] {} has no damage to "
                + "match {} against; using the table.",
                player.m_36316_().getName(), fighterId);
            return original(fighterId, difficulty);
        }
        // Example: strongest hit 40, hp multiplier 1.0 gives 40 × 25 = 1000 health. Very small
        // results are raised to 50.
        double health = Math.max(MIN_HEALTH,
            reference * HITS_TO_WIN * difficulty.hpMultiplier());
        // Example: player max health 200, damage multiplier 1.5 gives 200 / 20 × 1.5 = 15 damage
        // wanted per landed hit.
        double wanted = (maxHealth / HITS_TO_LOSE)
            * difficulty.damageMultiplier();
        double outMelee = rawFor(data, wanted);
        // Used only in the log line, to show what the raw value really deals after mitigation.
        double expected = data.calculatePostMitigationDamage(outMelee,
            false, 0.0);
        Budget budget = new Budget(health,
            outMelee,
            outMelee * KI_TO_MELEE,
            difficulty.aiTierId(),
            "matched to " + player.m_36316_().getName());
        CysaTor.LOGGER.info("[Arena v2] budget for {} vs {} ({}): "
                + "BP {} maxHP {} defense {} melee {} strike {} ki {} "
                + "release {}% formSTR x{} -> fighter HP {} raw {} "
                + "(expected {} after mitigation, wanted {}) ki {} tier {}",
            fighterId, player.m_36316_().getName(), difficulty,
            Math.round(data.getBattlePowerExact()),
            round(maxHealth), round(data.getDefense()),
            round(melee), round(strike), round(kiHit),
            data.getResources().getPowerRelease(),
            round(data.getFormMultiplier("STR")),
            round(health), round(outMelee), round(expected),
            round(wanted), round(budget.ki), budget.aiTier);
        return budget;
    }

    // Searches for the raw damage that lands as about the wanted amount after the player's mitigation.
    static double rawFor(StatsData data, double wanted) {
        double low = 0.0;
        // The upper bound starts at wanted (at least 1) and doubles up to 60 times until
        // mitigation lets wanted through. If it never does, the search still runs within the last
        // bound.
        double high = Math.max(1.0, wanted);
        int widen = 0;
        while (data.calculatePostMitigationDamage(high, false, 0.0)
            < wanted && widen++ < 60) high *= 2.0;
        // Fifty halvings shrink the interval to about 2^-50 of its width; the search assumes
        // mitigated damage rises with raw damage.
        for (int i = 0; i < 50; i++) {
            double middle = (low + high) / 2.0;
            if (data.calculatePostMitigationDamage(middle, false, 0.0)
                < wanted) low = middle;
            else high = middle;
        }
        // Returns the upper end, so the result lands at or just above wanted whenever wanted is
        // reachable.
        return high;
    }

    private static long round(double value) {
        return Math.round(value);
    }
}
