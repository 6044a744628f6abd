/*
 * Entry points that change which absorbed look a player wears. cycle, select and deactivate each
 * reread AbsorptionState and return early when nothing would change. Otherwise they save, call
 * broadcast and show a status message to the player. broadcast recomputes the stat bonus through
 * AbsorptionPower and then pushes the look through SparkingNetwork. It must run after saveTo,
 * because AbsorptionPower reads the stored state. onTrack and onLogin send a stored look to a new
 * watcher and, at login, to the player.
 */
package com.cysator.majin;

import com.cysator.divine.SparkingNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Glue between {@link AbsorptionState} and the client: recompute the stat bonus and push the
 * look, and change which entry is worn.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AbsorptionSync {
    private AbsorptionSync() {
    }

    /** A new watcher of a player who has absorbed someone is told that player's look. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player subject && event.getEntity() instanceof ServerPlayer viewer
                && !AbsorptionState.of(subject).isEmpty()) sendTo(viewer, subject);
    }

    /** At login the player is told their own stored look. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !AbsorptionState.of(player).isEmpty()) sendTo(player, player);
    }

    /** Recompute the stat bonus and push the look to everyone watching. */
    public static void broadcast(ServerPlayer player) {
        AbsorptionPower.apply(player);
        SparkingNetwork.syncAbsorption(player);
    }

    /** Push the look to a single viewer only. */
    public static void sendTo(ServerPlayer viewer, Player subject) {
        SparkingNetwork.sendAbsorptionTo(viewer, subject);
    }

    /** Advance to the next absorbed look (or the own body) and resync. */
    public static void cycle(ServerPlayer player) {
        AbsorptionState state = AbsorptionState.of(player);
        if (state.isEmpty()) {
            // With nothing absorbed, only a message is shown; the state is neither saved nor
            // synced.
            player.m_5661_(Component.m_237115_("message.cysator.absorb.empty"), true);
            return;
        }
        state.cycle();
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    /**
     * Wear one specific entry. Indexes past the end are ignored; a negative index returns to the
     * own body. Nothing happens when the index is already active.
     */
    public static void select(ServerPlayer player, int index) {
        AbsorptionState state = AbsorptionState.of(player);
        // Indexes at or past the end do nothing, while a negative index passes on to setActive,
        // which turns it into NONE.
        if (index >= 0 && index >= state.entries().size()) {
            return;
        }
        // Reselecting the worn entry skips the save, the resync and the message.
        if (state.activeIndex() == index) {
            return;
        }
        state.setActive(index);
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    /** Stop wearing the absorbed look without discarding it. */
    public static void deactivate(ServerPlayer player) {
        AbsorptionState state = AbsorptionState.of(player);
        // Already on the own body, so there is nothing to save or resend.
        if (state.activeIndex() == AbsorptionState.NONE) {
            return;
        }
        state.deactivate();
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    private static void announce(ServerPlayer player, AbsorptionState state) {
        AbsorptionState.Entry active = state.activeEntry();
        // The message shows the stored name of the worn entry, or the none message after returning
        // to the own body.
        Component message = active == null
                ? Component.m_237115_("message.cysator.absorb.none")
                : Component.m_237110_("message.cysator.absorb.wearing", new Object[]{active.name()});
        player.m_5661_(message, true);
    }
}
