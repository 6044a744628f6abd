/*
 * Lays out and draws the era tabs of the tournament selector across a horizontal span. Coordinate
 * scaling and drawing go through SelectorCanvas, and the era icons come from ArenaSkin. kind picks
 * a layout from measured name widths, and places turns it into an x and a width per tab. at and
 * draw both call places, so hit tests match the drawn tabs when they get the same arguments.
 */
package com.cysator.client;

import com.cysator.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The era tab strip of the tournament selector: slanted tabs, one per era, laid out across a given span.
 *
 * <p>Three layouts: <b>equal</b> named tabs when every name fits; otherwise the <b>selected tab takes
 * the rest</b> of the span with mark and name while all others show only their mark; and as last resort
 * equal tabs that show only their marks.
 */
final class EraTabs {

    private static final float GAP = 3.0F, LEAN = 5.0F;
    /** the width of an icon-only tab. */
    private static final float SMALL = 30.0F;
    /** the era mark's size inside a tab. */
    private static final float MARK = 16.0F;

    private static final int ORANGE = 0xFFFF8A1E, ORANGE_DEEP = 0xFFC4520A;
    private static final int BLUE = 0xFF1B3A8C, BLUE_DEEP = 0xFF0C1B44, DARK = 0xFF201000;
    private static final int PALE = 0xFF8FA0B8, WHITE = 0xFFF4F4F4;

    private EraTabs() {
    }

    static int markOf(String era) {
        // The mark index is the era's position in the roster's key order; an era not in the roster
        // gives -1, which is clamped to mark 0.
        int at = new ArrayList<>(TournamentRoster.eras().keySet()).indexOf(era);
        return Math.max(0, at);
    }

    /** 0 equal named tabs, 1 only the selected tab named and wide, 2 equal tabs with marks only. */
    private static int kind(SelectorCanvas canvas, Font font, List<String> eras, float span) {
        // Example: span 300 with four eras gives equal = (300 - 9) / 4 = 72.75, and a 60-wide name
        // needs 60 * 0.85 + 14 = 65, which fits. If any name fails, open = 300 - 3 * 33 = 201, and
        // layout 1 holds while the longest name is at most (201 - 34) / 0.62, about 269.
        int n = eras.size();
        float equal = (span - (n - 1) * GAP) / n;
        boolean all = true;
        float longest = 0.0F;
        for (String era : eras) {
            float need = canvas.wide(font, era);
            longest = Math.max(longest, need);
            all &= need * 0.85F + 14.0F <= equal;
        }
        if (all) {
            return 0;
        }
        float open = span - (n - 1) * (SMALL + GAP);
        return open - MARK - 18.0F >= longest * 0.62F ? 1 : 2;
    }

    /**
     * {@code {x, width}} per tab across {@code span} starting at {@code left}
     */
    static float[][] places(SelectorCanvas canvas, Font font, List<String> eras, int chosen, float left, float span) {
        int n = eras.size();
        float[][] out = new float[n][2];
        // With no eras kind is skipped, so no division by a zero count happens, and an empty array
        // is returned.
        int kind = n == 0 ? 0 : kind(canvas, font, eras, span);
        float equal = n == 0 ? 0.0F : (span - (n - 1) * GAP) / n;
        float x = left;
        for (int i = 0; i < n; i++) {
            // In layout 1 the chosen tab gets the span minus the small tabs and all gaps, so the
            // widths plus gaps add up to span exactly. A chosen index outside 0 to n - 1 leaves
            // every tab at SMALL.
            float wide = kind == 1 ? (i == chosen ? span - (n - 1) * (SMALL + GAP) : SMALL) : equal;
            out[i][0] = x;
            out[i][1] = wide;
            x += wide + GAP;
        }
        return out;
    }

    /**
     * The tab under the cursor or {@code -1}.
     */
    static int at(SelectorCanvas canvas, Font font, List<String> eras, int chosen, float left, float top, float high,
                  float span, double px, double py) {
        float[][] places = places(canvas, font, eras, chosen, left, span);
        for (int i = 0; i < places.length; i++) {
            // Each tab is tested with its x and width from places and the shared top and high; the
            // first tab that matches is returned.
            if (canvas.in(px, py, places[i][0], top, places[i][1], high)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the strip; {@code top/high} are the row the tabs fill.
     */
    static void draw(GuiGraphics g, SelectorCanvas canvas, Font font, List<String> eras, int chosen, float left,
                     float top, float high, float span, int mx, int my) {
        if (eras.isEmpty()) {
            return;
        }
        int kind = kind(canvas, font, eras, span);
        float[][] places = places(canvas, font, eras, chosen, left, span);
        for (int i = 0; i < places.length; i++) {
            float x = places[i][0], wide = places[i][1];
            boolean here = i == chosen;
            boolean under = canvas.in(mx, my, x, top, wide, high);
            canvas.slant(g, x, top, wide, high, LEAN,
                    here ? ORANGE : (under ? BLUE : BLUE_DEEP),
                    here ? ORANGE_DEEP : (under ? BLUE_DEEP : 0xF00A1024));
            // Layout 0 shows names only, layout 1 shows marks on all tabs and a name on the chosen
            // one, and layout 2 shows marks only.
            boolean named = kind == 0 || (kind == 1 && here);
            boolean marked = kind != 0;
            // On short rows the mark shrinks to high - 4; for example, a row 18 high gives a
            // 14-pixel mark.
            float markSide = Math.min(MARK, high - 4.0F);
            if (marked) {
                // On named tabs the mark sits 10.5 pixels in from the tab's left edge; on
                // mark-only tabs it is centred and shifted 2.5 pixels right.
                float markLeft = named ? x + 8.0F + 2.5F : x + wide / 2.0F + 2.5F - markSide / 2.0F;
                int side = canvas.size(markSide);
                ArenaSkin.eraMark(g, canvas.x(markLeft), canvas.y(top + (high - markSide) / 2.0F), side,
                        markOf(eras.get(i)));
            }
            if (named) {
                float pad = LEAN * 1.6F;
                // With a mark, the name starts 4 pixels after it and its plate loses that width;
                // without one, the name's plate spans the whole tab.
                float nameLeft = marked ? x + 8.0F + markSide + 4.0F : x;
                float nameWide = marked ? wide - 8.0F - markSide - 4.0F : wide;
                canvas.onPlate(g, font, eras.get(i), nameLeft, top, nameWide, high, LEAN, pad,
                        here ? DARK : (under ? WHITE : PALE), 1);
            }
        }
    }
}
