/*
 * Gives players in the True form of the Ultra Instinct group a chance to avoid attacks. The
 * handler on the vanilla attack event cancels the attack, and the handler on the damage-modify
 * event sets the damage to zero. Both call roll, which caches each outcome per victim and attacker
 * for a short window in a shared map, so one attack seen by both events is rolled and charged
 * once. A successful dodge costs stamina and sends a cue through DodgeCueService.
 */
package com.cysator.form;

import com.butterjaffa.noeabosses.AbsorbedForms;
import com.butterjaffa.noeabosses.DodgeCueService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Players in True Ultra Instinct dodge hits by chance. Two seams: the vanilla attack event cancels
 * a hit, the DMZ damage event zeroes one.
 *
 * <p>One roll per attacker and decision window, so the same attack reaching both events is decided
 * once.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TrueUltraInstinctDodge {

    // Dodge chance: BASE_CHANCE + MASTERY_BONUS * mastery (0..1).
    private static final double BASE_CHANCE = 0.75;
    /**
     * With mastery 50 out of 100 the chance is 0.75 + 0.15 × 0.5 = 0.825, and full mastery gives
     * 0.90.
     */
    private static final double MASTERY_BONUS = 0.15;
    // Share of the max stamina a dodge costs (at least 1); paid once per decision window.
    private static final double STAMINA_COST = 0.015;

    /** Within this window one attacker gets one answer. */
    private static final long DECISION_MS = 140L;

    /**
     * The cached outcome and the time in milliseconds up to which it is reused.
     */
    private record Decision(boolean dodged, long expires) { }

    /**
     * Keyed by the victim's and the attacker's UUIDs joined with a colon.
     */
    private static final Map<String, Decision> DECISIONS = new ConcurrentHashMap<>();

    private TrueUltraInstinctDodge() { }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The damage source's entity is passed, and a source without one yields null and is never
        // dodged.
        if (roll(player, event.getSource().m_7639_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDamage(DMZEvent.DamageModifyEvent event) {
        if (!(event.getVictim() instanceof ServerPlayer player)) return;
        if (roll(player, event.getAttacker())) event.setAmount(0.0);
    }

    private static boolean roll(ServerPlayer player, Entity attacker) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Attacks without an attacker and players without stats never dodge.
        if (attacker == null || stats == null) return false;
        // Only the True form of the Ultra Instinct group dodges.
        if (!TrueUltraInstinct.ULTRA_INSTINCT.equalsIgnoreCase(AbsorbedForms.stackGroup(stats))
                || !TrueUltraInstinct.FORM.equalsIgnoreCase(AbsorbedForms.stackId(stats))) return false;

        long now = System.currentTimeMillis();
        String key = player.m_20148_() + ":" + attacker.m_20148_();
        Decision known = DECISIONS.get(key);
        // A live decision is reused, a failed dodge included, so hits from one attacker within 140
        // ms share one outcome and one stamina charge.
        if (known != null && known.expires() >= now) return known.dodged();
        // Expired entries are pruned only after the map grows past 512 entries.
        if (DECISIONS.size() > 512) DECISIONS.values().removeIf(d -> d.expires() < now);

        // Mastery is read as a percentage and clamped to 0..1, so the chance always stays between
        // 0.75 and 0.90.
        double mastery = Math.max(0, Math.min(1, AbsorbedForms.stackMastery(
                stats, TrueUltraInstinct.ULTRA_INSTINCT, TrueUltraInstinct.FORM) / 100.0));
        boolean dodged = ThreadLocalRandom.current().nextDouble() < BASE_CHANCE + MASTERY_BONUS * mastery;
        if (dodged) {
            // The cost is 1.5% of max stamina but at least 1: with 1000 max stamina a dodge costs
            // 15, and with 40 it costs 1.
            float cost = (float) Math.max(1, stats.getMaxStamina() * STAMINA_COST);
            // The small tolerance lets stamina that equals the cost up to float rounding still pay
            // for the dodge.
            if (stats.getResources().getCurrentStamina() + 0.001F < cost) {
                dodged = false;                                  // not enough stamina: takes the hit
            } else {
                stats.getResources().removeStamina(cost);
                DodgeCueService.sendApproved(player, attacker);
            }
        }
        // Both outcomes are stored, so a player who lacked stamina also takes the other event's
        // hit without a second roll.
        DECISIONS.put(key, new Decision(dodged, now + DECISION_MS));
        return dodged;
    }
}
