/*
 * Sizes a marked foe to the players fighting it and limits how hard a marked foe can hit a player.
 * fit takes a Measure of an anchor player and a Spec, and stores floors, the current anchor values
 * and the settings in the foe's persistent data under FIT. It then calls work to derive health,
 * melee, ki and hit cap, and apply to push them onto the foe's attributes and battle power. Later,
 * surge and met (through onHurt and struck) change the stored values and rerun work then apply, so
 * fitted health and melee only ever grow. When a marked foe hurts a player, onHurt lowers the hit
 * with capped.
 */
package com.cysator.battlepower;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class FoeScale {

    public static final String FIT = "cysator_foe_fit";
    /**
     * Converts fitted melee into the ki blast damage set in work and apply.
     */
    public static final double KI_TO_MELEE = 0.9323671497584541d;

    /**
     * Exponent in followed; below 1, so growth above the floor is damped.
     */
    public static final double FOLLOW = 0.8d;

    /**
     * Upper limit on fitted health, melee and ki.
     */
    private static final double MOST = 2.5E08;

    private FoeScale() {}

    /** Follows a value above its floor at a damped rate. */
    public static double followed(double floor, double now) {
        if (!(floor > 0)) return Math.max(0.0, now);
        return now <= floor ? floor : floor * Math.pow(now / floor, FOLLOW);
    }

    /** Estimates what is left of a hit after flat, percentage and adaptive mitigation. */
    public static double mitigated(double incoming, double guard, double k) {
        if (!(incoming > 0)) return 0.0;
        if (!(guard > 0)) return incoming;
        double absorb = 0.82d;
        double reductionCap = 0.75d;
        boolean cancels = true;
        double cancelAt = 2.5d;
        boolean adaptive = true;
        double parityRatio = 1.0d;
        double parityValue = 0.25d;
        double zeroRatio = 5.0d;
        double adaptiveCap = 0.65d;
        try {
            CombatConfig config = ConfigManager.getCombatConfig();
            if (config != null) {
                absorb = config.getFlatMitigationMaxAbsorbFraction();
                reductionCap = config.getBaseDamageReductionCap();
                cancels = config.getCancelDamageEventIfMitigationTooHigh();
                cancelAt = config.getCancelDamageMitigationThreshold();
                adaptive = config.getEnableAdaptativeDefenseMitigation();
                parityRatio = config.getAdaptativeMitigationParityRatio();
                parityValue = config.getAdaptativeMitigationParityValue();
                zeroRatio = config.getAdaptativeMitigationZeroRatio();
                adaptiveCap = config.getAdaptativeDefenseMitigationCap();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }

        // A guard at least cancelAt times the hit wipes it out entirely.
        if (cancels && guard >= incoming * cancelAt) return 0.0;

        // Flat absorption removes guard, but never more than the absorb fraction of the hit.
        double left = Math.max(0.0, incoming - Math.min(guard, incoming * absorb));
        // k is floored at 12 so a small k cannot push the ratio toward 1.
        left *= 1.0 - Math.min(guard / (Math.max(12.0, k) + guard), reductionCap);
        if (adaptive) {
            double slope = parityValue / (zeroRatio - parityRatio);
            // Equals parityValue when incoming equals guard and falls to zero at zeroRatio; hits
            // far above the guard get no adaptive reduction.
            double part = parityValue + slope * (parityRatio - incoming / guard);
            if (Double.isFinite(part) && part > 0.0) {
                left *= 1.0 - Math.min(part, adaptiveCap);
            }
        }
        return left;
    }

    /** Searches for the raw hit that still deals the wanted damage after mitigation. */
    public static double rawFor(double wanted, double guard, double k) {
        if (!(wanted > 0)) return 0.0;
        double low = 0.0;
        // Starting bound is already well above wanted; the next loop doubles it up to 80 times
        // until it is enough.
        double high = Math.max(1.0, wanted) * 4.0 + Math.max(0.0, guard) * 4.0 + 16.0;
        for (int i = 0; i < 80 && mitigated(high, guard, k) < wanted; i++) high *= 2.0;
        for (int step = 0; step < 60; step++) {
            double mid = (low + high) / 2.0;
            if (mitigated(mid, guard, k) < wanted) low = mid;
            else high = mid;
        }
        // high is the side already known to reach wanted.
        return high;
    }

    /**
     * Slots in out are blow, health, guard, k and power. The defaults stand when the player has no
     * stats or no created character.
     */
    public static Measure measure(net.minecraft.server.level.ServerPlayer player) {
        double[] out = {
                Math.max(1.0, player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)),
                Math.max(1.0, player.m_21233_()),
                0.0,
                792.0,
                0.0
        };
        try {
            // read fills out in place.
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent((found) -> read(found, out));
        } catch (RuntimeException | LinkageError ignored) {
        }
        return new Measure(player.m_20148_(), player.m_36316_().getName(),
                out[0], out[1], out[2], out[3], out[4]);
    }

    /**
     * Blow becomes the largest of melee, strike and ki damage, but only if it beats the attribute
     * value already in out[0].
     */
    private static void read(StatsData data, double[] out) {
        if (!data.getStatus().isHasCreatedCharacter()) return;

        double blow = Math.max(data.getMaxMeleeDamage(), Math.max(data.getMaxStrikeDamage(), data.getMaxKiDamage()));
        if (Double.isFinite(blow) && blow > out[0]) out[0] = blow;

        double guard = data.getMaxFlatMitigation();
        out[2] = Double.isFinite(guard) ? Math.max(0.0, guard) : 0.0;

        // k is the configured max value (tripled in max-level mode) times the DEF stat scaling and
        // the config's defense reduction scale, floored at 12 as in mitigated.
        double most = data.isMaxLevelValueInsteadOfStats()
                ? data.getConfiguredMaxValue() * 3.0
                : data.getConfiguredMaxValue();
        double scale = 0.11d;
        try {
            scale = ConfigManager.getCombatConfig().getDefenseReductionScale();
        } catch (RuntimeException ignored) {
        }
        out[3] = Math.max(12.0, most * data.getStatScaling("DEF") * scale);

        // Battle power as it would read at full release
        double release = data.getResources().getPowerRelease();
        double power = data.getBattlePowerExact();
        if (release > 0.0 && Double.isFinite(power) && power < 1.0e30) {
            // Rescales to full release: 5000 power at 50 release reads as 10000, capped at 2E09.
            out[4] = Math.min(2E09, power * 100.0 / release);
        }
    }

    /**
     * Ranks by blow alone. The first player wins ties, and an empty collection gives null.
     */
    public static Measure strongest(Collection<net.minecraft.server.level.ServerPlayer> players) {
        Measure best = null;
        for (net.minecraft.server.level.ServerPlayer player : players) {
            Measure one = measure(player);
            if (best == null || one.blow() > best.blow()) best = one;
        }
        return best;
    }

    public static boolean owns(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_(FIT);
    }

    /**
     * Returns false and leaves the foe unchanged on null input. Floors, seen, blow and the anchor
     * values all start from the anchor, so met can only raise them later.
     */
    public static boolean fit(LivingEntity foe, Spec spec, Measure anchor, int fighters, double shownPower) {
        if (foe == null || spec == null || anchor == null) return false;
        CompoundTag fit = new CompoundTag();
        fit.m_128405_("grade", spec.grade().ordinal());
        fit.m_128347_("hf", spec.health());
        fit.m_128347_("df", spec.damage());
        // Fighters are clamped to 1..8, the range Grade.partyHealth uses.
        fit.m_128405_("fighters", Math.max(1, Math.min(8, fighters)));
        fit.m_128347_("floorBlow", anchor.blow());
        fit.m_128347_("floorHealth", anchor.health());
        fit.m_128347_("floorGuard", anchor.guard());
        fit.m_128347_("seen", anchor.blow());
        fit.m_128347_("blow", anchor.blow());
        fit.m_128347_("aHealth", anchor.health());
        fit.m_128347_("aGuard", anchor.guard());
        fit.m_128347_("k", anchor.k());
        fit.m_128359_("for", anchor.name());
        // Without an explicit power the shown power derives from the anchor: power 10000 for an
        // ELITE at health factor 1 gives 10000 * 0.6 * 1 = 6000. The health factor is clamped to
        // 0.25..4 here.
        double power = shownPower > 0.0 ? shownPower
                : anchor.power() * spec.grade().power * Math.max(0.25, Math.min(4.0, spec.health()));
        fit.m_128347_("power", Math.min(2E09, Math.max(0.0, power)));
        try {
            work(fit);
            foe.getPersistentData().m_128365_(FIT, fit);
            apply(foe, fit, true);
            return true;
        } catch (RuntimeException failure) {
            // On failure the mark is removed, so owns no longer treats the foe as fitted.
            foe.getPersistentData().m_128473_(FIT);
            CysaTor.LOGGER.warn("[FoeScale] {} could not be fitted to {}: {}",
                    foe.m_6095_(), anchor.name(), failure.toString());
            return false;
        }
    }

    /**
     * Does nothing to a foe without a fit. factor scales health and damage factors (clamped to 60
     * and 12 as in Spec) and shown power; capMore adds to the hit cap that work computes. Current
     * health keeps its share because apply is called without a full heal.
     */
    public static void surge(LivingEntity foe, double factor, double capMore) {
        CompoundTag data = foe.getPersistentData();
        if (!data.m_128441_(FIT)) return;
        CompoundTag fit = data.m_128469_(FIT);
        fit.m_128347_("hf", Math.min(60.0, fit.m_128459_("hf") * factor));
        fit.m_128347_("df", Math.min(12.0, fit.m_128459_("df") * factor));
        fit.m_128347_("capMore", fit.m_128459_("capMore") + capMore);
        fit.m_128347_("power", Math.min(2E09, fit.m_128459_("power") * factor));
        work(fit);
        data.m_128365_(FIT, fit);
        apply(foe, fit, false);
    }

    /** Records a striker and raises the fit when they hit noticeably harder than seen before. */
    public static boolean met(LivingEntity foe, Measure striker) {
        CompoundTag data = foe.getPersistentData();
        if (striker == null || !data.m_128441_(FIT)) return false;
        CompoundTag fit = data.m_128469_(FIT);
        boolean moved = false;

        // Holds at most 8 striker ids; later newcomers are neither recorded nor counted.
        ListTag met = fit.m_128437_("met", 8);
        String id = striker.id().toString();
        boolean known = false;
        for (int i = 0; i < met.size(); i++) known |= met.m_128778_(i).equals(id);
        if (!known && met.size() < 8) {
            met.add(StringTag.m_129297_(id));
            fit.m_128365_("met", met);
            // Fighters only rise with the number of distinct strikers, never fall.
            if (met.size() > fit.m_128451_("fighters")) {
                fit.m_128405_("fighters", met.size());
                moved = true;
            }
        }

        // A striker counts as stronger only past 2 % above the best blow seen, which keeps small
        // swings from refitting.
        if (striker.blow() > fit.m_128459_("seen") * 1.02) {
            fit.m_128347_("seen", striker.blow());
            double before = fit.m_128459_("blow");
            // Blow follows the striker above floorBlow at the damped rate and never drops below
            // its previous value; health and guard do the same.
            double blow = Math.max(before, followed(fit.m_128459_("floorBlow"), striker.blow()));
            fit.m_128347_("blow", blow);
            fit.m_128347_("aHealth", Math.max(fit.m_128459_("aHealth"),
                    followed(fit.m_128459_("floorHealth"), striker.health())));
            double floorGuard = fit.m_128459_("floorGuard");
            fit.m_128347_("aGuard", Math.max(fit.m_128459_("aGuard"),
                    floorGuard > 0 ? followed(floorGuard, striker.guard()) : striker.guard()));
            fit.m_128347_("k", striker.k());
            if (before > 0.0 && blow > before) {
                // Shown power grows in proportion to blow: blow 1000 to 1500 raises power by 1.5x.
                fit.m_128347_("power", Math.min(2E09, fit.m_128459_("power") * blow / before));
            }
            moved = true;
        }
        if (moved) {
            work(fit);
            data.m_128365_(FIT, fit);
            apply(foe, fit, false);
        } else if (!known) {
            data.m_128365_(FIT, fit);
        }
        return moved;
    }

    /**
     * Derives the output values from the stored inputs. Health and melee are never lowered below
     * their earlier values, so refits only grow them. Example: blow 1000, SOLDIER, health factor
     * 1, 3 fighters gives 1000 * 5 * 1.4 = 7000 before server scaling.
     */
    private static void work(CompoundTag fit) {
        Grade grade = Grade.of(fit.m_128451_("grade"));
        Spec spec = new Spec(grade, fit.m_128459_("hf"), fit.m_128459_("df"));

        double health = Math.max(1.0, fit.m_128459_("blow")) * spec.blows(fit.m_128451_("fighters"))
                * SparkingServerConfig.scalingFoeHealth();
        fit.m_128347_("health", Math.min(MOST, Math.max(fit.m_128459_("health"), Math.max(1.0, health))));

        double melee = 0.0;
        // A grade with zero share, such as BARRIER, gets no melee, so apply leaves its attack and
        // ki untouched.
        if (grade.share > 0.0) {
            melee = spec.raw(fit.m_128459_("aHealth"), fit.m_128459_("aGuard"), fit.m_128459_("k"))
                    * SparkingServerConfig.scalingFoeDamage();
            melee = Math.min(MOST, Math.max(fit.m_128459_("melee"), Math.max(1.0, melee)));
        }
        fit.m_128347_("melee", melee);
        fit.m_128347_("ki", melee * KI_TO_MELEE);
        // The hit cap is the Spec cap plus surge additions, raised by a damage scaling above 1 and
        // capped at 0.9.
        fit.m_128347_("cap", Math.min(0.9,
                (spec.cap() + fit.m_128459_("capMore"))
                        * Math.max(1.0, SparkingServerConfig.scalingFoeDamage())));
    }

    /**
     * With fullHealth the foe is healed to the new maximum. Otherwise it keeps the same fraction
     * of its health, so 50 of 100 becomes 200 of 400. Changes within 0.2 % are skipped to avoid
     * needless attribute writes.
     */
    private static void apply(LivingEntity foe, CompoundTag fit, boolean fullHealth) {
        double wanted = fit.m_128459_("health");
        if (!(wanted > 0.0)) return;

        AttributeInstance health = foe.m_21051_(Attributes.f_22276_);
        if (health != null && (fullHealth || Math.abs(health.m_22115_() - wanted) > wanted * 0.002)) {
            double before = Math.max(1.0, foe.m_21233_());
            double share = Math.max(0.0, Math.min(1.0, foe.m_21223_() / before));
            health.m_22100_(wanted);
            foe.m_21153_(fullHealth ? foe.m_21233_() : (float) Math.max(1.0, foe.m_21233_() * share));
        }

        double melee = fit.m_128459_("melee");
        if (melee > 0.0) {
            AttributeInstance attack = foe.m_21051_(Attributes.f_22281_);
            if (attack != null && Math.abs(attack.m_22115_() - melee) > melee * 0.002) {
                attack.m_22100_(melee);
            }
            float ki = (float) Math.min(MOST, fit.m_128459_("ki"));
            if (foe instanceof DBSagasEntity saga && Math.abs(saga.getKiBlastDamage() - ki) > ki * 0.002f) {
                saga.setKiBlastDamage(ki);
            }
        }

        double power = fit.m_128459_("power");
        if (power >= 1.0) {
            // Clamped to the int range the battle power setters take.
            int shown = (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, power));
            if (foe instanceof DBSagasEntity saga) {
                if (saga.getBattlePower() != shown) saga.setBattlePower(shown);
            } else if (foe instanceof IBattlePower carrier) {
                carrier.setBattlePower(shown);
            }
        }
    }

    /**
     * These readers return values stored by work; they are only meaningful once owns is true.
     */
    public static double health(LivingEntity foe) {
        return foe.getPersistentData().m_128469_(FIT).m_128459_("health");
    }

    public static double fittedBlow(LivingEntity foe) {
        return foe.getPersistentData().m_128469_(FIT).m_128459_("blow");
    }

    public static double melee(LivingEntity foe) {
        return foe.getPersistentData().m_128469_(FIT).m_128459_("melee");
    }

    public static double cap(LivingEntity foe) {
        return foe.getPersistentData().m_128469_(FIT).m_128459_("cap");
    }

    public static String describe(LivingEntity foe) {
        CompoundTag fit = foe.getPersistentData().m_128469_(FIT);
        // An empty fit tag is reported as not matched.
        if (fit.m_128456_()) return "not matched (health " + Math.round(foe.m_21233_()) + ")";
        Grade grade = Grade.of(fit.m_128451_("grade"));
        double blow = Math.max(1.0, fit.m_128459_("blow"));
        return grade.name().toLowerCase(Locale.ROOT) + " x" + Math.round(fit.m_128459_("hf") * 100.0) / 100.0
                + ": health " + Math.round(fit.m_128459_("health"))
                + " (" + Math.round(fit.m_128459_("health") / blow * 10.0) / 10.0 + " blows of "
                + Math.round(blow) + "), blow " + Math.round(fit.m_128459_("melee"))
                + " (capped at " + Math.round(fit.m_128459_("cap") * 100.0) + " % of anyone's health), matched to "
                + fit.m_128461_("for") + " for " + fit.m_128451_("fighters") + " fighter(s)";
    }

    /**
     * Previews, for every grade at one fighter and default factors, the health and per-blow damage
     * a foe fitted to this player would get, before server scaling.
     */
    public static String describe(net.minecraft.server.level.ServerPlayer player) {
        Measure m = measure(player);
        StringBuilder out = new StringBuilder("Measured at full release: blow " + Math.round(m.blow())
                + ", health " + Math.round(m.health()) + ", guard " + Math.round(m.guard())
                + ", battle power " + Math.round(m.power()) + ". Matched foes:");
        for (Grade grade : Grade.values()) {
            Spec spec = Spec.of(grade);
            out.append(' ').append(grade.name().toLowerCase(Locale.ROOT)).append(' ')
                    .append(Math.round(m.blow() * spec.blows(1))).append(" health");
            if (grade.share > 0.0) {
                out.append(" / ").append(Math.round(spec.raw(m.health(), m.guard(), m.k()))).append(" a blow");
            }
            out.append(';');
        }
        return out.toString();
    }

    /** Learns players striking a fitted foe, and caps the damage a fitted foe deals to a player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at highest priority so the cap is set before later handlers see the amount.
        net.minecraft.world.entity.LivingEntity hurt = event.getEntity();
        if (hurt.m_9236_().m_5776_()) return;

        Entity by = event.getSource().m_7639_();
        // A player hitting a fitted foe is measured. A fitted foe hitting a player has its damage
        // capped; the amount is only ever lowered.
        if (by instanceof net.minecraft.server.level.ServerPlayer striker && owns(hurt)) {
            try {
                struck(hurt, striker);
            } catch (RuntimeException failure) {
                CysaTor.LOGGER.warn("[FoeScale] {} could not measure {}: {}",
                        hurt.m_6095_(), striker.m_36316_().getName(), failure.toString());
            }
        } else if (hurt instanceof net.minecraft.server.level.ServerPlayer victim
                && by instanceof LivingEntity foe && owns(foe)) {
            float capped = capped(victim, event.getAmount(), cap(foe));
            if (capped < event.getAmount()) event.setAmount(capped);
        }
    }

    /**
     * Records who struck and when before measuring, so rapid repeat hits from one player cost a
     * single measure.
     */
    private static void struck(LivingEntity foe, net.minecraft.server.level.ServerPlayer striker) {
        CompoundTag fit = foe.getPersistentData().m_128469_(FIT);
        long now = foe.m_9236_().m_46467_();
        String id = striker.m_20148_().toString();
        // Skip re-measuring the same striker within a few ticks
        if (id.equals(fit.m_128461_("lastBy")) && now - fit.m_128454_("lastAt") < 4L && now >= fit.m_128454_("lastAt")) {
            return;
        }
        fit.m_128359_("lastBy", id);
        fit.m_128356_("lastAt", now);
        foe.getPersistentData().m_128365_(FIT, fit);

        met(foe, measure(striker));
    }

    /** Damage left of a raw hit after the victim's own mitigation, never more than the raw hit. */
    public static float afterGuard(net.minecraft.server.level.ServerPlayer victim, float raw) {
        if (!(raw > 0.0f)) return raw;
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
            if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return raw;
            // A stunned victim with no poise left is treated as broken for mitigation.
            boolean broken = stats.getStatus().isStunEffect() && stats.getResources().getCurrentPoise() <= 0.0f;
            double left = stats.calculatePostMitigationDamage(raw, broken, 0.0);
            return Double.isFinite(left) ? (float) Math.max(0.0, Math.min(raw, left)) : raw;
        } catch (RuntimeException | LinkageError handledByOtherLayers) {
            return raw;
        }
    }

    /**
     * Recomputes a player's damage from the raw damage, defense penetration and block multiplier
     * stored in their persistent data. The event amount is returned unchanged for non-players,
     * when the raw damage key is absent, or on failure.
     */
    public static float cost(LivingEntity victim, float eventAmount) {
        CompoundTag data = victim.getPersistentData();
        if (!(victim instanceof net.minecraft.server.level.ServerPlayer player)
                || !data.m_128441_("dmz_raw_damage")) return eventAmount;
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) return eventAmount;
            boolean broken = stats.getStatus().isStunEffect() && stats.getResources().getCurrentPoise() <= 0.0f;
            double left = stats.calculatePostMitigationDamage(
                    data.m_128459_("dmz_raw_damage"), broken,
                    data.m_128459_("dmz_defense_pen"));
            if (data.m_128441_("dmz_block_multiplier")) {
                left *= data.m_128459_("dmz_block_multiplier");
            }
            return Double.isFinite(left) ? (float) Math.max(0.0, left) : eventAmount;
        } catch (RuntimeException | LinkageError unreadable) {
            return eventAmount;
        }
    }

    /** Lowers a hit so that after mitigation it takes at most the given share of the victim's health. */
    public static float capped(net.minecraft.server.level.ServerPlayer victim, float amount, double share) {
        if (!(amount > 0.0f) || !(share > 0.0)) return amount;
        // Share is capped at 0.9 of max health, which is floored at 1: share 0.15 at 200 max
        // health allows 30.
        double most = Math.min(0.9, share) * Math.max(1.0f, victim.m_21233_());

        StatsData stats = null;
        try {
            stats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (stats != null && stats.getStatus().isHasCreatedCharacter()) {
            boolean broken = stats.getStatus().isStunEffect() && stats.getResources().getCurrentPoise() <= 0.0f;
            // A hit that already leaves no more than the limit after mitigation passes unchanged.
            if (stats.calculatePostMitigationDamage(amount, broken, 0.0) <= most) return amount;

            double low = 0.0;
            double high = amount;
            // 40 halvings narrow to the largest raw hit whose mitigated damage stays within the
            // limit; low always satisfies it.
            for (int i = 0; i < 40; i++) {
                double mid = (low + high) / 2.0;
                if (stats.calculatePostMitigationDamage(mid, broken, 0.0) <= most) low = mid;
                else high = mid;
            }
            return (float) Math.max(0.0, low);
        }
        // Without stats the limit applies to the raw amount directly.
        return (float) Math.min(amount, most);
    }

    /**
     * blows is the number of anchor blows the foe survives, share the fraction of anchor health
     * one foe blow takes after mitigation, cap the most of a player's health one hit may take,
     * perFighter the extra health per additional fighter, and power the battle power multiplier.
     */
    public enum Grade {
        FODDER(4.0, 0.030, 0.09, 0.2, 0.30),
        SOLDIER(5.0, 0.035, 0.12, 0.2, 0.38),
        ELITE(9.0, 0.050, 0.15, 0.6, 0.6),
        NAMED(14.0, 0.065, 0.18, 0.6, 0.8),
        DUELLIST(32.0, 0.072, 0.20, 0.6, 0.95),
        BOSS(90.0, 0.085, 0.26, 0.6, 1.15),
        BARRIER(22.0, 0.0, 0.09, 0.6, 0.0);

        public final double blows;
        public final double share;
        public final double cap;
        public final double perFighter;
        public final double power;

        Grade(double blows, double share, double cap, double perFighter, double power) {
            this.blows = blows;
            this.share = share;
            this.cap = cap;
            this.perFighter = perFighter;
            this.power = power;
        }

        public double partyHealth(int fighters) {
            // ELITE with 4 fighters gives 1 + 0.6 * 3 = 2.8; counts above 8 add nothing more.
            return 1.0 + perFighter * Math.max(0, Math.min(8, fighters) - 1);
        }

        /**
         * Out-of-range ordinals from stored data are clamped instead of throwing.
         */
        static Grade of(int ordinal) {
            Grade[] all = values();
            return all[Math.max(0, Math.min(all.length - 1, ordinal))];
        }
    }

    public record Measure(UUID id, String name, double blow, double health, double guard, double k,
                          double power) {
    }

    public record Spec(Grade grade, double health, double damage) {
        /**
         * Clamps the health factor to 0.05..60 and the damage factor to 0.05..12, the same bounds
         * surge keeps.
         */
        public Spec {
            health = Math.max(0.05, Math.min(60.0, health));
            damage = Math.max(0.05, Math.min(12.0, damage));
        }

        public static Spec of(Grade grade) {
            return new Spec(grade, 1.0, 1.0);
        }

        public Spec times(double health, double damage) {
            return new Spec(grade, this.health * health, this.damage * damage);
        }

        public double blows(int fighters) {
            return grade.blows * health * grade.partyHealth(fighters);
        }

        public double share() {
            return grade.share * damage;
        }

        public double cap() {
            // A damage factor below 1 does not shrink the cap, and the cap never exceeds 0.45.
            return Math.min(0.45, grade.cap * Math.max(1.0, damage));
        }

        public double raw(double health, double guard, double k) {
            // NAMED at damage 1 against 400 health wants 26 damage after mitigation; rawFor finds
            // the raw hit that yields it.
            double wanted = share() * Math.max(1.0, health);
            return wanted <= 0.0 ? 0.0 : rawFor(wanted, guard, k);
        }
    }
}
