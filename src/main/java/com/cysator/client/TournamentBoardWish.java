/*
 * Holds a static one-shot request flag: set raises it, and take returns it while lowering it, so a
 * request is seen once.
 */
package com.cysator.client;

/** A one-shot flag asking that the board be opened; take() reads and clears it. */
public final class TournamentBoardWish {
    private static boolean wanted;

    private TournamentBoardWish() {
    }

    public static void set() {
        wanted = true;
    }

    public static boolean take() {
        boolean was = wanted;
        wanted = false;
        return was;
    }
}
