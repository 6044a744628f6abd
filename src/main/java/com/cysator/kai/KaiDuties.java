/*
 * Sets out each player's daily chores and pays for them. requests() picks up to three from POOL
 * for the day and universe, views() reports progress on them, and settle() pays newly met targets
 * and the full-day streak bonus. Both views() and settle() call newDay() before measuring, so the
 * baselines and claim bits in the player's profile are reset at the first touch of a new day.
 * Progress is the rise in a profile counter since that baseline. Slot i's payment is recorded as
 * bit i of "rq_claim".
 */
package com.cysator.kai;

import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Journal;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The Kai's daily REQUESTS — small chores: sowing, making, gathering and so on.
 * Up to three are set out each day, picked deterministically from the day and the
 * player's universe (so relogging can't reroll them), and higher ranks unlock more
 * of them.
 *
 * <p>Finishing one pays {@code Energy} on the spot; clearing all of them pays a
 * bonus of energy + time points and adds to a streak that keeps growing with
 * every consecutive full day.</p>
 */
public final class KaiDuties {

    /**
     * Integer division of epoch milliseconds by this length gives the day number that today()
     * returns and that all day fields store.
     */
    public static final long DAY_MS = 86_400_000L;
    /**
     * Caps the time-point units of the full-day bonus, so a streak of 9 still grants 5 units.
     */
    private static final int STREAK_BONUS_CAP = 5;

    /** A single request: which rank unlocks it, what it counts, and what it is worth. */
    public record Request(String id, int rank, String counter, int target, int energy) {}

    /** The menu. */
    private static final List<Request> POOL = List.of(
            new Request("sow",     1, "sow", 1, 8),
            new Request("make",    1, "make", 3, 12),
            new Request("gather",  1, "gather", 1, 6),
            new Request("restock", 2, "restock", 1, 8),
            new Request("watch",   2, "watch", 1, 6),
            new Request("regrow",  3, "regrow", 1, 10),
            new Request("guide",   4, "guide", 1, 15),
            new Request("bless",   4, "bless", 1, 10),
            new Request("heal",    4, "heal", 1, 10));

    /**
     * Static helpers only, never instantiated.
     */
    private KaiDuties() {}

    /** The server-day number — days roll over at midnight UTC. */
    public static long today() {
        // Truncating division means a whole day shares one number, so the seed and baselines hold
        // until the count changes.
        return System.currentTimeMillis() / DAY_MS;
    }

    /**
     * Today's requests: up to three drawn from those the player's rank unlocks,
     * seeded by the day and the player's universe.
     *
     * <p>When the balance reports the universe STARVED or WANING, the first slot
     * is swapped for the {@code restore} request.</p>
     */
    public static List<Request> requests(ServerPlayer player) {
        int rank = KaiProfile.rank(player);
        int universe = KaiProfile.universe(player);
        // An empty list makes views() and settle() return before newDay(), so no baselines or
        // claims are touched when requests are off, the rank is 0 or below, or there is no
        // universe.
        if (!KaiOptions.flag("dailyRequests") || rank <= 0 || universe == 0) return List.of();
        List<Request> available = new ArrayList<>();
        // Rank 1 leaves sow, make and gather; rank 4 unlocks all nine.
        for (Request r : POOL) if (r.rank() <= rank) available.add(r);
        // The seed depends only on the day and universe, so repeated calls on one day give the
        // same list in the same order. For day 20000 in universe 7 it is 20000*7919 + 7*104729 =
        // 159,113,103.
        Random random = new Random(today() * 7919L + universe * 104729L);
        List<Request> picked = new ArrayList<>();
        while (picked.size() < 3 && !available.isEmpty()) {
            // Removing the drawn entry keeps the three picks distinct. A rank-1 player, with
            // exactly three available, always gets all three in a seeded order.
            picked.add(available.remove(random.nextInt(available.size())));
        }
        if (KaiOptions.flag("balance") && !picked.isEmpty()) {
            UniverseBalance.Band band = UniverseBalance.get(player.f_8924_).band(universe);
            if (band == UniverseBalance.Band.STARVED || band == UniverseBalance.Band.WANING) {
                // Only slot 0 is swapped, so claim bit 0 belongs to RESTORE on such days. Because
                // RESTORE counts "make", it shares a counter with the make request if both appear.
                picked.set(0, RESTORE);
            }
        }
        return picked;
    }

    /** The request that takes the first slot while the universe's balance is low. */
    private static final Request RESTORE =
            new Request("restore", 1, "make", 3, 20);

    /** A request paired with how far along the player is today. */
    public record View(String id, int have, int target, boolean done, int energy) {}

    /** Re-dates the request day and records today's baselines when it rolls over. */
    private static void newDay(ServerPlayer player) {
        // Called before any progress read, so a new day's baselines exist before have() subtracts
        // them.
        long today = today();
        // Returning early on the same day keeps the morning's baselines; rewriting them would
        // reset progress to zero.
        if (KaiProfile.getLong(player, "rq_day") == today) return;
        KaiProfile.putLong(player, "rq_day", today);
        // Clearing the claim bits and the full-day flag lets each slot and the bonus pay once
        // again on the new day.
        KaiProfile.putInt(player, "rq_claim", 0);
        KaiProfile.putBoolean(player, "rq_all", false);
        for (String counter : new String[]{"sow", "restock", "regrow",
                "watch", "guide", "make", "gather",
                "bless", "heal"}) {
            // Stores each counter's running total as the day's starting point. If "make" stood at
            // 10 at rollover, reaching 13 gives progress 3.
            KaiProfile.putInt(player, "rb_" + counter, KaiProfile.count(player, counter));
        }
    }

    /** Progress toward a request — measured against today's baseline. */
    private static int have(Player player, Request request) {
        // Clamped at zero so a total below its baseline shows no progress instead of a negative
        // count.
        return Math.max(0, KaiProfile.count(player, request.counter())
                - KaiProfile.getInt(player, "rb_" + request.counter()));
    }

    /** The current streak of consecutive fully-answered days (0 if it lapsed). */
    public static int streak(Player player) {
        long last = KaiProfile.getLong(player, "streak_day");
        // The streak counts only if the last full day was today or yesterday. Stored on day 99, it
        // still shows on day 100 but reads 0 on day 101.
        return last >= today() - 1 ? KaiProfile.getInt(player, "streak") : 0;
    }

    /**
     * Also covers a live streak that was never written into "streak_best".
     */
    public static int bestStreak(Player player) {
        return Math.max(KaiProfile.getInt(player, "streak_best"), streak(player));
    }

    /** Today's requests with progress (rolling the day over when needed). */
    public static List<View> views(ServerPlayer player) {
        // The list is fetched first, so the same empty-list rule as settle() skips the rollover.
        List<Request> today = requests(player);
        if (today.isEmpty()) return List.of();
        newDay(player);
        int claims = KaiProfile.getInt(player, "rq_claim");
        List<View> out = new ArrayList<>();
        for (int i = 0; i < today.size(); i++) {
            Request r = today.get(i);
            // Progress is capped at the target for display, while done comes from the claim bit,
            // so a met target shows done only after settle() has paid it.
            out.add(new View(r.id(), Math.min(r.target(), have(player, r)), r.target(),
                    (claims & (1 << i)) != 0, r.energy()));
        }
        return out;
    }

    /**
     * Settles any newly-finished request (pay once, on first completion) and the
     * all-requests bonus that extends the streak.
     */
    public static void settle(ServerPlayer player) {
        // Rebuilds the same seeded list, so slot i here is the same request as slot i in views().
        List<Request> today = requests(player);
        if (today.isEmpty()) return;
        newDay(player);
        int claims = KaiProfile.getInt(player, "rq_claim");
        boolean allDone = true;
        for (int i = 0; i < today.size(); i++) {
            Request request = today.get(i);
            boolean done = have(player, request) >= request.target();
            if (done && (claims & (1 << i)) == 0) {
                claims |= 1 << i;
                // Written inside the loop, so each payment is recorded right after it is made.
                KaiProfile.putInt(player, "rq_claim", claims);
                KaiService.addEnergy(player, request.energy());
                tp(player, 1);
                UltraNoticeS2CPacket.send(player, "kai_request_" + i, 0xF0B39B, 1,
                        KaiService.line("notice.request.head"),
                        KaiService.line("notice.request.line",
                                Component.m_237115_("gui.cysator.kai.request." + request.id()),
                                request.energy()));
            }
            // Already claimed slots still count toward allDone, because done is recomputed from
            // progress.
            allDone &= done;
        }
        // The "rq_all" flag lets the bonus pay only once per day, even though settle() may run
        // many times.
        if (allDone && !KaiProfile.getBoolean(player, "rq_all")) {
            KaiProfile.putBoolean(player, "rq_all", true);
            long today0 = today();
            long lastDay = KaiProfile.getLong(player, "streak_day");
            // Yesterday continues the streak (4 becomes 5). A bonus already dated today keeps the
            // stored value with a floor of 1. Any older date restarts at 1.
            int streak = lastDay == today0 - 1 ? KaiProfile.getInt(player, "streak") + 1
                    : lastDay == today0 ? Math.max(1, KaiProfile.getInt(player, "streak")) : 1;
            KaiProfile.putInt(player, "streak", streak);
            KaiProfile.putLong(player, "streak_day", today0);
            KaiProfile.putInt(player, "streak_best",
                    Math.max(KaiProfile.getInt(player, "streak_best"), streak));
            KaiService.addEnergy(player, 20);
            // A five-day streak gives 5 units and a seventh day is still capped at 5.
            tp(player, Math.min(STREAK_BONUS_CAP, streak));
            UltraNoticeS2CPacket.send(player, "kai_requests_all", 0xF0B39B, 0,
                    KaiService.line("notice.requests_all.head"),
                    KaiService.line("notice.requests_all.line", streak), 1, -1.0F);
        }
    }

    /**
     * Grants time points scaled by the "requestTpPercent" option and returns without granting when
     * the option or units are zero or less.
     */
    private static void tp(ServerPlayer player, int units) {
        int percent = KaiOptions.get("requestTpPercent");
        if (percent <= 0 || units <= 0) return;
        // With base 40, 3 units and 25 percent, 40*3*25/100 = 30. The floor of 1 lifts a result
        // that rounds down to 0.
        Journal.grantTp(player, Math.max(1L, Journal.baseTp(player) * units * percent / 100L));
    }
}
