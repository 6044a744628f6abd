/*
 * Host-side tournament console that rebuilds its widgets from the latest status snapshot in
 * V2ClientState and paints the entrant list and the settings or bracket from that snapshot every
 * frame. build() copies the snapshot's places, CPU fill and difficulty into the static settings,
 * then adds settings buttons (only with no tournament or during sign-up), page arrows, per-entrant
 * remove buttons and a phase-dependent bottom row. The tick hook compares the stored snapshot
 * reference with the latest and calls m_232761_ when they differ, so widgets follow server pushes.
 * Settings go through choose, which sends a configure action only during sign-up; otherwise they
 * wait to be sent with the open-sign-up action.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.Strength;
import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.arena.v2.tournament.TournamentView;
import com.cysator.client.ArenaLook;
import com.dragonminez.common.quest.Difficulty;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The organiser's console: opens sign-up, sets the places, the CPU fill and
 * the CPU difficulty, lists the entrants and shows the bracket once the draw
 * has been made.
 *
 * <p>The entrant list sits on the left; the right side shows the settings
 * during sign-up and the bracket, painted with {@link BracketPainter}, after
 * the draw. The bottom row splits Cancel / primary action in half.
 */
public final class OrganiserScreen extends V4Screen {

    /**
     * Fixed panel size; left() and top() centre it, and every widget and label is placed as an
     * offset from that corner.
     */
    private static final int WIDTH = 345;
    private static final int HEIGHT = 273;

    /**
     * Place counts offered as buttons; four buttons at a 39-pixel step starting at x+183 end at
     * x+336, inside the settings box's right edge at x+340.
     */
    private static final int[] PLACES = {4, 8, 16, 32};

    /** The chosen settings, remembered across opens. */
    private static int places = 8;
    /**
     * Static, so the choice outlives this screen; build() overwrites it from the server snapshot
     * whenever a tournament exists.
     */
    private static boolean cpuFill = true;
    private static Difficulty difficulty = Difficulty.NORMAL;

    /**
     * Kept only to hand back to ModeScreen when Back is pressed.
     */
    private final List<TenkaichiRoster.Era> eras;

    /** The status snapshot the widgets were built from; a fresh arrival
     *  rebuilds the panel so the bracket and buttons follow the tournament. */
    private StatusS2CPacket shown;

    /** The entrant list's page, shared with the bracket. */
    private int page;
    /**
     * Thirteen 12-pixel rows starting at y+45 put the last row at y+189, inside the list box that
     * ends at y+203.
     */
    private static final int ENTRANTS_PER_PAGE = 13;

    private OrganiserScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Organise the tournament"), WIDTH, HEIGHT);
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new OrganiserScreen(eras));
    }

    private int left() { return this.f_96543_ / 2 - WIDTH / 2; }
    private int top() { return this.f_96544_ / 2 - HEIGHT / 2; }

    /**
     * Null-safe so callers can pass a missing snapshot and branch on a null view.
     */
    private static TournamentView view(StatusS2CPacket s) {
        return s == null ? null : s.tournament();
    }

    /**
     * A null view never counts as sign-up, so "no tournament" and "sign-up" are kept as separate
     * cases elsewhere.
     */
    private static boolean signup(TournamentView v) {
        return v != null && "SIGNUP".equals(v.phase());
    }

    @Override
    protected void build() {
        int x = left(), y = top();
        // The reference kept here is what the tick hook compares against; only a different
        // snapshot object triggers a rebuild.
        shown = V2ClientState.last();
        TournamentView t = view(shown);
        // Server values win over local choices so the highlighted buttons show the tournament's
        // real settings; with no tournament the last local choice stands.
        if (t != null) {
            places = t.places();
            cpuFill = t.cpuFill();
            difficulty = Strength.difficultyNamed(t.difficulty());
        }
        // After the draw the settings buttons are never added, and the right side shows the
        // bracket instead.
        boolean editable = t == null || signup(t);

        // The places choice, CPU switch and difficulty.
        if (editable) {
            for (int i = 0; i < PLACES.length; i++) {
                final int p = PLACES[i];
                // The "selected" supplier reads the static places at paint time, so highlights
                // move as soon as choose() runs, before any server reply.
                m_142416_(new V4Button(x + 183 + i * 39, y + 58, 36, 14,
                        Component.m_237113_("" + p),
                        () -> choose(p, cpuFill, difficulty),
                        () -> places == p, () -> false));
            }
            // None and Fill keep the current places and difficulty and change only the CPU switch.
            m_142416_(new V4Button(x + 183, y + 88, 56, 14,
                    Component.m_237113_("None"),
                    () -> choose(places, false, difficulty),
                    () -> !cpuFill, () -> false)
                    .tip(Component.m_237113_("The draw takes the entrants as they are; empty places become byes")));
            m_142416_(new V4Button(x + 242, y + 88, 96, 14,
                    Component.m_237113_("Fill to places"),
                    () -> choose(places, true, difficulty),
                    () -> cpuFill, () -> false)
                    .tip(Component.m_237113_(
                            "The draw adds roster fighters near the entrants' median full power")));
            // Only three difficulties are offered; a server difficulty outside them leaves no
            // button highlighted.
            Difficulty[] diffs = {Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD};
            String[] dname = {"Easy", "Normal", "Hard"};
            for (int i = 0; i < diffs.length; i++) {
                final Difficulty d = diffs[i];
                m_142416_(new V4Button(x + 183 + i * 53, y + 118, 50, 14,
                        Component.m_237113_(dname[i]),
                        () -> choose(places, cpuFill, d),
                        () -> difficulty == d, () -> false));
            }
        }

        // Page arrows for long rosters: the participant strip and the bracket
        // share one page count.
        int pages = pages(t);
        // Clamps a stale page after the count shrinks: page 2 with one page now gives max(0,
        // min(0, 2)) = 0.
        page = Math.max(0, Math.min(pages - 1, page));
        if (pages > 1) {
            // The last supplier is true on the first page, and on the last page for the right
            // arrow.
            m_142416_(new V4Button(x + 8, y + 232, 26, 17,
                    Component.m_237113_("<"), () -> turnPage(-1), () -> false, () -> page <= 0));
            m_142416_(new V4Button(x + 140, y + 232, 26, 17,
                    Component.m_237113_(">"), () -> turnPage(1), () -> false, () -> page >= pages - 1));
        }

        // Remove buttons per visible human entrant, during sign-up.
        if (signup(t)) {
            // Skip and row counting mirror the entrant loop in draw(), so each remove button lines
            // up with its row: on page 1 the first 13 entrants are skipped and the 14th gets the
            // button at y+43.
            int visible = 0;
            int skip = page * ENTRANTS_PER_PAGE;
            for (TournamentView.Entrant en : t.entrants()) {
                if (skip-- > 0) continue;
                if (visible >= ENTRANTS_PER_PAGE) break;
                // CPU entrants and entrants without a player id get no button but still take a
                // row, so later buttons stay aligned.
                if (!en.cpu() && en.player() != null) {
                    // Copied into a local so each button's lambda removes its own player.
                    UUID player = en.player();
                    m_142416_(new V4Button(x + 155, y + 43 + visible * 12, 12, 10,
                            Component.m_237113_("x"),
                            () -> V2Network.sendToServer(ActionC2SPacket.tournamentRemove(player)))
                            .tip(Component.m_237113_(ArenaLook.words("Remove %s", en.name()))));
                }
                visible++;
            }
        }

        // Bottom row: Cancel / primary, split in half.
        String phase = t == null ? "" : t.phase();
        // With no tournament the button sends the locally held settings with the open action.
        if (t == null) {
            m_142416_(new V4Button(x + 177, y + 233, 163, 16,
                    Component.m_237113_("Open sign-up"),
                    () -> V2Network.sendToServer(ActionC2SPacket.tournamentOpen(places, cpuFill, difficulty)),
                    () -> true, () -> false)
                    .tip(Component.m_237113_("Stand at the tournament arena")));
        } else if ("DONE".equals(phase)) {
            // Finished has an empty action and its last supplier is always true.
            m_142416_(new V4Button(x + 177, y + 233, 163, 16,
                    Component.m_237113_("Finished"), () -> {}, () -> false, () -> true));
        } else {
            // Cancel ends the tournament.
            m_142416_(new V4Button(x + 177, y + 233, 79, 16,
                    Component.m_237113_("Cancel"),
                    () -> V2Network.sendToServer(ActionC2SPacket.tournamentCancel()))
                    .tip(Component.m_237113_("Ends the tournament; everybody is free again")));
            if ("SIGNUP".equals(phase)) {
                // Either two real entrants or CPU fill with at least two places; e.g. one entrant
                // with fill on enables the draw, one with fill off does not.
                boolean enough = t.entrants().size() >= 2 || (cpuFill && places >= 2);
                m_142416_(new V4Button(x + 260, y + 233, 80, 16,
                        Component.m_237113_("Make the draw"),
                        () -> V2Network.sendToServer(ActionC2SPacket.tournamentDraw()),
                        () -> true, () -> !enough));
            } else {
                // Resume is only live for PAUSED and HELD; during RUNNING it shows but its last
                // supplier is true.
                boolean resumable = "PAUSED".equals(phase) || "HELD".equals(phase);
                m_142416_(new V4Button(x + 260, y + 233, 80, 16,
                        Component.m_237113_("Resume"),
                        () -> V2Network.sendToServer(ActionC2SPacket.tournamentResume()),
                        () -> resumable, () -> !resumable));
            }
        }

        // Footer: back to the mode screen.
        m_142416_(new V4Button(x + 177, y + 252, 163, 14,
                Component.m_237113_("Back"), () -> ModeScreen.open(eras)));
    }

    /** Changing a setting pushes it to the server immediately (during sign-up
     *  only) so the pushed status the panel rebuilds from carries it. */
    private void choose(int newPlaces, boolean fill, Difficulty diff) {
        // Local settings change first so the button highlights update even when nothing is sent.
        places = newPlaces;
        cpuFill = fill;
        difficulty = diff;
        // Checks the latest snapshot rather than the stored one, so a tournament that left sign-up
        // a moment ago is not reconfigured.
        if (signup(view(V2ClientState.last()))) {
            V2Network.sendToServer(ActionC2SPacket.tournamentConfigure(newPlaces, fill, diff));
        }
    }

    /**
     * The page can run out of range here; the rebuild through m_232761_ clamps it in build() and
     * recreates the arrows and remove buttons for the new page.
     */
    private void turnPage(int delta) {
        page += delta;
        m_232761_();
    }

    /**
     * One page count serves both the list and the bracket: 13 entrants per page, 8 pairings per
     * round per page. E.g. 20 entrants give 2, a 16-pairing round gives 2, so 2 pages.
     */
    private static int pages(TournamentView t) {
        if (t == null) return 1;
        int n = (t.entrants().size() + ENTRANTS_PER_PAGE - 1) / ENTRANTS_PER_PAGE;
        for (List<TournamentView.PairingView> round : t.rounds()) {
            n = Math.max(n, (round.size() + 8 - 1) / 8);
        }
        // Never below 1, so an empty tournament still has a single page.
        return Math.max(1, n);
    }

    /**
     * Reference comparison: the same packet object does nothing, any new one rebuilds.
     */
    @Override
    public void m_86600_() {
        // A fresh status arrival rebuilds the panel.
        if (shown != V2ClientState.last()) m_232761_();
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        int x = left(), y = top();
        // Reads the latest snapshot, which for one tick can be newer than the one the widgets were
        // built from.
        TournamentView t = view(V2ClientState.last());

        V4Panel.draw(g, this.f_96547_, x, y, WIDTH, HEIGHT, this.f_96539_);

        // LEFT - the column header reports sign-up headcount ("N / M") so the
        // host sees at a glance who is in and how many places remain.
        String entHdr = t == null ? ArenaLook.words("Entrants  %s", 0)
                : signup(t) ? ArenaLook.words("Entrants  %s / %s", t.entrants().size(), t.places())
                : ArenaLook.words("Entrants  %s", t.entrants().size());
        ArenaLook.label(g, entHdr, x + 88.0F, y + 30, 156, -669616, true);
        V4Panel.box(g, x + 6, y + 41, x + 170, y + 203);
        if (t == null || t.entrants().isEmpty()) {
            ArenaLook.label(g, "Nobody yet", x + 88.0F, y + 120, 156, -6905672, true);
        } else {
            int pages = pages(t);
            if (pages > 1) {
                ArenaLook.label(g, ArenaLook.words("Page %s / %s", page + 1, pages),
                        x + 87.0F, y + 237, 100, -6905672, true);
            }
            // Same skip-then-cap walk as the remove buttons in build(), so text rows and buttons
            // match.
            int row = 0, skip = page * ENTRANTS_PER_PAGE;
            for (TournamentView.Entrant en : t.entrants()) {
                if (skip-- > 0) continue;
                if (row >= ENTRANTS_PER_PAGE) break;
                int ry = y + 45 + row * 12;
                // OUT wins over CPU, so an eliminated CPU reads OUT.
                String state = ArenaLook.words(en.out() ? "OUT" : en.cpu() ? "CPU" : "IN");
                int stateColour = en.out() ? -3646896
                        : -6905672;
                // Names are fitted to the gap before the status word.
                g.m_280488_(this.f_96547_, String.format("%2d", en.slot() + 1), x + 10, ry, -6905672);
                // The status word is right-aligned to x+152, and the name gets the width from x+26
                // to four pixels before it.
                int stateX = x + 152 - this.f_96547_.m_92895_(state);
                int nameRight = stateX - 4;
                ArenaLook.line(g, en.name(), x + 26, ry, nameRight - (x + 26),
                        en.out() || en.cpu() ? -6905672
                                : -1250068);
                g.m_280488_(this.f_96547_, state, stateX, ry, stateColour);
                row++;
            }
        }

        // RIGHT - bracket once it exists, settings during sign-up.
        if (t == null || signup(t)) {
            ArenaLook.label(g, "SETTINGS", x + 258.0F, y + 30, 160, -669616, true);
            V4Panel.box(g, x + 177, y + 42, x + 340, y + 202);
            g.m_280488_(this.f_96547_, "Places", x + 183, y + 48, -1250068);
            g.m_280488_(this.f_96547_, "CPU at the draw", x + 183, y + 78, -1250068);
            g.m_280488_(this.f_96547_, "CPU difficulty", x + 183, y + 108, -1250068);
            g.m_280488_(this.f_96547_, "Ring", x + 183, y + 140, -1250068);
            ArenaLook.line(g, t == null
                    ? "Stand at the tournament arena" : t.ringLabel(), x + 183, y + 151, 152,
                    -6905672);
            g.m_280488_(this.f_96547_, "Sign-up", x + 183, y + 166, -1250068);
            ArenaLook.line(g, t == null ? ArenaLook.words("not open") : ArenaLook.words(
                            "open - %s humans, %s CPU", t.humans(), t.cpus()),
                    x + 183, y + 177, 152, -6905672);
            ArenaLook.line(g, "Nobody transforms in the ring", x + 183, y + 190, 152,
                    -6905672);
        } else {
            String phase;
            switch (t.phase()) {
                case "RUNNING":
                    // Before the first round exists RUNNING is shown bare; afterwards the number
                    // of rounds so far is shown against BracketPainter.roundsOf.
                    phase = t.rounds().isEmpty() ? ArenaLook.words("RUNNING")
                            : ArenaLook.words("ROUND %s OF %s", t.rounds().size(),
                            BracketPainter.roundsOf(t));
                    break;
                case "PAUSED":
                    phase = ArenaLook.words("PAUSED");
                    break;
                case "HELD":
                    phase = ArenaLook.words("HELD - your call");
                    break;
                case "DONE":
                    phase = ArenaLook.words("FINISHED");
                    break;
                default:
                    // Unknown phases are shown exactly as the server sent them.
                    phase = t.phase();
                    break;
            }
            ArenaLook.label(g, phase, x + 258.0F, y + 30, 160, -669616, true);
            V4Panel.box(g, x + 177, y + 42, x + 340, y + 202);
            // The bracket is painted only once rounds exist, using the page shared with the
            // entrant list.
            if (!t.rounds().isEmpty()) {
                BracketPainter.draw(g, this.f_96547_, t, x + 179, y + 45, 160, 155, this.page);
            }
        }

        // Status line above the button row.
        String message, messageNote;
        if (t == null) {
            message = ArenaLook.words("No tournament");
            messageNote = ArenaLook.words("Open sign-up while standing at the arena.");
        } else if (signup(t)) {
            message = ArenaLook.words("SIGN-UP - %s of %s places taken", t.entrants().size(), t.places());
            // Clamped so an over-full field gives 0; e.g. 8 places and 5 entrants give 3 CPU
            // fighters.
            int missing = Math.max(0, t.places() - t.entrants().size());
            messageNote = t.cpuFill() && missing > 0
                    ? ArenaLook.words("The draw adds %s CPU fighters at %s.",
                            missing, ArenaLook.words(t.difficulty().toLowerCase(Locale.ROOT)))
                    : ArenaLook.words("The draw takes the field as it is.");
        } else {
            // Outside sign-up the raw phase and the server's note are shown.
            message = ArenaLook.words(t.phase());
            messageNote = t.note();
        }
        ArenaLook.label(g, message, x + 258.0F, y + 208, 162, -1250068, true);
        ArenaLook.label(g, messageNote, x + 258.0F, y + 220, 162, -6905672, true);

        super.draw(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
