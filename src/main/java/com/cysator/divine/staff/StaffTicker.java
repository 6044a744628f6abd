/*
 * Drives the staff features from Forge events. At the end of each server tick it advances sight,
 * passage and ward, and every fifth tick a hand check updates HOLDING and sends staff replies.
 * Attack and damage events feed the ward and the passage interruption. Death, logout and server
 * stop remove per-player state from each feature.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.divine.TemporalRewind;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The staffs' clock: ticks the staff functions that run over time, refreshes the staff reply
 * for players holding a staff, and clears per-player state on death, logout and server stop.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class StaffTicker {

    /** Who was holding a staff the last time the hands were read. */
    private static final Set<UUID> HOLDING = new HashSet<>();

    private StaffTicker() {
    }

    @SubscribeEvent
    public static void onTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final net.minecraft.server.MinecraftServer server = event.getServer();
        // StaffSight.tick limits its own work to every tenth tick, so calling it every tick costs
        // only a check.
        StaffSight.tick(server);
        StaffPassage.tick(server);
        StaffWard.tick(server);
        // Hands are read every five ticks.
        final int turn = server.m_129921_();
        // Turns not divisible by 5 end here, so HOLDING can trail a pickup or a drop by up to four
        // ticks.
        if (turn % 5 != 0) {
            return;
        }
        for (final ServerPlayer player : server.m_6846_().m_11314_()) {
            final boolean holding = AngelStaff.holdsStaff(player);
            final boolean was = HOLDING.contains(player.m_20148_());
            // Reply when the staff is picked up, and every 40 ticks while it is held.
            if (holding && (!was || turn % 40 == 0)) {
                AngelStaff.reply(player, "", null, true);
            }
            if (holding != was) {
                if (holding) {
                    HOLDING.add(player.m_20148_());
                } else {
                    HOLDING.remove(player.m_20148_());
                }
            }
        }
    }

    /** The ward cancels an attack outright, before any damage is dealt. Server side only. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(final LivingAttackEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && StaffWard.stops(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Damage taken while gathering for a passage interrupts it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(final LivingDamageEvent event) {
        // LOWEST priority lets every other handler change the amount first, so only damage still
        // above zero interrupts the gathering.
        if (event.getEntity() instanceof ServerPlayer player && event.getAmount() > 0F
                && StaffPassage.gathering(player)) {
            StaffPassage.hurt(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        // A player who dies loses their open view, passage and ward.
        if (event.getEntity() instanceof ServerPlayer dead) {
            // end sends the dead player an ended packet, unlike the logout path, which uses
            // forget; HOLDING and StaffWord entries are kept because the player is still online.
            StaffSight.end(dead);
            StaffPassage.forget(dead.m_20148_());
            StaffWard.forget(dead.f_8924_, dead.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            final UUID id = player.m_20148_();
            // Clearing HOLDING means a player who logs back in with a staff in hand counts as a
            // new hold and gets an immediate reply.
            HOLDING.remove(id);
            StaffSight.forget(id);
            StaffPassage.forget(id);
            StaffWard.forget(player.f_8924_, id);
            StaffWord.forget(id);
        }
    }

    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent event) {
        // A new server may start in the same JVM; nothing from this one may carry over.
        HOLDING.clear();
        StaffSight.clear();
        StaffPassage.clear();
        StaffWard.clear();
        StaffWord.clear();
        StaffStillness.clear();
        TemporalRewind.clear();
    }
}
