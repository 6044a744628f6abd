/*
 * Handles a client's request to end an Angel fusion. With no fusion, it shows a notice and stops.
 * Otherwise it has one of two fusion services split or revert the fusion, clears AngelFusionState,
 * and makes sure the player holds both Angel Pothala halves again. The packet has no payload, so
 * encode writes nothing and the buffer constructor reads nothing.
 */
package com.cysator.net;

import com.butterjaffa.noeabosses.FusionLifecycleService;
import com.butterjaffa.noeabosses.MasterFusionService;
import com.butterjaffa.noeabosses.V090Data;
import com.cysator.SparkingItems;
import com.cysator.item.AngelPothala;
import com.cysator.potara.AngelFusionState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Manual defuse for an Angel fusion.
 *
 * <p>Splits the fusion session if one exists, otherwise reverts the
 * fusion, then clears our own state and returns the pair of halves.
 */
public record AngelDefuseC2SPacket() {

    public AngelDefuseC2SPacket(final FriendlyByteBuf buf) {
        this();
    }

    public void encode(final FriendlyByteBuf buf) {

    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        final ServerPlayer player = context.get().getSender();
        if (player == null) return;

        if (!AngelFusionState.isFused(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.angel_defuse.none"), true);
            return;
        }

        boolean vendorSession;

        // Any failure while reading the session data counts as no session, so the revert path
        // below is taken instead.
        try {
            vendorSession = !V090Data.getOrMigrate(player)
                    .fusionSessionId.isEmpty();
        } catch (final Throwable ignored) {
            vendorSession = false;
        }

        // A non-empty session id sends the player to FusionLifecycleService.forceSplit; an empty
        // one sends them to MasterFusionService.revert.
        if (vendorSession) {
            FusionLifecycleService.forceSplit(player, true);
        } else {
            MasterFusionService.revert(player, false);
        }

        AngelFusionState.end(player);
        giveBack(player);
    }

    /**
     * Returns at once if an Angel Pothala is worn. Otherwise it scans the inventory list for each
     * half and the first nonzero pair number, then adds only the missing halves, each tagged with
     * that shared number.
     */
    private static void giveBack(final ServerPlayer player) {
        if (AngelPothala.isWornAngel(player)) return;

        boolean left = false;
        boolean right = false;
        int number = 0;

        for (final ItemStack stack : player.m_150109_().f_35974_) {
            left |= AngelPothala.isAngelLeft(stack);
            right |= AngelPothala.isAngelRight(stack);

            // Keeps the first pair number found, so a new half matches the one already held; for
            // example, a held left half numbered 7 gives a new right half numbered 7.
            if (number == 0 && AngelPothala.isAngel(stack)) {
                number = AngelPothala.pairNumber(stack);
            }
        }

        // When no held half has a number, a fresh one is minted once and shared by both new
        // halves.
        if (number == 0) number = AngelPothala.mintPairNumber();

        if (!left) {
            final ItemStack stack = new ItemStack(SparkingItems.ANGEL_POTHALA_LEFT.get());
            AngelPothala.setPairNumber(stack, number);
            player.m_150109_().m_150079_(stack);
        }

        if (!right) {
            final ItemStack stack = new ItemStack(SparkingItems.ANGEL_POTHALA_RIGHT.get());
            AngelPothala.setPairNumber(stack, number);
            player.m_150109_().m_150079_(stack);
        }
    }
}
