/*
 * The v2 tournament's knockout bracket over entrant slots. draw shuffles the slots with the given
 * seed and pads the field to a power of two with empty sides (-1), so a side with no opponent
 * goes through on a bye at once. Rounds are added as they are reached: when every pairing of the
 * current round has a result, the winners meet in the next. A pairing's winner is -2 while it is
 * pending and -1 when nobody won it; a drawn fight only counts a replay and stays pending.
 */
package com.cysator.arena.v2.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A knockout bracket. */
public final class Bracket {

    /** The winner of a pairing still to be fought. */
    public static final int PENDING = -2;
    /** The winner of a pairing nobody won; also an empty side. */
    public static final int NOBODY = -1;

    /** Two sides meeting. */
    public static final class Pairing {
        private final int a;
        private final int b;
        private int winner = PENDING;
        private int replays;

        Pairing(int a, int b) {
            this.a = a;
            this.b = b;
        }

        public int a() { return a; }
        public int b() { return b; }
        /** -2 pending, -1 nobody, else the winning slot. */
        public int winner() { return winner; }
        /** How many times it was fought without a winner. */
        public int replays() { return replays; }

        public boolean has(int slot) {
            return slot != NOBODY && (a == slot || b == slot);
        }

        /** The other side of this slot, or -1 when the slot is not in the pairing. */
        public int opponentOf(int slot) {
            if (slot == NOBODY) return NOBODY;
            if (a == slot) return b;
            if (b == slot) return a;
            return NOBODY;
        }

        boolean pending() { return winner == PENDING; }
    }

    private final List<List<Pairing>> rounds = new ArrayList<>();
    private int roundCount;

    private Bracket() {}

    /** Draws the bracket from these slots, in an order the seed decides. */
    public static Bracket draw(List<Integer> slots, long seed) {
        List<Integer> field = new ArrayList<>(slots);
        Collections.shuffle(field, new Random(seed));
        int size = 1;
        while (size < field.size()) size *= 2;
        Bracket bracket = new Bracket();
        int count = 0;
        for (int n = size; n > 1; n /= 2) count++;
        bracket.roundCount = Math.max(1, count);
        // The first half of the field meets the second half; with fewer entrants than places the
        // empty sides fall in the second half, so no pairing is empty on both sides.
        List<Pairing> first = new ArrayList<>();
        int half = Math.max(1, size / 2);
        for (int i = 0; i < half; i++) {
            int a = i < field.size() ? field.get(i) : NOBODY;
            int b = half + i < field.size() ? field.get(half + i) : NOBODY;
            first.add(new Pairing(a, b));
        }
        bracket.rounds.add(first);
        bracket.settleByes();
        return bracket;
    }

    /** Byes go through, and a finished round opens the next. */
    private void settleByes() {
        while (true) {
            List<Pairing> round = rounds.get(rounds.size() - 1);
            for (Pairing pairing : round) {
                if (!pairing.pending()) continue;
                if (pairing.a == NOBODY || pairing.b == NOBODY) {
                    pairing.winner = pairing.a == NOBODY ? pairing.b : pairing.a;
                }
            }
            for (Pairing pairing : round) if (pairing.pending()) return;
            if (round.size() <= 1) return;
            List<Pairing> next = new ArrayList<>();
            for (int i = 0; i + 1 < round.size(); i += 2) {
                next.add(new Pairing(round.get(i).winner, round.get(i + 1).winner));
            }
            rounds.add(next);
        }
    }

    /** The first pairing of the current round still to be fought, or null. */
    public Pairing next() {
        if (rounds.isEmpty()) return null;
        for (Pairing pairing : rounds.get(rounds.size() - 1)) if (pairing.pending()) return pairing;
        return null;
    }

    /**
     * Records a result: a drawn fight counts a replay and leaves the pairing pending; otherwise
     * {@code winner} (a side, or -1 for nobody) wins it. A finished round opens the next.
     */
    public void report(Pairing pairing, int winner, boolean drawn) {
        if (pairing == null || !pairing.pending()) return;
        if (drawn) {
            pairing.replays++;
            return;
        }
        pairing.winner = pairing.has(winner) ? winner : NOBODY;
        settleByes();
    }

    /** Whether the final has a result. */
    public boolean finished() {
        if (rounds.isEmpty()) return false;
        List<Pairing> last = rounds.get(rounds.size() - 1);
        return last.size() == 1 && !last.get(0).pending();
    }

    /** The champion's slot, or -1 while there is none. */
    public int champion() {
        return finished() ? rounds.get(rounds.size() - 1).get(0).winner : NOBODY;
    }

    /** Every round reached so far. */
    public List<List<Pairing>> rounds() {
        return Collections.unmodifiableList(rounds);
    }

    /** The round being fought, counting from 0. */
    public int currentRound() {
        return Math.max(0, rounds.size() - 1);
    }

    /** How many rounds the whole bracket has. */
    public int roundCount() {
        return roundCount;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("roundCount", roundCount);
        ListTag all = new ListTag();
        for (List<Pairing> round : rounds) {
            ListTag one = new ListTag();
            for (Pairing pairing : round) {
                CompoundTag p = new CompoundTag();
                p.m_128405_("a", pairing.a);
                p.m_128405_("b", pairing.b);
                p.m_128405_("winner", pairing.winner);
                p.m_128405_("replays", pairing.replays);
                one.add(p);
            }
            CompoundTag wrap = new CompoundTag();
            wrap.m_128365_("pairings", one);
            all.add(wrap);
        }
        tag.m_128365_("rounds", all);
        return tag;
    }

    public static Bracket load(CompoundTag tag) {
        Bracket bracket = new Bracket();
        bracket.roundCount = tag.m_128451_("roundCount");
        ListTag all = tag.m_128437_("rounds", 10);
        for (int r = 0; r < all.size(); r++) {
            ListTag one = all.m_128728_(r).m_128437_("pairings", 10);
            List<Pairing> round = new ArrayList<>();
            for (int i = 0; i < one.size(); i++) {
                CompoundTag p = one.m_128728_(i);
                Pairing pairing = new Pairing(p.m_128451_("a"), p.m_128451_("b"));
                pairing.winner = p.m_128451_("winner");
                pairing.replays = p.m_128451_("replays");
                round.add(pairing);
            }
            bracket.rounds.add(round);
        }
        if (bracket.rounds.isEmpty()) bracket.rounds.add(new ArrayList<>());
        return bracket;
    }
}
