/*
 * Forces the player's pothala colour stat to black while an angel pothala is worn. The check runs
 * when an angel pothala is equipped or unequipped, at login, and periodically on player ticks.
 * refresh() does nothing for a player without one worn, so their colour is left as it was.
 */
package com.cysator.potara;

import com.cysator.item.AngelPothala;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;

/**
 * Keeps the pothala colour black while the player wears an angel pothala.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelPothalaColor {
    private AngelPothalaColor() {}

    public static void refresh(ServerPlayer player) {
        // Client-side levels are skipped, so only the server copy of the stats changes.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!AngelPothala.isWornAngel(player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            // Writes only when the colour differs, avoiding a redundant set on each refresh.
            if (!"black".equals(stats.getStatus().getPothalaColor())) {
                stats.getStatus().setPothalaColor("black");
            }
        });
    }

    @SubscribeEvent
    public static void onCurioEquip(CurioEquipEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && AngelPothala.isAngel(event.getStack())) refresh(player);
    }

    @SubscribeEvent
    public static void onCurioUnequip(CurioUnequipEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && AngelPothala.isAngel(event.getStack())) refresh(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    // Refreshes every 40 ticks, staggered per player.
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.m_9236_().f_46443_) return;
        // With a UUID hash of 7, the sum reaches a multiple of 40 at ticks 33, 73 and 113; a
        // negative sum also gives 0 at exact multiples, so each player still refreshes once per 40
        // ticks.
        if ((player.f_19797_ + player.m_20148_().hashCode()) % 40 != 0) return;
        refresh(player);
    }
}
