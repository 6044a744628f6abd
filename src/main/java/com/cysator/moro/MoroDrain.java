/*
 * Handles player hurt events at LOW priority when the damage comes from a living attacker of one
 * of three cysator Moro kinds. If ForcedSpiritFission.active(victim) is true, the Moro takes a
 * share of its own max health as damage. Otherwise the victim loses capped Ki and stamina, the
 * Moro heals, and the new stats are synced to the victim's client.
 */
package com.cysator.moro;

import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every strike a Moro lands on a player drains part of the player's Ki and stamina
 * and heals the Moro by a fraction of its max health. While Forced Spirit Fission is
 * active, the Moro takes backlash damage instead.
 *
 * Runs at LOW and ignores hits that are already cancelled.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class MoroDrain {

    private MoroDrain() {}

    /** per-kind fractions: [ki, stamina] of the player's max, [health] of the Moro's max */
    private static final Map<String, double[]> STRENGTH = Map.of(
            "saga_moro",            new double[]{0.08, 0.10, 0.004},
            "saga_moro_unveiled",   new double[]{0.10, 0.12, 0.005},
            "saga_moro_full",       new double[]{0.13, 0.16, 0.007}
    );

    /** Fraction of the Moro's max health taken as backlash during a fission. */
    private static final double BACKLASH = 0.025;

    /**
     * Only types in the cysator namespace are looked up, by path, in STRENGTH. Any other
     * attacker, or a type with no registry key, yields null and the hit is ignored.
     */
    private static double[] strengthOf(Entity attacker) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        return key == null || !"cysator".equals(key.m_135827_()) ? null : STRENGTH.get(key.m_135815_());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Skipping cancelled hits means a higher-priority handler that blocked the damage also
        // blocks the drain. Non-player victims and non-living attackers are ignored.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer victim)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        double[] base = strengthOf(attacker);
        if (base == null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        if (data == null) return;

        // Fission active: no drain, the Moro is hurt instead.
        if (ForcedSpiritFission.active(victim)) {
            // Example: a Moro with 400 max health takes 400 * 0.025 = 10 damage per hit, from a
            // source built with the victim as both cause and direct entity. The victim's own
            // damage is left as it is.
            float backlash = (float) (attacker.m_21233_() * BACKLASH);
            attacker.m_6469_(victim.m_269291_().m_269104_(victim, victim), backlash);
            if (victim.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(UltraParticles.SPARK.get(),
                        attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.6, attacker.m_20189_(),
                        24, 0.5, 0.6, 0.5, 0.2);
            }
            victim.m_9236_().m_5594_(null, attacker.m_20183_(),
                    UltraSounds.MORO_DRAIN.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
            victim.m_5661_(Component.m_237115_("message.cysator.fission.backlash"), true);
            // No stat sync is needed on this path, because the victim's resources did not change.
            return;
        }

        // Drain Ki and stamina, capped by what the player has left, and heal the Moro.
        float ki = Math.min(data.getResources().getCurrentEnergy(),
                (float) (data.getMaxEnergy() * base[0]));
        // Example for saga_moro: 1000 max Ki with 50 left gives min(50, 80) = 50, so Ki never goes
        // below zero.
        float st = Math.min(data.getResources().getCurrentStamina(),
                (float) (data.getMaxStamina() * base[1]));
        // When both pools are already empty nothing happens at all: no heal, no particles and no
        // message.
        if (ki <= 0f && st <= 0f) return;
        data.getResources().removeEnergy(ki);
        data.getResources().removeStamina(st);
        // The heal does not depend on how much was drained. A saga_moro with 500 max health heals
        // 500 * 0.004 = 2 on any hit that took something.
        attacker.m_5634_((float) (attacker.m_21233_() * base[2]));

        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new GlowParticleOptions(0x6CF0D8, 0.28f, 18),
                    victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                    12, 0.3, 0.5, 0.3, 0.05);
        }
        victim.m_5661_(Component.m_237115_("message.cysator.moro.drain"), true);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(victim), victim);
    }
}
