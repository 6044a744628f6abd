/*
 * Shows one tournament status: build reads the latest status from V2ClientState and adds the
 * paging arrows, the sign-up or withdraw button and Back, while draw repaints the entrants list
 * and the bracket from the status as it stands each frame. The page field is shared by both: it is
 * set once from pageOf when a tournament first appears, and it is clamped to the page count on
 * every build. The tick override compares the status build used with the latest one and rebuilds
 * when they differ, so the buttons follow each new push.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.arena.v2.tournament.TournamentView;
import com.cysator.client.ArenaLook;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The tournament screen: the entrants on the left, the bracket on the right,
 * and one button to sign up or withdraw.
 *
 * <p>Signing up is offered while sign-up is open and you are not entered;
 * withdrawing while you are entered, not out, and the tournament is not done.
 *
 * <p>The lists are paged: thirteen entrants and eight pairings to a page.
 * The first time a tournament is shown the screen opens on the page where
 * your pending pairing, or the current pairing, is.
 */
public final class TournamentScreen extends V4Screen {

    /**
     * Panel size; left and top centre this box on the screen, and every widget and text offset
     * below is measured from its corner.
     */
    private static final int W = 345, H = 273;
    /** Entrants to a page. */
    private static final int PER_PAGE = 13;
    /** Pairings to a page, in any round. */
    private static final int MATCHES_PER_PAGE = 8;

    private final List<TenkaichiRoster.Era> eras;
    /**
     * The status object build last used; the tick method compares it by reference with the latest
     * to detect a new push.
     */
    private StatusS2CPacket shown;
    /** The page being read. */
    private int page;
    /** Whether the opening page has been picked. */
    private boolean turned;

    /**
     * The era list is kept only to hand back to ModeScreen when Back is pressed.
     */
    private TournamentScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Tournament"), W, H);
        this.eras = eras;
    }

    /**
     * Always installs a fresh screen, so page starts at 0 and turned at false.
     */
    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new TournamentScreen(eras));
    }

    /**
     * Integer halves: a 1000-wide screen with W = 345 gives 500 - 172 = 328.
     */
    private int left() { return f_96543_ / 2 - W / 2; }
    private int top()  { return f_96544_ / 2 - H / 2; }

    /** The tournament the screen shows - the last to reach this client. */
    private static TournamentView view(StatusS2CPacket last){
        // A null result means no tournament; every caller branches on it.
        return last.tournament();
    }

    @Override
    protected void build() {
        int l = left(), t = top();
        // This snapshot is what the tick check compares against.
        shown = V2ClientState.last();
        TournamentView tv = view(shown);

        int pages = pages(tv);
        // Land on the tournament's page the first time a tournament is shown.
        if (!turned && tv != null) { page = pageOf(tv); turned = true; }
        // Runs after the first pick too, pulling a stale or out-of-range page into 0..pages-1;
        // with 2 pages a page of 5 becomes 1, and pages is at least 1, so the lower bound holds.
        page = Math.max(0, Math.min(pages - 1, page));

        // Arrows appear only with more than one page; each is dead at its end, so on page 0 the
        // left arrow ignores presses.
        if (pages > 1) {
            // Arrows either side of the page counter.
            m_142416_(new V4Button(l + 8, t + 232, 26, 17, Component.m_237113_("<"),
                () -> turnPage(-1), () -> false, () -> page <= 0));
            m_142416_(new V4Button(l + 140, t + 232, 26, 17, Component.m_237113_(">"),
                () -> turnPage(+1), () -> false, () -> page >= pages - 1));
        }

        // A negative mySlot means the reader is not entered.
        boolean entered = tv != null && tv.mySlot() >= 0;
        // An entrant lookup that returns null counts as not out.
        boolean out = entered && tv.entrant(tv.mySlot()) != null
            && tv.entrant(tv.mySlot()).out();
        String phase = tv == null ? "" : tv.phase();
        // The placeholder is both chosen and dead, so it never acts.
        if (tv == null) {
            m_142416_(new V4Button(l + 177, t + 233, 163, 16, Component.m_237113_("No tournament"),
                () -> {}, () -> true, () -> true));
        } else if ("SIGNUP".equals(phase)) {
            // During sign-up, an entrant withdraws with no forfeit warning, and a non-entrant gets
            // a live Sign up button drawn as chosen.
            if (entered) {
                m_142416_(new V4Button(l + 177, t + 233, 163, 16, Component.m_237113_("Withdraw"),
                    () -> V2Network.sendToServer(ActionC2SPacket.tournamentWithdraw())));
            } else {
                m_142416_(new V4Button(l + 177, t + 233, 163, 16, Component.m_237113_("Sign up"),
                    () -> V2Network.sendToServer(ActionC2SPacket.tournamentSignup()), () -> true, () -> false));
            }
        } else if (entered && !out && !"DONE".equals(phase)) {
            // After sign-up, withdrawal is offered only to an entrant still in before DONE, and
            // the tooltip warns of the forfeit.
            m_142416_(new V4Button(l + 177, t + 233, 163, 16, Component.m_237113_("Withdraw"),
                () -> V2Network.sendToServer(ActionC2SPacket.tournamentWithdraw()))
                .tip(Component.m_237113_("Leaving now forfeits your remaining pairings")));
        } else {
            // Everyone else, including anyone out and every reader once DONE, gets a dead label.
            m_142416_(new V4Button(l + 177, t + 233, 163, 16, Component.m_237113_("Entries closed"),
                () -> {}, () -> false, () -> true));
        }
        m_142416_(new V4Button(l + 177, t + 252, 163, 14, Component.m_237113_("Back"),
            () -> ModeScreen.open(eras)));
    }

    /** Turn the page; the rebuild clamps it and refreshes the arrows. */
    private void turnPage(int by) {
        // The page may step past either end here; build clamps it.
        page += by;
        m_232761_();
    }

    /** Pages needed - by entrants, and by the pairings of each round. */
    private static int pages(TournamentView tv) {
        if (tv == null) return 1;
        // Ceiling division: 27 entrants give (27 + 12) / 13 = 3 pages.
        int byName = (tv.entrants().size() + PER_PAGE - 1) / PER_PAGE;
        int byMatch = 0;
        // The widest round decides; a round of 9 pairings needs 2 pages.
        for (List<TournamentView.PairingView> r : tv.rounds())
            byMatch = Math.max(byMatch, (r.size() + MATCHES_PER_PAGE - 1) / MATCHES_PER_PAGE);
        // Never below 1, so an empty tournament still has page 0.
        return Math.max(1, Math.max(byName, byMatch));
    }

    /** The page with the reader's pending pairing, else the current pairing, else the reader's entry. */
    private static int pageOf(TournamentView tv) {
        // Only the latest round is searched; a winner of -2 marks a pairing still pending.
        if (!tv.rounds().isEmpty()) {
            List<TournamentView.PairingView> last = tv.rounds().get(tv.rounds().size() - 1);
            for (int i = 0; i < last.size(); i++) {
                TournamentView.PairingView p = last.get(i);
                if (tv.mySlot() >= 0 && p.winner() == -2
                    && (p.a() == tv.mySlot() || p.b() == tv.mySlot()))
                    return i / MATCHES_PER_PAGE;
            }
            // current is split on '/', and when there are exactly two parts the second is taken as
            // a pairing index; "2/9" lands on page 9 / 8 = 1.
            String[] cur = tv.current().isEmpty() ? new String[0] : tv.current().split("/");
            if (cur.length == 2) return Integer.parseInt(cur[1]) / MATCHES_PER_PAGE;
        }
        // With no draw, or no usable current pairing, falls back to the reader's row in the
        // entrants list.
        if (tv.mySlot() >= 0) {
            for (int i = 0; i < tv.entrants().size(); i++)
                if (tv.entrants().get(i).slot() == tv.mySlot()) return i / PER_PAGE;
        }
        return 0;
    }

    @Override
    public void m_86600_() {
        // Any new packet object triggers a rebuild, even one with equal content.
        if (shown != V2ClientState.last()) m_232761_();
    }

    @Override
    protected void draw(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int l = left(), t = top();
        // Reads the latest status every frame rather than shown, so the text can run ahead of the
        // buttons until the next tick rebuilds.
        StatusS2CPacket last = V2ClientState.last();
        TournamentView tv = view(last);

        V4Panel.draw(g, f_96547_, l, t, W, H, f_96539_);
        if (tv != null) {
            ArenaLook.label(g, ArenaLook.words("Entrants  %s", tv.entrants().size()),
                l + 88f, t + 30, 156, V4Panel.GOLD, true);
            int total = pages(tv);
            if (total > 1)
                ArenaLook.label(g, ArenaLook.words("Page %s / %s",page + 1, total),
                    l + 87f, t + 237, 100, V4Panel.DIM, true);
            V4Panel.box(g, l + 6, t + 41, l + 170, t + H - 70);
            // top counts down the entrants to skip: on page 2, 26 are passed over before rows are
            // drawn.
            int y = 0, rows = 0, top = page * PER_PAGE;
            for (TournamentView.Entrant e : tv.entrants()) {
                if (top-- > 0) continue;
                if (rows >= PER_PAGE) break;
                // Being out wins over being the reader, so a reader who is out is drawn dim.
                int colour = e.out() ? V4Panel.DIM
                    : e.slot() == tv.mySlot() ? V4Panel.GOLD : V4Panel.TEXT;
                // The tag is CPU, out, or both joined by two spaces; its width plus 6 is taken
                // from the name's room so the two do not overlap.
                String tag = (e.cpu() ? ArenaLook.words("CPU") : "")
                    + (e.out() ? (e.cpu() ? "  " : "") + ArenaLook.words("out") : "");
                int tagWidth = tag.isEmpty() ? 0 : f_96547_.m_92895_(tag) + 6;
                ArenaLook.line(g, e.name(), l + 10, t + 45 + y * 12, W / 2 - 16 - tagWidth, colour);
                // Right-aligned so the tag ends 6 pixels left of the panel's middle.
                if (!tag.isEmpty())
                    g.m_280488_(f_96547_, tag, l + W / 2 - 6 - f_96547_.m_92895_(tag), t + 45 + y * 12, V4Panel.DIM);
                y++; rows++;
            }
            // Unknown phases are shown as their raw text.
            String how = switch (tv.phase()) {
                case "SIGNUP"  -> ArenaLook.words("SIGN-UP OPEN");
                case "RUNNING" -> tv.rounds().isEmpty() ? ArenaLook.words("RUNNING")
                    : ArenaLook.words("ROUND %s / %s", tv.rounds().size(), BracketPainter.roundsOf(tv));
                case "PAUSED"  -> ArenaLook.words("PAUSED");
                case "HELD"    -> ArenaLook.words("HELD - organiser decides");
                case "DONE"    -> ArenaLook.words("FINISHED");
                default        -> tv.phase();
            };
            String pre_line = how;
            ArenaLook.label(g, pre_line, l + 258f, t + 30, 160, V4Panel.GOLD, true);
            V4Panel.box(g, l + 177, t + 42, l + 340, t + 202);
            // Before the draw, the bracket box holds a two-line note; afterwards BracketPainter
            // draws the same page index the entrants list uses.
            if (tv.rounds().isEmpty()) {
                ArenaLook.label(g, "The draw is made", l + 258f, t + 112, 156, V4Panel.DIM, true);
                ArenaLook.label(g, "when sign-up closes", l + 258f, t + 123, 156, V4Panel.DIM, true);
            } else {
                BracketPainter.draw(g, f_96547_, tv, l + 179, t + 45, 160, 155, page);
            }
            String line;
            if (tv.mySlot() < 0) line = ArenaLook.words("You are not entered");
            else if (tv.entrant(tv.mySlot()) != null && tv.entrant(tv.mySlot()).out())
                line = ArenaLook.words("You are out: %s",ArenaLook.words(tv.entrant(tv.mySlot()).outReason()));
            else {
                // -2 reads as still in with nothing pending, -1 as a bye, and any other value as
                // the rival's slot.
                int next = nextRival(tv);
                line = next == -2 ? ArenaLook.words("You are in")
                    : next == -1 ? ArenaLook.words("You have a bye")
                    : ArenaLook.words("Your next: vs %s", tv.nameOf(next));
            }
            ArenaLook.label(g, line, l + 258f, t + 208, 162, V4Panel.TEXT, true);
            ArenaLook.label(g, tv.note(), l + 258f, t + 220, 162, V4Panel.DIM, true);
            // Both branches end by calling super.draw after the panel text.
            super.draw(g, mx, my, pt);
            return;
        }
        ArenaLook.label(g, "No tournament is open.", l + 172f, t + 120, 320, V4Panel.DIM, true);
        ArenaLook.label(g, "An operator opens one at the arena.", l + 172f, t + 132, 320, V4Panel.DIM, true);
        super.draw(g,mx,my,pt);
    }

    /** -2 when no pairing is pending, -1 for a bye, else the rival's slot. */
    private static int nextRival(TournamentView tv) {
        // Runs the same search as pageOf and returns the other side of the reader's pending
        // pairing as stored, which is -1 for a bye.
        if (tv.rounds().isEmpty()) return -2;
        for (TournamentView.PairingView p : tv.rounds().get(tv.rounds().size() - 1)) {
            if (p.winner() == -2 && (p.a() == tv.mySlot() || p.b() == tv.mySlot()))
                return p.a() == tv.mySlot() ? p.b() : p.a();
        }
        return -2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
