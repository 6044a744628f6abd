/*
 * Generic two-stage queue that decides which notices are on screen. push either folds a notice
 * into a card with the same key or appends a fresh Entry to the waiting deque. tick, given the
 * current clock, retires expired cards, promotes waiters in arrival order up to the shown limit,
 * and freezes all aging while held. A fresh notice appears only after a tick, because only tick
 * moves entries into the shown list and stamps their times. Times come from whatever millisecond
 * clock the caller passes in, as long as it stays the same clock.
 */
package com.cysator.client.notify;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The order-keeper for a stack of notices: time in, calmly-cycling cards
 * out. Pure - no Minecraft class, no clock of its own - so it is driven by
 * plain {@code long} milliseconds.
 *
 * <p>At most a few cards show at once, the rest wait, and a newer card never
 * displaces one already on screen - it lands in the queue and reads when its
 * turn comes, in the order it arrived.</p>
 *
 * <p>More rules live here:</p>
 * <ul>
 *   <li>a push whose {@link #push key} matches a card already SHOWING
 *       replaces its words in place, restarts its lifetime and counts a
 *       repeat;</li>
 *   <li>a push whose key matches a card still WAITING replaces its words
 *       and counts a repeat, keeping its place in line;</li>
 *   <li>while {@link #tick held} is true, nothing ages and nothing leaves.</li>
 * </ul>
 *
 * @param <T> whatever a notice is; the queue never looks inside it.
 */
public final class NoticeQueue<T> {
    /**
     * A card on screen, with the clock it arrived and the clock it leaves at,
     * so a renderer can ease its edge and thin its bar.
     */
    public static final class Entry<T> {
        private final String key;

        private T notice;
        private long lasts;
        private int repeats;
        /**
         * -1 marks a waiting entry; tick stamps shownAt, changedAt and endsAt together when it
         * promotes the entry.
         */
        private long shownAt = -1;
        private long endsAt;
        private long changedAt;

        private Entry(String key, T notice, long lasts) {
            this.key = key == null ? "" : key;
            this.notice = notice;
            // A lifetime of zero or less becomes 1 ms, which also keeps the division in
            // remaining() away from zero.
            this.lasts = Math.max(1L, lasts);
        }

        public String key() {
            return key;
        }

        public T notice() {
            return notice;
        }

        /** 0 = read once; n = this card has said the same thing n more times. */
        public int repeats() {
            return repeats;
        }

        /** When this card took the stack (clock ms), -1 while it waits. */
        public long shownAt() {
            return shownAt;
        }

        /** When its time is up and it starts leaving. */
        public long endsAt() {
            return endsAt;
        }

        /** When its words last changed (a fresh card, or the latest repeat). */
        public long changedAt() {
            return changedAt;
        }

        /** True once its time is up and it is easing off. */
        public boolean leaving(long now) {
            // A card starts leaving at endsAt but stays in the shown list for OUT_MS more, so a
            // renderer can ease it out.
            return shownAt >= 0 && now >= endsAt;
        }

        /** 1 right after it lands, easing to 0 as it ends. */
        public float remaining(long now) {
            if (shownAt < 0) return 1f;
            // Lasts 4600 and 2300 ms after landing gives 0.5; once past endsAt the value clamps at
            // 0.
            return Math.max(0f, Math.min(1f, (float) (endsAt - now) / lasts));
        }
    }

    /** The most cards standing at once by default. */
    public static final int SHOWN_MOST = 3;

    /** The most notices allowed to wait; beyond this the oldest is dropped. */
    public static final int WAITING_MOST = 12;

    /** How long a card takes to ease off the screen, in ms. */
    public static final long OUT_MS = 420L;

    private final List<Entry<T>> shown = new ArrayList<>();
    private final Deque<Entry<T>> waiting = new ArrayDeque<>();
    private final int most;

    /** When the clock stopped (menu opened), or -1. */
    private long heldSince = -1;

    public NoticeQueue() {
        this(SHOWN_MOST);
    }

    public NoticeQueue(int most) {
        // A limit below 1 is raised to 1, so promotion can always make progress.
        this.most = Math.max(1, most);
    }

    /**
     * Queues one notice BEHIND everything already waiting - except for a
     * notice that means the same thing: one whose {@code key} matches a card
     * already on screen or waiting replaces that card's words in place (its
     * repeat count climbs; a showing card's lifetime starts over).
     *
     * @param key what this notice is about; empty for one that stands alone.
     * @return the entry the notice rides - fresh, or the card it replaced.
     */
    public Entry<T> push(String key, T notice, long lastsMs, long now) {
        // During a hold, every timestamp is taken at the hold's start. The whole hold is added
        // back on release, so a card refreshed mid-hold is not shortened by it.
        now = heldSince >= 0 ? heldSince : now;
        if (key != null && !key.isEmpty()) {
            for (Entry<T> e : shown) {
                // A card that is already leaving is skipped, so a repeat of it queues as a fresh
                // card instead of reviving one that is fading out.
                if (key.equals(e.key) && !e.leaving(now)) {
                    e.notice = notice;
                    e.lasts = Math.max(1, lastsMs);
                    e.endsAt = now + e.lasts;
                    e.changedAt = now;
                    e.repeats++;
                    return e;
                }
            }
            /*
             * A notice about a thing that is still waiting to be read: the
             * newest words take its place and it keeps its spot in line.
             */
            for (Entry<T> e : waiting) {
                // A waiting entry only gets new words and a new lifetime; its times are still
                // unset and are stamped when tick promotes it.
                if (key.equals(e.key)) {
                    e.notice = notice;
                    e.lasts = Math.max(1, lastsMs);
                    e.repeats++;
                    return e;
                }
            }
        }
        // Null and empty keys always land here, so standalone notices never merge.
        Entry<T> fresh = new Entry<>(key, notice, lastsMs);
        // Appending at the back and then trimming from the front means a 13th waiter drops the
        // oldest one, never the notice just pushed.
        waiting.addLast(fresh);
        while (waiting.size() > WAITING_MOST) waiting.removeFirst();
        return fresh;
    }

    /** {@link #tick} with no menu open. */
    public void tick(long now) {
        tick(now, false);
    }

    /**
     * Ages what is showing, lets finished cards go, and promotes the next
     * waiters up to the shown limit. While {@code held} nothing ages and
     * nothing leaves.
     */
    public void tick(long now, boolean held) {
        if (held) {
            // Only the first held tick records the time. Later held ticks leave heldSince alone,
            // so the full length of the hold is measured.
            if (heldSince < 0) heldSince = now;
            return;
        }
        if (heldSince >= 0) {
            /*
             * The hold is over: its whole duration is added back to every
             * showing card's clock.
             */
            long away = Math.max(0, now - heldSince);
            // A hold from 10000 to 13000 moves a card ending at 11000 to 14000, so it keeps the
            // 1000 ms it had left.
            heldSince = -1;
            for (Entry<T> e : shown) {
                e.shownAt += away;
                e.changedAt += away;
                e.endsAt += away;
            }
        }
        // Cards leave the list only after their easing window, endsAt plus 420 ms.
        shown.removeIf(e -> now >= e.endsAt + OUT_MS);
        // Promotion runs after removal, so a slot freed this tick is filled at once, oldest waiter
        // first.
        while (shown.size() < most && !waiting.isEmpty()) {
            Entry<T> e = waiting.pollFirst();
            e.shownAt = now;
            e.changedAt = now;
            e.endsAt = now + e.lasts;
            shown.add(e);
        }
    }

    /** The cards standing right now, oldest first; an unmodifiable view. */
    public List<Entry<T>> shown() {
        return Collections.unmodifiableList(shown);
    }

    public int waiting() {
        return waiting.size();
    }

    public boolean isEmpty() {
        return shown.isEmpty() && waiting.isEmpty();
    }

    /**
     * Retires a notice: a showing card is set to leave now, a waiting one is
     * forgotten outright. True when anything matched.
     */
    public boolean drop(String key, long now) {
        if (key == null || key.isEmpty()) return false;
        // While held, the hold's start time is used, as in push, so the forced end lines up with
        // the shifted clock after release.
        long at = heldSince >= 0 ? heldSince : now;
        boolean dropped = false;
        for (Entry<T> e : shown) {
            if (key.equals(e.key) && !e.leaving(at)) {
                // Setting endsAt to the current time makes the card leave at once; tick removes it
                // OUT_MS later.
                e.endsAt = at;
                dropped = true;
            }
        }
        dropped |= waiting.removeIf(e -> key.equals(e.key));
        return dropped;
    }

    /** True while a menu holds the clock still. */
    public boolean held() {
        return heldSince >= 0;
    }

    public void clear() {
        // heldSince is left alone, so a hold in progress carries on after clearing.
        shown.clear();
        waiting.clear();
    }
}
