/*
 * Turns a power figure into an opponent's maximum health, melee damage and ki damage. Health
 * follows a clamped power curve, and both damages are fixed fractions of that health.
 */
package com.cysator.sparring;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * What a dummy's strength means in the only currency a fight has: a pool to empty
 * and a blow to empty it with.
 *
 * A power figure is turned into health along a curve, and melee and ki damage are
 * fixed shares of that health.
 */
public final class SparringStats {

    /** Health = COEFFICIENT * power^EXPONENT. */
    private static final double EXPONENT = 0.3377;
    private static final double COEFFICIENT = 35.02193;

    /** The melee and ki damage as shares of the health. */
    public static final double MELEE_SHARE = 0.0414;
    public static final double KI_SHARE = 0.0386;

    private static final double MIN_HEALTH = 50.0;
    private static final double MAX_HEALTH = 600_000.0;

    private SparringStats() {}

    /** The health a power figure is worth. */
    public static double health(long power) {
        // Zero or a negative power skips the curve and gives 200 health.
        if (power <= 0) return MIN_HEALTH * 4;   // no power figure
        // For power 1,000,000 the curve gives about 106.2 times 35.02, roughly 3,720 health, so
        // about 154 melee and 144 ki.
        double health = COEFFICIENT * Math.pow(power, EXPONENT);
        // Power 1 gives 35.02, which is lifted to 50; no power reaches past 600,000.
        return Math.max(MIN_HEALTH, Math.min(MAX_HEALTH, health));
    }

    /**
     * Puts a power figure on an opponent: health, melee and ki damage.
     */
    public static void apply(LivingEntity opponent, long power) {
        double health = health(power);
        apply(opponent, health, health * MELEE_SHARE, health * KI_SHARE);
    }

    /** Sets max health, melee and ki damage, and fills the health up to the new maximum. */
    public static void apply(LivingEntity opponent, double health, double melee, double ki) {
        AttributeInstance max = opponent.m_21051_(Attributes.f_22276_);
        // An attribute the entity lacks is skipped rather than set.
        if (max != null) max.m_22100_(health);

        AttributeInstance strength = opponent.m_21051_(Attributes.f_22281_);
        if (strength != null) strength.m_22100_(melee);

        // Set after the new maximum, so it is capped at that maximum rather than at the old one.
        opponent.m_21153_((float) health);

        // Ki damage is not an attribute but the saga mob's own field.
        if (opponent instanceof DBSagasEntity saga) saga.setKiBlastDamage((float) ki);
    }
}
