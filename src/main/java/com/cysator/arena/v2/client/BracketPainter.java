/*
 * Paints a tournament bracket from a TournamentView in equal-width columns, one per round, left to
 * right. The same page number picks an eight-pairing window in every round. The pairing named by
 * the view's current string is boxed in orange. Winners are drawn gold and other finished seats
 * grey. A "+N" note counts the pairings below the window.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.tournament.TournamentView;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The bracket. Rounds run left to right; one column per round.
 * Pairings page through every round in 8-row windows.
 */
final class BracketPainter {

    static final int PAIRINGS_PER_PAGE = 8;
    private static final int ORANGE = 0xFFE67820;

    private BracketPainter() {}

    /** Number of rounds for this field size. */
    static int roundsOf(TournamentView v) {
        // Doubling the first round's pairing count gives the entrant count, and each halving down
        // to 1 counts one round; 8 pairings give 16, then 8, 4, 2, 1, so 4 rounds. The first round
        // must exist, or get(0) throws.
        int n = v.rounds().get(0).size() * 2;
        int count = 0;
        while (n > 1) { n /= 2; count++; }
        return count;
    }

    /**
     * Paint the bracket into (x, y, w, h). {@code page} selects the 8-row window of every
     * round.
     */
    static void draw(GuiGraphics g, Font font, TournamentView v,
                     int x, int y, int w, int h, int page) {
        int total = roundsOf(v);
        // A first round with no pairings gives 0 rounds, and clamping to one column keeps w /
        // columns from dividing by zero.
        int columns = Math.max(1, total);
        int colW = w / columns;
        // The current pairing is written "round/index"; "1/3" boxes pairing 3 of round 1, and an
        // empty string matches nothing.
        String[] current = v.current().isEmpty() ? new String[0] : v.current().split("/");

        for (int r = 0; r < v.rounds().size() && r < columns; r++) {
            List<TournamentView.PairingView> round = v.rounds().get(r);
            int cx = x + r * colW;
            // A page past a round's end gives from == to == size, so shorter rounds draw nothing
            // on later pages.
            int from = Math.min(round.size(), page * PAIRINGS_PER_PAGE);
            int to = Math.min(round.size(), from + PAIRINGS_PER_PAGE);
            int shown = to - from;
            // Row spacing spreads the shown rows over the height but stays between 20 and 38; for
            // h = 200, eight rows get 25 and two rows get 38.
            int pitch = Math.max(20, Math.min(38, h / Math.max(1, shown)));

            for (int i = from; i < to; i++) {
                TournamentView.PairingView p = round.get(i);
                // Each pairing uses two text lines, side a at py and side b 9 pixels lower.
                int py = y + (i - from) * pitch;
                boolean fighting = current.length == 2
                        && Integer.parseInt(current[0]) == r
                        && Integer.parseInt(current[1]) == i;
                if (fighting) {
                    g.m_280509_(cx, py - 1, cx + colW - 3, py + 19, ORANGE);
                }
                line(g, font, v, p.a(), p.winner(), cx + 1, py, colW - 5, fighting, y - 1);
                line(g, font, v, p.b(), p.winner(), cx + 1, py + 9, colW - 5, fighting, y - 1);
            }
            // Pairings after the window are summarised as a count drawn just below the last shown
            // row.
            if (round.size() > to) {
                g.m_280488_(font, "+" + (round.size() - to),
                        cx + 1, y + shown * pitch, 0xFF96A0B8);
            }
        }
    }

    private static void line(GuiGraphics g, Font font, TournamentView v, int slot, int winner,
                             int x, int y, int w, boolean fighting, int minY) {
        if (y < minY) return; // rows above the bracket area are not drawn
        // Slot -1 is an empty seat, shown as a dash.
        String name = slot == -1 ? "-" : v.nameOf(slot);
        // Both names stay light on the boxed pairing and when winner is -2; otherwise the winning
        // slot is gold and the other grey.
        int colour = fighting ? 0xFFECECEC
                : winner == -2 ? 0xFFECECEC
                : winner == slot ? 0xFFF5C850 : 0xFF96A0B8;
        g.m_280488_(font, font.m_92834_(name, w), x, y, colour);
    }
}
