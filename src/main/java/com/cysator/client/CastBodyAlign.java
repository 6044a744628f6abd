/*
 * Once per client tick, after the tick's own work, checks whether the local player is charging a
 * technique listed in TechniqueCatalog. If so, it copies the current yaw into the two player
 * fields set below. It reads the charging id from the player's stats capability; without that
 * capability, or with no charge, nothing changes.
 */
package com.cysator.client;

import com.cysator.technique.TechniqueCatalog;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While the local player charges one of our techniques, the body rotation follows the head yaw.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class CastBodyAlign {

    private CastBodyAlign() {}

    @SubscribeEvent
    public static void everyTick(TickEvent.ClientTickEvent event) {
        // Only the END phase acts, so the alignment runs once per tick and after the tick's
        // updates rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            String charging = data.getTechniques().getChargingTechniqueId();
            // Null, empty or unknown ids leave the player untouched, so charges of techniques
            // outside the catalog are never aligned.
            if (charging == null || charging.isEmpty() || !TechniqueCatalog.ids().contains(charging)) {
                return;
            }
            float yaw = player.m_146908_();
            player.f_20883_ = yaw;
            player.f_20884_ = yaw;
        });
    }
}
