/*
 * Turns a stream of quest messages into card keys for the notice queue, so that beats arriving
 * close together share one key and merge into one card. key() keeps a single open burst as state:
 * its key, the time of its last beat, and a bitmask of the kinds it holds. Each beat either
 * extends that burst or opens a new numbered one. lead and chip are stateless helpers that decide,
 * from the kinds present, which beat heads the card and which others show as chips under it.
 */
package com.cysator.client.notify;

/**
 * Groups quest beats that arrive close together under one card key, so a
 * burst reads as one notice instead of a stack of separate ones.
 *
 * <p>Objective, end, boss and saga beats (kinds 1-4) arriving within the
 * burst window of the previous beat join the open burst, each kind at most
 * once. Once a boss or saga beat is in, the longer FOLD window applies.
 * Other lines (kind 0) never join: each gets its own key.</p>
 *
 * <p>Which beat LEADS a burst is decided by {@link #lead}.</p>
 */
public final class QuestBurst {

    /** An ordinary line. Never a beat. */
    public static final int OTHER = 0;
    /** An objective beat. */
    public static final int OBJECTIVE = 1;
    /** A quest ending. */
    public static final int END = 2;
    /** A boss falling. */
    public static final int BOSS = 3;
    /** A saga finishing. */
    public static final int SAGA = 4;

    public static final int KINDS = 5;

    /** The window the beats arrive in. */
    public static final long BURST_MS = 2_500L;

    /** The longer window once a boss or saga beat is involved. */
    public static final long FOLD_MS = 5_000L;

    private String openKey = "";
    private long lastAt;
    private int has;
    /**
     * Counts opened bursts, so each new burst key (event:1, event:2 and so on) differs from the
     * last.
     */
    private int serial;

    private static int bit(int kind) {
        // Kind k uses bit k of has, so BOSS is bit value 8.
        return 1 << kind;
    }

    /*
     * Objective and end beats stay out of a burst that already holds an end
     * or saga beat; other kinds join at most once per burst.
     */
    private boolean fits(int kind) {
        return switch (kind) {
            // Repeated objective beats keep joining until an end or saga beat arrives, while an
            // end beat joins only once and never after a saga.
            case OBJECTIVE, END -> (has & (bit(END) | bit(SAGA))) == 0;
            default -> (has & bit(kind)) == 0;
        };
    }

    private long window(int kind) {
        // The burst counts as heavy when either the incoming beat or one already in it is a boss
        // or saga.
        boolean heavy = kind == BOSS || kind == SAGA || (has & (bit(BOSS) | bit(SAGA))) != 0;
        return heavy ? FOLD_MS : BURST_MS;
    }

    /**
     * Where one beat is headed: the card it joins, opening a fresh one when
     * nothing stands or the burst has moved on.
     *
     * @param words for non-beat lines only: what keys the card when it stands
     *              alone.
     * @return the card key to push under.
     */
    public String key(int kind, String words, long now) {
        if (kind < OBJECTIVE || kind > SAGA) return "quest:" + (words == null ? "" : words);
        // The now >= lastAt check opens a new burst if the clock runs backwards. For example, an
        // objective at 1000 then a boss at 3000 joins, since 2000 is under the heavy 5000 window.
        // An objective at 9000 after that opens a new burst, since 6000 is not under 5000.
        boolean joins = !openKey.isEmpty() && now >= lastAt
                && now - lastAt < window(kind) && fits(kind);
        if (!joins) {
            openKey = "event:" + (++serial);
            has = 0;
        }
        // The bit is set after any reset, so a new burst starts out holding just this kind.
        has |= bit(kind);
        lastAt = now;
        return openKey;
    }

    /** True while the open burst holds this kind. */
    public boolean has(int kind) {
        return kind >= OBJECTIVE && kind <= SAGA && (has & bit(kind)) != 0;
    }

    /**
     * Which beat leads a burst.
     *
     * @param present which kinds joined the burst ({@link #KINDS} flags).
     * @return the leading beat's kind, or {@code -1} when nothing joined.
     */
    public static int lead(boolean[] present) {
        // Priority order is saga over end over boss over objective; OTHER is never a lead.
        for (int kind : new int[]{SAGA, END, BOSS, OBJECTIVE}) {
            if (kind < present.length && present[kind]) return kind;
        }
        return -1;
    }

    /** Whether a present beat other than the lead shows as a chip under it. */
    public static boolean chip(int lead, int follower, boolean[] present) {
        // A follower that is the lead, OTHER, outside the array or not present never chips.
        if (follower == lead || follower < OBJECTIVE || follower >= present.length
                || !present[follower]) return false;
        return switch (follower) {
            // Only an objective under a boss lead, an end under a saga lead, or a boss under any
            // other lead shows as a chip.
            case OBJECTIVE -> lead == BOSS;
            case END -> lead == SAGA;
            case BOSS -> true;
            default -> false;
        };
    }

    public void clear() {
        // serial is kept, so keys opened after clearing still never repeat earlier ones.
        openKey = "";
        lastAt = 0L;
        has = 0;
    }
}
