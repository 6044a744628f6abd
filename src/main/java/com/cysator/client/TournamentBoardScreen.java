/*
 * Draws a read-only tournament bracket from a server snapshot packet. show opens a new board and
 * refresh replaces only a board already on screen; both ignore packets that carry no bouts. The
 * constructor turns the packet's parallel lists into Bout records, init builds the SelectorCanvas
 * for the window size, and rendering paints only once that canvas exists. Each frame paints the
 * background, the banner and then one column per round, with fighter cards and connector lines to
 * the next column, all in a fixed 960 by 540 layout. A pulse counter advanced every frame animates
 * the glow on open bouts of the current round.
 */
package com.cysator.client;

import com.cysator.tournament.TournamentBoardS2CPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The bracket board for the tournament, with its name and the current round across the top. It is read
 * only and follows the fights on its own.
 */
public class TournamentBoardScreen extends Screen {

    /** Layout of the screen in fixed UI coordinates. */
    private static final float HEAD = 52f;
    private static final float TITLE_TOP = 58f;
    private static final float TREE_TOP = 80f;
    private static final float TREE_BOTTOM = 500f;
    private static final float MARGIN = 40f;
    /** The tallest a fighter card gets, and how far each card leans, in UI units. */
    private static final float CARD_HEIGHT = 30f;
    private static final float CARD_LEAN = 6f;
    private static final float HINT_TOP = 510f;

    private static final int NIGHT_TOP = 0xF00A1024, NIGHT_BOTTOM = 0xF0060A16;
    private static final int ORANGE = 0xFFFF8A1E, ORANGE_DEEP = 0xFFC45210;
    private static final int GOLD = 0xFFFFC93C;
    private static final int BLUE = 0xFF1B3A8C, BLUE_DEEP = 0xFF0C1B44;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int DIM = 0xFF55637A;
    private static final int DARK = 0xFF201000;
    private static final int LINE = 0x808FA0B8, SHEEN = 0x18FFFFFF;

    private final List<Bout> bouts = new ArrayList<>();
    private final String kind;
    private final String phase;
    private final int round;
    private final int rounds;
    private SelectorCanvas canvas;
    private float pulse;

    /**
     * Index i of rounds, lefts, rights and winners describes one bout, and a shorter list yields
     * "" so that fighter is missing. The column count is one more than the highest round index,
     * and at least 1: round indexes 0, 0 and 1 give 2 columns.
     */
    private TournamentBoardScreen(TournamentBoardS2CPacket packet) {
        super(Component.m_237113_("Tournament"));
        this.kind = packet.kind();
        this.phase = packet.phase();
        this.round = packet.round();
        int most = 0;
        for (int index = 0; index < packet.rounds().size(); index++) {
            int at = packet.rounds().get(index);
            most = Math.max(most, at + 1);
            bouts.add(new Bout(at,
                    index < packet.lefts().size() ? packet.lefts().get(index) : "",
                    index < packet.rights().size() ? packet.rights().get(index) : "",
                    index < packet.winners().size() ? packet.winners().get(index) : ""));
        }
        this.rounds = Math.max(1, most);
    }

    /** Opens the board, or brings a board that is already open up to date. */
    public static void show(TournamentBoardS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        if (packet.rounds().isEmpty()) return;
        game.m_91152_(new TournamentBoardScreen(packet));
    }

    /** Rebuilds the open board with a fresh snapshot from the server. */
    public static void refresh(TournamentBoardS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        // A snapshot that arrives while some other screen is open is dropped rather than opening
        // the board.
        if (!(game.f_91080_ instanceof TournamentBoardScreen)) return;
        if (packet.rounds().isEmpty()) return;
        game.m_91152_(new TournamentBoardScreen(packet));
    }

    @Override
    protected void m_7856_() {
        this.canvas = new SelectorCanvas(this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Every bout in a round, top to bottom. */
    private List<Bout> inRound(int which) {
        List<Bout> out = new ArrayList<>();
        for (Bout one : bouts) if (one.round() == which) out.add(one);
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        this.m_280273_(g);
        // Until init has created the canvas, only the default background is drawn.
        if (canvas == null) return;
        paint(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
    }

    /** Paints the background, the banner, the bracket and the hint line. */
    void paint(GuiGraphics g, int mx, int my) {
        // Advanced once per frame; drawSide feeds it to a sine, so the glow repeats about every
        // 126 frames.
        pulse += 0.05f;
        canvas.gradient(g, 0, 0, 960f, 540f, NIGHT_TOP, NIGHT_BOTTOM);
        drawBanner(g);
        drawTree(g);
        canvas.line(g, this.f_96547_, "Esc to close. The board follows the fights on its own.",
                480f, HINT_TOP, 880f, DIM, 1);
    }

    /** The name of the tournament and which round everyone is on. */
    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0, 0, 960f, HEAD, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960f, HEAD, SHEEN);
        canvas.slant(g, 20, 8, 380, 34, 18, ORANGE, ORANGE_DEEP);
        canvas.rule(g, HEAD - 3, 3);
        String name = "TOURNAMENT_OF_POWER".equals(kind) ? "TOURNAMENT OF POWER" : "WORLD MARTIAL ARTS TOURNAMENT";
        canvas.onPlate(g, this.f_96547_, name, 20, 8, 380, 34, 18, 22, DARK, 0);
        // Rounds are zero-based in the packet and shown one-based, so round 0 with 3 rounds reads
        // as round 1 of 3; a DONE phase shows OVER instead.
        String where = "DONE".equals(phase) ? "OVER" : ArenaLook.words("ROUND %s OF %s", round + 1, rounds);
        canvas.line(g, this.f_96547_, where, 932f, canvas.middleOf(0, HEAD - 3, 9),
                490f, GOLD, 2);
    }

    /**
     * The vertical room one bout takes in a round. More bouts means each takes less room.
     */
    private static float slot(int bouts) {
        // The tree band is 420 units tall, so 4 bouts get 105 units each and 16 get 26.25.
        return (TREE_BOTTOM - TREE_TOP) / Math.max(1, bouts);
    }

    /**
     * How far apart the two fighters sit inside a bout's slot, and how tall each of them can be.
     */
    private static float pairGap(float slot) {
        // Ten percent of the slot, clamped to 2..6: a slot of 105 gives 6, and a slot of 26.25
        // gives about 2.6.
        return Math.max(2f, Math.min(6f, slot * 0.10f));
    }

    private static float cardHeight(float slot) {
        // between keeps neighbouring bouts apart, and the two cards split what is left, capped at
        // CARD_HEIGHT and floored at 6. A slot of 105 gives (105 - 6 - 12) / 2 = 43.5, capped to
        // 30; a slot of 26.25 gives about 10.
        float between = Math.max(3f, Math.min(12f, slot * 0.14f));
        return Math.max(6f, Math.min(CARD_HEIGHT, (slot - pairGap(slot) - between) / 2f));
    }

    private void drawTree(GuiGraphics g) {
        // The rounds share the 880 units between the margins equally, and each card plate leaves
        // 24 units of its column for the connector lines.
        float wide = 880f / rounds;
        for (int r = 0; r < rounds; r++) {
            List<Bout> here = inRound(r);
            float left = MARGIN + r * wide;
            float slot = slot(here.size());
            float plate = wide - 18f - 6f;
            // The last column is always labelled FINAL, and only the current round's title is
            // gold.
            canvas.line(g, this.f_96547_,
                    r == rounds - 1 ? "FINAL" : ArenaLook.words("ROUND %s", r + 1),
                    left + plate / 2f, TITLE_TOP, plate - 6f, r == round ? GOLD : DIM, 1);

            for (int i = 0; i < here.size(); i++) {
                float middle = TREE_TOP + slot * i + slot / 2f;
                drawBout(g, here.get(i), left, plate, middle, slot, r == round);
                if (r + 1 < rounds) {
                    List<Bout> next = inRound(r + 1);
                    float nextSlot = slot(next.size());
                    // Bout i feeds bout i / 2 of the next round, so bouts 0 and 1 both lead to the
                    // middle of the next column's first slot.
                    float to = TREE_TOP + nextSlot * (i / 2) + nextSlot / 2f;
                    float edge = left + plate + 3f;
                    float reach = (left + wide) - edge;
                    // Three bars form the elbow: out by half the gap, up or down from this bout to
                    // its target, then on into the next column.
                    canvas.bar(g, edge, middle - 1, reach / 2f + 1, 2, LINE);
                    canvas.bar(g, edge + reach / 2f - 1, Math.min(middle, to) - 1, 2, Math.abs(to - middle) + 2, LINE);
                    canvas.bar(g, edge + reach / 2f - 1, to - 1, reach / 2f + 1, 2, LINE);
                }
            }
        }
    }

    /** The two leaning cards for a bout, one above the middle of the bout, one below. */
    private void drawBout(GuiGraphics g, Bout bout, float left, float wide, float middle, float slot, boolean thisRound) {
        float high = cardHeight(slot);
        float gap = pairGap(slot);
        drawSide(g, bout.left(), bout, left, wide, middle - gap / 2f - high, high, thisRound);
        drawSide(g, bout.right(), bout, left, wide, middle + gap / 2f, high, thisRound);
    }

    private void drawSide(GuiGraphics g, String who, Bout bout, float left, float wide, float top, float high, boolean thisRound) {
        boolean empty = who == null || who.isEmpty();
        // A side has won only if its name equals the winner; once the bout is decided, every named
        // side that did not win is drawn as lost.
        boolean won = !empty && who.equals(bout.winner());
        boolean lost = bout.decided() && !empty && !won;
        int face = won ? GOLD : lost ? NIGHT_TOP : empty ? NIGHT_BOTTOM : BLUE;
        int under = won ? ORANGE_DEEP : lost ? NIGHT_BOTTOM : BLUE_DEEP;
        // The lean scales with card height, so a 15-unit card leans 3 units.
        float lean = CARD_LEAN * high / CARD_HEIGHT;
        canvas.slant(g, left, top, wide, high, lean, face, under);
        // Undecided bouts of the current round that have both fighters get a pulsing strip on the
        // left edge, with an alpha that swings between 96 and 246.
        if (thisRound && !bout.decided() && !bout.left().isEmpty() && !bout.right().isEmpty()) {
            float glow = 0.5f + 0.5f * (float) Math.sin(pulse);
            canvas.slant(g, left, top, 4, high, lean, ((int) (96 + 150 * glow) << 24) | 0xFFC93C, ((int) (96 + 150 * glow) << 24) | 0xFF8A2A);
        }
        // Text scale follows the card height against the canvas line height, but never rises above
        // 1.
        float k = Math.min(1f, (high - 1f) / canvas.lineUnits());
        String name = empty ? (bout.bye() ? "bye" : "-") : who;
        String mark = won ? "WON" : "";
        float pad = 12f;
        float inside = wide - 2 * pad;
        float wordTop = canvas.middleOf(top, high, 9);
        float shift = canvas.leanShift(top, high, lean, wordTop, 9);
        // The WON mark takes at most 40 percent of the inner width; the name gets the rest less an
        // 8-unit gap, but never less than 8 units.
        float markWide = mark.isEmpty() ? 0f : Math.min(canvas.wide(this.f_96547_, mark) * k, inside * 0.40f);
        if (!mark.isEmpty()) {
            canvas.line(g, this.f_96547_, mark, left + wide - pad + shift, wordTop, markWide, 0xFF402000, 2);
        }
        float room = Math.max(8f, inside - (mark.isEmpty() ? 0f : markWide + 8f));
        canvas.line(g, this.f_96547_, name, left + pad + shift, wordTop, Math.min(room, Math.max(4f, canvas.wide(this.f_96547_, name) * k)),
                won ? DARK : (lost ? DIM : WHITE), 0);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // When the key matches that key mapping from the client options, the board is swapped for
        // a new, empty chat screen and the key is consumed; any other key gets the default
        // handling.
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            this.f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /** One bout of the tree. A bye is a bout with one side missing; a bout still pending has neither. */
    private record Bout(int round, String left, String right, String winner) {
        boolean decided() {
            return winner != null && !winner.isEmpty();
        }

        boolean bye() {
            return left.isEmpty() != right.isEmpty();
        }
    }
}
