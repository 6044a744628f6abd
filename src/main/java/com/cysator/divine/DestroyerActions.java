/*
 * Dispatches numbered ledger actions sent by a player to the decree, table, order and tournament
 * handlers, then resends the ledger view with either the handler's refusal or a generic done
 * message. A per-player timestamp throttles requests, and nothing runs while the ledger option is
 * off.
 */
package com.cysator.divine;

import com.cysator.multiverse.Multiverse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DestroyerActions {

    public static final int OPEN = 0, REFRESH = 1, DECREE = 2, WITHDRAW = 3,
            SERVE = 4, BUY = 5, ORDER_TAKE = 6, ORDER_GIVE_UP = 7, ORDER_HAND = 8,
            ORDER_ASSIGN = 9, TOURNAMENT = 10, DISMISS = 11;

    private static final long GAP_MS = 150L;

    /**
     * Last request time per player UUID, kept in a concurrent map so it can be read and written
     * from more than one thread.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private DestroyerActions() {}

    public static void handle(ServerPlayer player, int action, long arg, long arg2, String text) {
        long now = System.currentTimeMillis();
        // The time is stored even when the request is dropped, so steady spam stays blocked.
        // Example: requests at 0, 100 and 200 ms: the second is 100 ms after the first and the
        // third 100 ms after the second, so both are dropped.
        Long previous = LAST.put(player.m_20148_(), now);
        if (previous != null && now - previous < GAP_MS) return;
        if (!DestroyerOptions.ledger()) {
            player.m_5661_(Component.m_237115_("destroyer.cysator.ledger.off"), true);
            return;
        }
        Component over = null;
        int scroll = DestroyerViews.homeOf(player);
        switch (action) {
            // Opening or refreshing shows the asked universe when valid, otherwise the player's
            // home, and returns without a done message.
            case OPEN, REFRESH -> {
                int asked = (int) arg;
                if (Multiverse.valid(asked)) scroll = asked;
                DestroyerViews.send(player, scroll, action == OPEN, null);
                return;
            }
            case DECREE -> over = DestroyerDecrees.pass(player, arg);
            case WITHDRAW -> over = DestroyerDecrees.withdraw(player, arg);
            case SERVE -> over = DestroyerTable.serve(player);
            case BUY -> over = DestroyerTable.buy(player, (int) arg, arg2);
            case ORDER_TAKE -> over = DestroyerOrders.take(player, (int) arg);
            case ORDER_GIVE_UP -> over = DestroyerOrders.giveUp(player);
            case ORDER_HAND -> over = DestroyerOrders.hand(player);
            case ORDER_ASSIGN -> {
                UUID apprentice = null;
                try {
                    // Text over 40 characters is rejected before parsing; unparsable text also
                    // counts as no apprentice.
                    apprentice = text == null || text.length() > 40 ? null : UUID.fromString(text);
                } catch (IllegalArgumentException ignored) {
                    // not a UUID; treated as no apprentice
                }
                over = apprentice == null
                        ? Component.m_237115_("destroyer.cysator.order.refuse.not_apprentice")
                        : DestroyerOrders.assign(player, apprentice, (int) arg);
            }
            case TOURNAMENT -> over = DestroyerTournament.call(player, (int) arg);
            case DISMISS -> {
                // The away report closes: report() reads a report without an "at" stamp as none.
                DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
                ledger.of("reports", player.m_20148_()).m_128473_("at");
                ledger.touch();
            }
            default -> {
            }
        }
        // A null result means success and becomes the key done.<action>; unknown codes just
        // resend the view.
        DestroyerViews.send(player, scroll, false,
                over != null ? over : Component.m_237115_("destroyer.cysator.done." + action));
    }
}
