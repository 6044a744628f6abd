/*
 * Sells a matched pair of angel Potara items for Training Points. buy first checks that the player
 * is near Whis through GodChamber, then that UNLOCK_QUEST is finished, then that no angel Potara
 * is held or worn. It sends a message and stops at the first check that fails. It then takes the
 * price from AngelTable.discounted, deducts it through the stats capability, mints one pair number
 * shared by a left and a right item, gives both items and syncs the stats.
 */
package com.cysator.divine;

import com.cysator.SparkingItems;
import com.cysator.angelpath.AngelTable;
import com.cysator.item.AngelPothala;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Whis's shop. Sells angel Potara for Training Points; buying needs the
 * player near Whis, the unlock quest done and no angel Potara already held.
 * Each purchase mints one pair sharing a pair number.
 */
public final class AngelPotaraShop {

    /** Quest whose completion unlocks the shop. */
    public static final String UNLOCK_QUEST = "godfall_saga:1";

    /**
     * Base cost in Training Points, before AngelTable.discounted is applied in buy.
     */
    public static final int PRICE = 2_500_000;

    private AngelPotaraShop() {}

    /**
     * A null player counts as locked, and QuestUnlocks is not asked.
     */
    public static boolean unlocked(Player player) {
        return player != null && QuestUnlocks.isCompleted(player, UNLOCK_QUEST);
    }

    /** Whether the player carries or wears any angel Potara. */
    private static boolean carries(ServerPlayer player) {
        // Checks the inventory first through m_216874_ with AngelPothala.isAngel and then worn
        // items, so either one blocks a purchase.
        if (player.m_150109_().m_216874_(AngelPothala::isAngel)) return true;
        return AngelPothala.isWornAngel(player);
    }

    public static void buy(ServerPlayer player) {
        if (!GodChamber.nearWhis(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.cysator.angel_potara.far"), true);
            return;
        }
        if (!unlocked(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.cysator.angel_potara.locked"), true);
            return;
        }
        if (carries(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.cysator.angel_potara.have"), true);
            return;
        }
        // Price after any discount the angel path grants.
        long price = com.cysator.angelpath.AngelTable.discounted(player, PRICE);
        // When the capability is absent nothing happens at all: no message, no charge and no
        // items.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // The message receives the discounted price, so the amount shown matches the amount
            // compared here.
            if (data.getResources().getTrainingPoints() < price) {
                player.m_5661_(Component.m_237110_(
                        "message.cysator.angel_potara.poor", price), true);
                return;
            }
            // Points are removed only after the balance check passes, and before any item is
            // created.
            data.getResources().removeTrainingPoints((int) price);
            int number = AngelPothala.mintPairNumber();
            ItemStack left = new ItemStack(SparkingItems.ANGEL_POTHALA_LEFT.get());
            ItemStack right = new ItemStack(SparkingItems.ANGEL_POTHALA_RIGHT.get());
            AngelPothala.setPairNumber(left, number);
            AngelPothala.setPairNumber(right, number);
            // Each half is offered to m_36054_, and when that returns false the same stack is
            // passed to m_36176_ instead.
            for (ItemStack tumbler : new ItemStack[]{left, right}) {
                if (!player.m_150109_().m_36054_(tumbler)) {
                    player.m_36176_(tumbler, false);
                }
            }
            // Sent after the deduction so that the buyer and tracking clients receive the new
            // point total.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            player.m_5661_(Component.m_237115_(
                    "message.cysator.angel_potara.bought"), false);
        });
    }
}
