/*
 * A team relay: red and blue each send their fighters in order, one bout at a time. The winner of
 * a bout stays in the ring and the loser's side sends its next fighter, until one side has nobody
 * left. Each bout is a round of its own. The champion is the slot that won the last bout.
 */
package com.cysator.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Two teams fighting a relay, one bout at a time. */
public final class TeamLineup implements TournamentFormat {

    /** The type written by save. */
    static final String TYPE = "lineup";

    private final List<Integer> red;
    private final List<Integer> blue;
    /** One bout per round. */
    private final List<List<Pairing>> rounds = new ArrayList<>();
    /** How many of each side have been beaten. */
    private int redOut;
    private int blueOut;

    private TeamLineup(List<Integer> red, List<Integer> blue) {
        this.red = new ArrayList<>(red);
        this.blue = new ArrayList<>(blue);
    }

    /** A relay of red against blue, each in the order given; the first of each side opens. */
    public static TournamentFormat of(List<Integer> red, List<Integer> blue) {
        TeamLineup lineup = new TeamLineup(red, blue);
        if (!red.isEmpty() && !blue.isEmpty()) lineup.rounds.add(List.of(new Pairing(red.get(0), blue.get(0))));
        return lineup;
    }

    private Pairing bout() {
        return rounds.isEmpty() ? null : rounds.get(rounds.size() - 1).get(0);
    }

    @Override
    public Pairing next() {
        Pairing bout = bout();
        return bout != null && bout.open() ? bout : null;
    }

    @Override
    public boolean advance() {
        Pairing bout = bout();
        if (bout == null || !bout.decided()) return false;
        if (redOut >= red.size() || blueOut >= blue.size()) return false;
        rounds.add(List.of(new Pairing(red.get(redOut), blue.get(blueOut))));
        return true;
    }

    @Override
    public int currentRound() { return Math.max(0, rounds.size() - 1); }

    @Override
    public boolean report(Pairing pairing, int winner) {
        Pairing bout = next();
        if (bout == null || pairing == null || bout.left() != pairing.left() || bout.right() != pairing.right()
                || (winner != bout.left() && winner != bout.right())) return false;
        bout.winner(winner);
        // The loser's side sends its next fighter.
        if (winner == bout.left()) blueOut++; else redOut++;
        return true;
    }

    @Override
    public int champion() {
        Pairing bout = bout();
        if (bout == null || !bout.decided()) return NO_CHAMPION;
        return redOut >= red.size() || blueOut >= blue.size() ? bout.winner() : NO_CHAMPION;
    }

    @Override
    public List<List<Pairing>> rounds() { return Collections.unmodifiableList(rounds); }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", TYPE);
        tag.m_128385_("red", red.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128385_("blue", blue.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128405_("redOut", redOut);
        tag.m_128405_("blueOut", blueOut);
        ListTag bouts = new ListTag();
        for (List<Pairing> round : rounds) bouts.add(round.get(0).save());
        tag.m_128365_("bouts", bouts);
        return tag;
    }

    static TeamLineup load(CompoundTag tag) {
        List<Integer> red = new ArrayList<>();
        for (int slot : tag.m_128465_("red")) red.add(slot);
        List<Integer> blue = new ArrayList<>();
        for (int slot : tag.m_128465_("blue")) blue.add(slot);
        TeamLineup lineup = new TeamLineup(red, blue);
        lineup.redOut = tag.m_128451_("redOut");
        lineup.blueOut = tag.m_128451_("blueOut");
        ListTag bouts = tag.m_128437_("bouts", 10);
        for (int i = 0; i < bouts.size(); i++) lineup.rounds.add(List.of(Pairing.load(bouts.m_128728_(i))));
        return lineup;
    }
}
