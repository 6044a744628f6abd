/*
 * Decides the TP reward and its label for a roster fight. Only a single bout against an original
 * foe on a difficulty other than easy pays. base grows slowly with the table's worth and is
 * clamped to MIN..MAX, and hard difficulty multiplies the base.
 */
package com.cysator.battlepower;

import com.dragonminez.common.quest.Difficulty;

public final class RosterRewardPolicy {

    public static final int MIN = 250;

    public static final int MAX = 70_000;

    static final double COEFFICIENT = 80.0;

    static final double EXPONENT = 0.233;

    private RosterRewardPolicy() {}

    /**
     * Scales as 80 * worth^0.233: worth 1,000,000 gives about 80 * 25 = 2000. Non-positive worth
     * pays MIN.
     */
    public static int base(long tableWorth) {
        if (tableWorth <= 0L) return MIN;
        double scaled = COEFFICIENT * Math.pow(tableWorth, EXPONENT);
        return (int) Math.max(MIN, Math.min(MAX, Math.round(scaled)));
    }

    public static int reward(Bout bout, Basis basis, Difficulty difficulty, long tableWorth) {
        if (bout != Bout.SINGLE || basis != Basis.ORIGINAL) return 0;
        if (difficulty == null || difficulty == Difficulty.EASY) return 0;

        int pay = base(tableWorth);
        if (difficulty == Difficulty.HARD) {
            // The multiplier is floored at 1, so hard never pays less than base.
            pay = (int) Math.round(pay * Math.max(1.0, difficulty.tpMultiplier()));
        }
        return pay;
    }

    /**
     * Checks run in the same order as reward's conditions, so the label states why no TP is paid.
     */
    public static String describe(Bout bout, Basis basis, Difficulty difficulty, long tableWorth) {
        if (bout == Bout.TOURNAMENT) return "No TP - tournament";
        if (bout == Bout.PVP) return "No TP";
        if (basis == Basis.MATCHED) return "No TP - matched to you";
        if (difficulty == null) return "No TP";
        if (difficulty == Difficulty.EASY) return "No TP - training";
        int pay = base(tableWorth);
        return difficulty == Difficulty.HARD ? pay + " TP + Hard bonus" : pay + " TP";
    }

    public enum Bout {
        SINGLE,
        TOURNAMENT,
        PVP
    }

    public enum Basis {
        MATCHED,
        ORIGINAL
    }
}
