/*
 * Draws and handles input for a pane of achievement ladders: a chapter rail on the left that
 * filters the list, and a scrolling list of ladder rows on the right. setData and filter feed
 * refilter, which rebuilds the shown list from the chapter choice and search words and clamps
 * scroll. click, scroll and page read the same bounds, row height and scroll offset that render
 * uses, so hit areas line up with what was drawn. Each row draws a glass card, the title and
 * description, a value readout, a claim button when reached steps are unclaimed, a marker per rung
 * and a progress bar.
 */
package com.cysator.client.tree;

import com.cysator.client.ui.UltraUi;
import com.cysator.net.AscensionViewS2CPacket.LadderView;
import com.cysator.net.AscensionViewS2CPacket.StepView;
import com.cysator.tree.AscensionTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Achievement ladders as a sidebar rail and a list of rows, each row being a
 * meter towards a goal with a row of claim markers. Hidden ladders show no
 * progress and no name until they have revealed something.
 */
@OnlyIn(Dist.CLIENT)
final class AchievementsPane {

    /**
     * Width of the chapter rail; clicks left of x + RAIL go to the rail, and the list starts at x
     * + RAIL.
     */
    private static final int RAIL = 74;
    /**
     * Fixed height of each ladder row, used for layout, scroll limits and mapping clicks to rows.
     */
    private static final int ROW = 54;
    private static final int CHAPTERS = AscensionTable.CHAPTERS.length;

    private final AscensionScreen screen;

    /**
     * Pane bounds set by bounds(); w and h start at 1 until then.
     */
    private int x;
    private int y;
    private int w = 1;
    private int h = 1;

    /** The chapter filtered to, or -1 for every chapter. */
    private int chapter = -1;

    private int scroll;
    private String search = "";

    /**
     * Full ladder data from the last setData; shown holds the subset passed by the chapter and
     * search filters, in the same order.
     */
    private List<LadderView> ladders = List.of();
    private final List<LadderView> shown = new ArrayList<>();

    AchievementsPane(AscensionScreen screen) {
        this.screen = screen;
    }

    void bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    void setData(List<LadderView> ladders) {
        this.ladders = ladders;
        refilter();
    }

    void filter(String text) {
        // Lower-cased and trimmed once here, so refilter can split on whitespace without a leading
        // empty word.
        this.search = text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
        refilter();
    }

    /** How many reached steps of this ladder are still waiting to be claimed. */
    private static int ready(LadderView ladder) {
        // Counts every step whose goal the value meets and subtracts those already claimed.
        // Example: goals 10, 50, 100, value 60, claimed 1 gives reached 2 and 1 ready.
        int reached = 0;
        for (StepView step : ladder.steps()) {
            if (ladder.value() >= step.goal()) {
                reached++;
            }
        }
        return Math.max(0, reached - ladder.claimed());
    }

    /** Whether the player has seen this ladder exist at all. */
    private static boolean started(LadderView ladder) {
        // Visible ladders and ladders with no steps always count as started; a hidden ladder
        // appears once its value meets the first step's goal.
        if (!ladder.hidden() || ladder.steps().isEmpty()) {
            return true;
        }
        return ladder.value() >= ladder.steps().get(0).goal();
    }

    private void refilter() {
        shown.clear();
        for (LadderView ladder : ladders) {
            if (chapter >= 0 && ladder.chapter() != chapter) {
                continue;
            }
            if (!search.isEmpty()) {
                // An unrevealed ladder is searched as empty text, so any non-empty search leaves
                // it out and its name cannot leak through matching.
                String text = started(ladder)
                        ? (AscensionNames.ladder(ladder.id()).getString() + " "
                        + AscensionNames.ladderAbout(ladder.id()).getString()).toLowerCase(Locale.ROOT)
                        : "";
                boolean all = true;
                // Every search word must appear in the name plus description; one miss drops the
                // ladder.
                for (String word : search.split("\\s+")) {
                    all &= text.contains(word);
                }
                if (!all) {
                    continue;
                }
            }
            shown.add(ladder);
        }
        // The list may have shrunk, so scroll is pulled back into 0..maxScroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int maxScroll() {
        // Total list height minus the visible height, plus 2. Example: 10 ladders with h = 300
        // give 540 - 300 + 2 = 242; zero when everything fits.
        return Math.max(0, shown.size() * ROW - h + 2);
    }

    int listed() {
        return shown.size();
    }

    void chapter(int id) {
        // -1 selects the "All" row drawn above the first chapter.
        chapter = Math.max(-1, Math.min(CHAPTERS - 1, id));
        scroll = 0;
        refilter();
    }

    boolean click(double mx, double my) {
        if (!UltraUi.inside(mx, my, x, y, w, h)) {
            return false;
        }

        if (mx < x + RAIL) {
            // Rail row 0 is the All row and row k is chapter k - 1, matching render, which places
            // row i at y + 2 + i * railRow().
            int row = (int) ((my - y - 2) / railRow());
            if (row >= 0 && row <= CHAPTERS) {
                chapter = row - 1;
                scroll = 0;
                refilter();
            }
            return true;
        }

        // Inverts the list layout, which draws row i at y + i * ROW - scroll, so the click lands
        // on the row under the pointer.
        int at = (int) ((my - y + scroll) / ROW);
        if (at < 0 || at >= shown.size()) {
            return true;
        }
        LadderView ladder = shown.get(at);
        int top = y + at * ROW - scroll;
        // The claim button is anchored to the pane's right edge, the same 72 by 13 box row()
        // draws, and only responds when the ladder has claims ready.
        int bx = x + w - 78;
        if (ready(ladder) > 0 && UltraUi.inside(mx, my, bx, top + 2, 72, 13)) {
            // Sends request code 2 with the ladder id; the local view is not changed here, so the
            // row updates when new data arrives through setData.
            AscensionClient.ask(2, ladder.id());
        }
        return true;
    }

    boolean scroll(double mx, double my, double delta) {
        if (!UltraUi.inside(mx, my, x, y, w, h)) {
            return false;
        }
        // 18 pixels per unit of wheel delta; positive delta lowers scroll, moving the view up.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 18)));
        return true;
    }

    void page(int direction) {
        // Moves by the visible height less 20, so a little of the previous page stays in view.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + direction * (h - 20)));
    }

    /** Claims waiting across the ladders in {@code chapter} (-1 for all). */
    private int readyIn(int chapter) {
        int n = 0;
        for (LadderView ladder : ladders) {
            if (chapter >= 0 && ladder.chapter() != chapter) {
                continue;
            }
            n += ready(ladder);
        }
        return n;
    }

    private int railRow() {
        // Splits the pane height over the All row plus every chapter, clamped to 11..18 pixels.
        // Example: h = 200 with ten rail rows gives 196 / 10 = 19, clamped to 18.
        return Math.max(11, Math.min(18, (h - 4) / (CHAPTERS + 1)));
    }

    void render(GuiGraphics g, Font font, int mx, int my) {
        UltraUi.inset(g, x, y, RAIL - 4, h);
        int row = railRow();
        int boxH = row - 1;
        // Vertical offset that centres a 9-pixel text line in the box.
        int drop = Math.max(0, (boxH - 9) / 2);

        // Chapter rail.
        for (int i = 0; i <= CHAPTERS; i++) {
            int id = i - 1;
            int ry = y + 2 + i * row;
            boolean picked = id == chapter;
            boolean hot = UltraUi.inside(mx, my, x + 1, ry, RAIL - 6, boxH);
            UltraUi.row(g, x + 2, ry, RAIL - 8, boxH, picked, hot);

            Component label = id < 0
                    ? Component.m_237115_("gui.cysator.ascension.chapter.all")
                    : AscensionNames.rail(id);
            int accent = id < 0 ? 0xffffff : AscensionArt.railAccent(id);
            UltraUi.batch(g, () -> UltraUi.vertical(g, x + 3, ry + 2, 2.0f, Math.max(4.0f, boxH - 4.0f),
                    AscensionArt.argb(255, accent), AscensionArt.argb(96, accent)));

            shrunk(g, font, label, x + 9, ry + drop + 1, 40, picked ? 0xffffffff : 0xffc9d2e6);

            // Uses the unfiltered ladders, so a chapter shows its green dot even when the search
            // hides its ladders.
            int have = readyIn(id);
            if (have > 0) {
                UltraUi.batch(g, () -> UltraUi.round(g, x + RAIL - 15, ry + boxH / 2.0f, 0.0f, 4.0f,
                        0xff74f5a2, 0xff3fb874));
            }
        }

        // The ladder rows.
        int lx = x + RAIL;
        int lw = w - RAIL;
        // Clips the list to the area right of the rail so partly scrolled rows don't spill over.
        UltraUi.scissor(g, lx, y, lx + lw, y + h);
        long now = Util.m_137550_();
        for (int i = 0; i < shown.size(); i++) {
            int ry = y + i * ROW - scroll;
            // Skips rows wholly above or below the pane; the clip trims the partial ones.
            if (ry + ROW < y || ry > y + h) {
                continue;
            }
            // Rows lose 6 pixels of width when a scrollbar is drawn, so it doesn't cover them.
            row(g, font, shown.get(i), lx, ry, lw - (maxScroll() > 0 ? 6 : 0), mx, my, now);
        }
        g.m_280618_();

        if (shown.isEmpty()) {
            UltraUi.centered(g, font, Component.m_237115_("gui.cysator.ascension.none_found"),
                    lx + lw / 2, y + h / 2 - 4, 0xff95a1b8);
        }
        if (maxScroll() > 0) {
            int total = shown.size() * ROW;
            // Thumb height is the visible share of the list, at least 14. Example: h = 300 and
            // total 540 give 166; with maxScroll 242 and scroll 121 the thumb sits 67 pixels down.
            int bh = Math.max(14, h * h / total);
            int by = y + (int) ((h - bh) * (scroll / (float) maxScroll()));
            UltraUi.scrollbar(g, x + w - 4, y, h, by, bh);
        }
    }

    /** Draw text that might be wider than the slot it is given, scaled down to fit. */
    private void shrunk(GuiGraphics g, Font font, Component text, int left, int top, int width, int colour) {
        int mine = UltraUi.width(font, text);
        // Scales only when the text is too wide, never below half size. Example: text 80 wide in a
        // 40 slot draws at 0.5.
        float f = mine <= width ? 1f : Math.max(0.5f, width / (float) mine);
        // The transform is pushed before and popped after drawing, so the scale doesn't carry over
        // to later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);
        g.m_280168_().m_85841_(f, f, 1);
        UltraUi.plain(g, font, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }

    private void row(GuiGraphics g, Font font, LadderView ladder, int lx, int y, int lw, int mx, int my, long now) {
        boolean revealed = started(ladder);
        int accent = AscensionArt.railAccent(ladder.chapter());
        int ready = ready(ladder);
        int n = ladder.steps().size();
        // With zero steps a ladder counts as done, which avoids indexing into an empty step list
        // below.
        boolean done = ladder.claimed() >= n;

        UltraUi.batch(g, () -> {
            UltraUi.glass(g, lx + 4, y + 2, lw - 8, ROW - 5, 3.0f, 0xc8);
            UltraUi.vertical(g, lx + 5, y + 4, 2.0f, ROW - 9.0f,
                    AscensionArt.argb(255, ladder.hidden() ? 0xffd35a : accent),
                    AscensionArt.argb(0x40, accent));
            if (ready > 0) {
                // Pulse runs 0..1 on a sine of the clock, giving the ready highlight an alpha
                // between 0x10 and 0x20.
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 420.0);
                UltraUi.horizontal(g, lx + 8, y + 3, lw - 16, ROW - 7.0f,
                        AscensionArt.argb((int) (0x10 + 0x10 * pulse), 0x74f5a2), AscensionArt.argb(0, 0x74f5a2));
            }
        });

        Component title = revealed ? AscensionNames.ladder(ladder.id())
                : Component.m_237115_("gui.cysator.ascension.hidden_name");
        Component about = revealed ? AscensionNames.ladderAbout(ladder.id())
                : Component.m_237115_("gui.cysator.ascension.hidden_about");

        int right = lx + lw - 10;
        int left = lx + 12;
        shrunk(g, font, title, left, y + 6, lw - 100, 0xffffffff);
        StepView next = done ? null : ladder.steps().get(Math.min(n - 1, Math.max(ladder.claimed(), 0)));
        // Progress towards the first unreached rung as "value / goal", or the
        // plain value once every rung is claimed.
        String shown = "";
        if (!revealed) {
            shown = "";
        } else if (done) {
            shown = AscensionNames.number(ladder.value());
        } else {
            // Readout uses the first unreached rung, capped at the last. Example: goals 10, 50,
            // 100 and value 60 show "60 / 100"; when every rung is reached but some are unclaimed,
            // value is capped so the last goal shows as "100 / 100".
            StepView goalRung = ladder.steps().get(Math.min(n - 1, Math.max(0, firstUnreached(ladder))));
            long had = Math.min(ladder.value(), goalRung.goal());
            shown = AscensionNames.number(had) + " / " + AscensionNames.number(goalRung.goal());
        }
        // Shrink the description to leave room for the value text on the right.
        int shownWidth = shown.isEmpty() ? 0 : UltraUi.width(font, Component.m_237113_(shown));
        shrunk(g, font, about, left, y + 17, Math.max(30, lw - 28 - shownWidth), 0xff95a1b8);

        if (!shown.isEmpty()) {
            UltraUi.plain(g, font, Component.m_237113_(shown), right - shownWidth, y + 17,
                    done ? 0xff74f5a2 : 0xffd5dcec);
        }

        if (ready > 0 && next != null) {
            long tp = 0;
            // Adds the tp of each consecutive reached step starting at the first unclaimed one.
            // Example: goals 10, 50, 100 with tp 5, 20, 40, claimed 0, value 60 give 25.
            for (int i = ladder.claimed(); i < n && ladder.value() >= ladder.steps().get(i).goal(); i++) {
                tp += ladder.steps().get(i).tp();
            }
            // Same box that click() tests; y here is the row's top, matching top in click().
            int bx = x + w - 78;
            boolean hot = UltraUi.inside(mx, my, bx, y + 2, 72, 13);
            Component claim = Component.m_237110_("gui.cysator.ascension.claim_tp", AscensionNames.number(tp));
            UltraUi.button(g, bx, y + 2, 72, 13, UltraUi.Look.ACCENT, hot);
            shrunkCentered(g, font, claim, bx + 36, y + 5, 66, 0xff11411d);
            if (hot) {
                screen.hint(Component.m_237110_("gui.cysator.ascension.claim_about", ready));
            }
        } else if (done) {
            UltraUi.plain(g, font, Component.m_237115_("gui.cysator.ascension.complete"),
                    right - UltraUi.width(font, Component.m_237115_("gui.cysator.ascension.complete")),
                    y + 6, 0xffffd35a);
        }

        // The rungs: a line joins them and a marker sits on each; the current
        // one shows its progress as an arc.
        int first = lx + 26;
        // Rungs are spread evenly between 26 pixels in from each side. Example: lw 300 with 4
        // rungs gives a span of 248 and a spacing of about 82.7; a single rung sits in the middle.
        int last = lx + lw - 26;
        float span = last - first;
        float step = n <= 1 ? 0 : span / (n - 1);
        int track = y + 31;
        // crown counts every reached rung; current caps it at the last index, so a fully reached
        // ladder still has a valid position.
        int crown = 0;
        for (StepView s : ladder.steps()) {
            crown += ladder.value() >= s.goal() ? 1 : 0;
        }
        int current = Math.min(n - 1, crown);

        int reached = crown;
        UltraUi.batch(g, () -> {
            for (int i = 0; i < n; i++) {
                float sx = n == 1 ? (first + last) / 2f : first + step * i;
                if (i > 0) {
                    float pv = n == 1 ? sx : first + step * (i - 1);
                    // Segment leading into rung i is gold when rung i is claimed, green when
                    // reached, else grey.
                    int colour = i < ladder.claimed() ? 0xffffd35a : i < reached ? 0xff74f5a2 : 0xff3a4254;
                    UltraUi.line(g, pv + 5, track, sx - 5, track, 1.5f, colour, colour);
                }

                boolean finished = i < ladder.claimed();
                boolean ripe = !finished && i < reached;
                // Only the first unreached, unclaimed rung of an unfinished ladder is marked as
                // current and gets the progress arc.
                boolean here = !finished && !ripe && i == current && !done;

                if (finished) {
                    UltraUi.round(g, sx, track, 0.0f, 4.6f, 0xffffe9a0, 0xffffb03b);
                    UltraUi.line(g, sx - 2.2f, track, sx - 0.6f, track + 1.8f, 1.3f, 0xff3a2606, 0xff3a2606);
                    UltraUi.line(g, sx - 0.6f, track + 1.8f, sx + 2.4f, track - 2.0f, 1.3f, 0xff3a2606, 0xff3a2606);
                } else if (ripe) {
                    float pulse = 0.5f + 0.5f * (float) Math.sin(now / 300.0 + i);
                    UltraUi.glow(g, sx, track, 8.0f + 2.0f * pulse, AscensionArt.argb(0x60, 0x74f5a2));
                    UltraUi.round(g, sx, track, 0.0f, 4.6f, 0xffb8ffd6, 0xff3fb874);
                } else {
                    UltraUi.round(g, sx, track, 0.0f, 4.6f, 0xff10141e, 0xff0a0d14);
                    UltraUi.ring(g, sx, track, 3.8f, 4.8f, 0xff4a5368, 0xff4a5368);
                    if (here && revealed) {
                        long target = ladder.steps().get(i).goal();
                        long previous = i == 0 ? 0 : ladder.steps().get(i - 1).goal();
                        // Progress is measured from the previous goal, not from zero. Example:
                        // previous 50, target 100, value 60 gives 0.2, so the arc sweeps a fifth
                        // of the circle clockwise from the top.
                        double frac = Math.max(0.0, Math.min(1.0,
                                (ladder.value() - previous) / (double) Math.max(1, target - previous)));
                        UltraUi.arc(g, sx, track, 5.0f, 5.0f, 6.4f, 6.4f, -Math.PI / 2,
                                -Math.PI / 2 + 2 * Math.PI * frac, 0xffffffff, 0xffffffff);
                    }
                }
            }
        });

        // Each rung's goal beneath it, with the step's details on hover.
        for (int i = 0; i < n; i++) {
            float gx = n == 1 ? (first + last) / 2f : first + step * i;
            StepView rung = ladder.steps().get(i);
            Component number = Component.m_237113_(
                    revealed || (i == 0 && !ladder.hidden()) ? AscensionNames.short_(rung.goal()) : "?");
            int text = UltraUi.width(font, number);
            g.m_280168_().m_85836_();
            // Shifting left by 0.35 of the unscaled width centres the 0.7-scaled label under the
            // rung.
            g.m_280168_().m_252880_(gx - text * 0.35f, y + 38, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1);
            UltraUi.plain(g, font, number, 0, 0,
                    i < ladder.claimed() ? 0xffffd35a : i < reached ? 0xff74f5a2 : 0xff8e98ad);
            g.m_280168_().m_85849_();

            // Hover box of 16 by 22 around each marker and its label shows that step's tooltip.
            if (UltraUi.inside(mx, my, (int) gx - 8, track - 8, 16, 22)) {
                screen.hint(stepText(ladder, i, revealed));
            }
        }

        // A faint bar of the whole ladder along the foot.
        float bar = n == 0 || !revealed ? 0 : Math.min(1.0f, (ladder.claimed() + (current(ladder) < n ? partial(ladder) : 0)) / n);
        // Example: goals 10, 50, 100, value 60, claimed 1 give partial 1 + 0.2, so the bar fills
        // (1 + 1.2) / 3, about 0.73. A done ladder is always drawn full.
        UltraUi.bar(g, left, y + ROW - 9, lw - 24, 3, done ? 1f : bar, 0xff000000 | accent);
    }

    /** Like {@link #shrunk} but centred on a point, which a button wants. */
    private void shrunkCentered(GuiGraphics g, Font font, Component text, int x, int y, int width, int colour) {
        int natural = UltraUi.width(font, text);
        float f = natural <= width ? 1f : Math.max(0.5f, width / (float) natural);
        g.m_280168_().m_85836_();
        // Offsetting by half the scaled width puts the text's centre on x whatever scale is
        // chosen.
        g.m_280168_().m_252880_(x - natural * f / 2f, y, 0);
        g.m_280168_().m_85841_(f, f, 1);
        UltraUi.plain(g, font, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }

    /** The first rung the player has not reached. */
    private static int firstUnreached(LadderView ladder) {
        for (int i = 0; i < ladder.steps().size(); i++) {
            if (ladder.value() < ladder.steps().get(i).goal()) {
                return i;
            }
        }
        // When every goal is met this returns the last index, and -1 for a ladder with no steps.
        return ladder.steps().size() - 1;
    }

    private static int current(LadderView ladder) {
        return Math.max(ladder.claimed(), firstUnreached(ladder));
    }

    /**
     * Reached but unclaimed rungs plus the fraction of the way towards the
     * next unreached rung, for the bar.
     */
    private static float partial(LadderView ladder) {
        int at = firstUnreached(ladder);
        // True only when every goal is met; the bar then gets no extra beyond the claimed count.
        if (ladder.value() >= ladder.steps().get(at).goal()) {
            return 0f;
        }
        long before = at == 0 ? 0 : ladder.steps().get(at - 1).goal();
        long target = ladder.steps().get(at).goal();
        // The fraction towards the next rung plus the count of rungs reached past the claimed
        // ones.
        return (float) Math.max(0.0, Math.min(1.0,
                (ladder.value() - before) / (double) Math.max(1, target - before)))
                + Math.max(0, at - ladder.claimed());
    }

    private Component stepText(LadderView ladder, int index, boolean revealed) {
        StepView s = ladder.steps().get(index);
        List<Component> parts = new ArrayList<>();
        // Builds one reward piece for each non-zero or non-empty reward field; a step with none
        // leaves reward as an empty component.
        if (s.tp() > 0) {
            parts.add(Component.m_237110_("gui.cysator.ascension.chip.tp", AscensionNames.number(s.tp())));
        }
        if (s.marks() > 0) {
            parts.add(Component.m_237110_("gui.cysator.ascension.chip.marks", s.marks()));
        }
        if (!s.title().isEmpty()) {
            parts.add(Component.m_237110_("gui.cysator.ascension.chip.title", AscensionNames.title(s.title())));
        }
        if (!s.look().isEmpty()) {
            parts.add(Component.m_237110_("gui.cysator.ascension.chip.look", AscensionNames.look(s.look())));
        }
        Component reward = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            // Joins the pieces with ", " between them, so three pieces read as "a, b, c".
            reward = Component.m_237119_().m_7220_(reward).m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", ")).m_7220_(parts.get(i));
        }

        boolean claimed = index < ladder.claimed();
        boolean got = ladder.value() >= s.goal();
        // Picks the translation key suffix: claimed, reached but not claimed, or not yet reached.
        String key = claimed ? "claimed" : got ? "ready" : "ahead";
        // Step zero's goal is shown unless the ladder is hidden.
        Component goal = revealed || (index == 0 && !ladder.hidden())
                ? Component.m_237113_(AscensionNames.number(s.goal())) : Component.m_237113_("?");
        // Arguments are the 1-based step number, the step count, the goal (or "?") and the joined
        // rewards.
        return Component.m_237110_("gui.cysator.ascension.step_" + key,
                index + 1, ladder.steps().size(), goal, reward);
    }
}
