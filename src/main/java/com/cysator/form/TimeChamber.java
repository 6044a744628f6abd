/*
 * Boosts passive form mastery for server players standing in the time chamber dimension. At the
 * end of a player tick, tick returns early unless the player is a ServerPlayer in the chamber and
 * f_19797_ is a multiple of INTERVAL. It then reads the player's active form from the stats
 * capability and adds the extra mastery. Nothing is stored between ticks.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Time chamber: while a player is in the chamber, the active form's passive
 * mastery gain is multiplied. Every 5 seconds the EXTRA gain
 * ({@code MULTIPLIER - 1} times the form's five-second rate) is added, so the
 * total comes to {@code MULTIPLIER} times normal.
 *
 * The chamber is matched by its full dimension key.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TimeChamber {

    /**
     * ResourceKey instances are interned, which is what lets the identity comparison in tick match
     * the player's current dimension key.
     */
    private static final ResourceKey<Level> CHAMBER = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    /** 10x training. */
    public static final double MULTIPLIER = 10.0;

    /** Top-up interval in ticks: one five-second mastery period. */
    private static final int INTERVAL = 100;

    private TimeChamber() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent incoming) {
        // Running only in the END phase makes the top-up happen once per tick instead of twice.
        if (incoming.phase != TickEvent.Phase.END) {
            return;
        }
        // Client-side players are skipped, so the mastery gain is applied by the server alone.
        if (!(incoming.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().m_46472_() != CHAMBER) {
            return;
        }
        // The top-up runs only when f_19797_ is a multiple of 100, which is one tick in every
        // hundred.
        if (player.f_19797_ % INTERVAL != 0) {
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            try {
                Character character = stats.getCharacter();
                String group = character.getActiveFormGroup();
                String form = character.getActiveForm();
                // A player with no active form gains nothing here.
                if (group == null || group.isEmpty() || form == null || form.isEmpty()) {
                    return;
                }
                FormConfig.FormData data = character.getActiveFormData();
                if (data == null) {
                    return;
                }
                Double baseRate = data.getPassiveMasteryEveryFiveSeconds();
                if (baseRate == null || baseRate <= 0.0) {
                    return;
                }
                // With a base rate of 0.5 the added gain is 0.5 × 9 = 4.5 per interval.
                character.gainMastery(group, form, baseRate * (MULTIPLIER - 1.0));
            } catch (Throwable t) {
                CysaTor.LOGGER.error("[Chamber] Mastery could not be raised.", t);
            }
        });
    }
}
