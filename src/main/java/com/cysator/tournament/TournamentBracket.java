/*
 * A knockout bracket. draw shuffles the slots and pairs them off; an odd one out gets a bye and
 * goes through at once. draw lays out every later round too, its pairings pending (no slots yet),
 * so the board shows the whole bracket. Each round's winners are paired again by advance, in the
 * order they stood, until a single winner is left, who is champion. The rounds are saved as nested
 * lists of pairings.
 */
package com.cysator.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A knockout bracket over the entrants' slots. */
public final class TournamentBracket implements TournamentFormat {

    /** The type written by save. */
    static final String TYPE = "bracket";

    private final List<List<Pairing>> rounds = new ArrayList<>();
    private int current;

    private TournamentBracket() {}

    /** Draws a bracket from these slots in a random order. */
    public static TournamentFormat draw(List<Integer> slots) {
        List<Integer> order = new ArrayList<>(slots);
        Collections.shuffle(order, new Random());
        TournamentBracket bracket = new TournamentBracket();
        bracket.rounds.add(pairOff(order));
        for (int bouts = bracket.rounds.get(0).size(); bouts > 1; bouts = (bouts + 1) / 2) {
            List<Pairing> pending = new ArrayList<>();
            for (int i = 0; i < (bouts + 1) / 2; i++) pending.add(new Pairing(-1, -1));
            bracket.rounds.add(pending);
        }
        return bracket;
    }

    /** Pairs the slots two by two; a last slot without a partner gets a bye and wins it. */
    private static List<Pairing> pairOff(List<Integer> slots) {
        List<Pairing> round = new ArrayList<>();
        for (int i = 0; i < slots.size(); i += 2) {
            if (i + 1 < slots.size()) {
                round.add(new Pairing(slots.get(i), slots.get(i + 1)));
            } else {
                Pairing bye = new Pairing(slots.get(i), -1);
                bye.winner(slots.get(i));
                round.add(bye);
            }
        }
        return round;
    }

    @Override
    public Pairing next() {
        if (rounds.isEmpty()) return null;
        for (Pairing pairing : rounds.get(current)) {
            if (pairing.open()) return pairing;
        }
        return null;
    }

    @Override
    public boolean advance() {
        if (rounds.isEmpty() || next() != null) return false;
        List<Integer> winners = winners(rounds.get(current));
        if (winners.size() < 2) return false;
        current++;
        if (current < rounds.size()) rounds.set(current, pairOff(winners));
        else rounds.add(pairOff(winners));
        return true;
    }

    private static List<Integer> winners(List<Pairing> round) {
        List<Integer> out = new ArrayList<>();
        for (Pairing pairing : round) {
            if (pairing.decided()) out.add(pairing.winner());
        }
        return out;
    }

    @Override
    public int currentRound() { return current; }

    @Override
    public boolean report(Pairing pairing, int winner) {
        if (pairing == null || rounds.isEmpty()) return false;
        for (Pairing open : rounds.get(current)) {
            if (open.open() && open.left() == pairing.left() && open.right() == pairing.right()
                    && (winner == open.left() || winner == open.right())) {
                open.winner(winner);
                return true;
            }
        }
        return false;
    }

    @Override
    public int champion() {
        if (rounds.isEmpty() || next() != null) return NO_CHAMPION;
        List<Integer> winners = winners(rounds.get(current));
        return winners.size() == 1 ? winners.get(0) : NO_CHAMPION;
    }

    @Override
    public List<List<Pairing>> rounds() {
        List<List<Pairing>> out = new ArrayList<>();
        for (List<Pairing> round : rounds) out.add(Collections.unmodifiableList(round));
        return Collections.unmodifiableList(out);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", TYPE);
        tag.m_128405_("current", current);
        ListTag all = new ListTag();
        for (List<Pairing> round : rounds) {
            ListTag one = new ListTag();
            for (Pairing pairing : round) one.add(pairing.save());
            CompoundTag wrap = new CompoundTag();
            wrap.m_128365_("pairings", one);
            all.add(wrap);
        }
        tag.m_128365_("rounds", all);
        return tag;
    }

    static TournamentBracket load(CompoundTag tag) {
        TournamentBracket bracket = new TournamentBracket();
        ListTag all = tag.m_128437_("rounds", 10);
        for (int r = 0; r < all.size(); r++) {
            ListTag one = all.m_128728_(r).m_128437_("pairings", 10);
            List<Pairing> round = new ArrayList<>();
            for (int p = 0; p < one.size(); p++) round.add(Pairing.load(one.m_128728_(p)));
            bracket.rounds.add(round);
        }
        bracket.current = Math.max(0, Math.min(tag.m_128451_("current"), bracket.rounds.size() - 1));
        return bracket;
    }
}
