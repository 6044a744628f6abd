/*
 * The shape a tournament is fought in: which two slots meet next, when a round is over and the
 * next one begins, and who is champion. Two shapes exist, a knockout bracket (TournamentBracket)
 * and a team relay (TeamLineup); the service only talks to this interface. Slots are the numbers
 * TournamentState hands its entrants; -1 stands for nobody on that side. save writes a shape with
 * its type, and load reads either type back.
 */
package com.cysator.tournament;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** The order in which a tournament's entrants meet. */
public interface TournamentFormat {

    /** The champion value while there is none. */
    int NO_CHAMPION = -2;

    /** The pairing that should be fought now, or null when the current round has nothing left to fight. */
    Pairing next();

    /** Moves on to the next round when the current one is done; false when there is no next round. */
    boolean advance();

    /** The round now being fought, counting from 0. */
    int currentRound();

    /**
     * Records that {@code winner} won {@code pairing}. False, and nothing changes, when the
     * pairing is not open in the current round or the winner is neither of its sides.
     */
    boolean report(Pairing pairing, int winner);

    /** The champion's slot, or -2 while the tournament is undecided. */
    int champion();

    /** Every round drawn so far, each a list of its pairings. */
    List<List<Pairing>> rounds();

    /** Writes the shape with its type. */
    CompoundTag save();

    /** Reads either shape back; null for a tag of no known type. */
    static TournamentFormat load(CompoundTag tag) {
        return switch (tag.m_128461_("type")) {
            case TournamentBracket.TYPE -> TournamentBracket.load(tag);
            case TeamLineup.TYPE -> TeamLineup.load(tag);
            default -> null;
        };
    }

    /** Two slots meeting; the winner is -1 until decided. */
    final class Pairing {
        private final int left;
        private final int right;
        private int winner = -1;

        public Pairing(int left, int right) {
            this.left = left;
            this.right = right;
        }

        public int left() { return left; }
        public int right() { return right; }

        /** Whether this pairing has a winner. */
        public boolean decided() { return winner != -1; }

        /** The winning slot, or -1 while undecided. */
        public int winner() { return winner; }

        void winner(int winner) { this.winner = winner; }

        /** Whether this pairing can be fought: both sides filled and no winner yet. */
        boolean open() { return left != -1 && right != -1 && winner == -1; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("left", left);
            tag.m_128405_("right", right);
            tag.m_128405_("winner", winner);
            return tag;
        }

        static Pairing load(CompoundTag tag) {
            Pairing pairing = new Pairing(tag.m_128451_("left"), tag.m_128451_("right"));
            pairing.winner = tag.m_128451_("winner");
            return pairing;
        }
    }
}
