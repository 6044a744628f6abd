/*
 * Holds and draws a scrollable, selectable list of rows inside a fixed rectangle, for a screen
 * that owns it and forwards its render, click and scroll hooks. The only moving state is the row
 * list, the selected index and a pixel scroll offset, and every path that changes the offset runs
 * it through snap or maxScroll, so it stays a whole number of rows between 0 and the overflow.
 * Rendering inset-frames the rect, draws only the rows that fit wholly inside it, then adds a
 * scrollbar when the rows overflow. Clicks map the pointer back to a row index using the same 2px
 * inset and offset that rendering uses.
 */
package com.cysator.client.testconsole;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A themed, scrollable, selectable list of rows for the {@code /cysator test} console.
 *
 * <p>Each {@link Row} carries its own pre-coloured {@link Component} plus a colour; the list
 * draws them as fitted rows (via {@link ConsoleText#line}, so text never spills past the
 * scissor clip or the panel edge), highlights the selected row, and shows a scrollbar when the
 * rows overflow. It also paints its own framed background. The owning screen feeds it
 * {@link #setRows}, calls {@link #render}/{@link #click}/{@link #scroll} from its own screen
 * hooks, and learns of the selected row via the callback.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ConsoleList {

    /** One row: a component, its ink colour, and trailing marks — each an RGB colour drawn
     *  as a tiny diamond at the row's right end. */
    public record Row(Component text, int colour, int[] marks) {}

    /**
     * Outer rect in screen pixels; the usable area is inset 2px on each side.
     */
    private final int x, y, w, h;
    private final int rowHeight;
    private final IntConsumer onSelect;   // called with the clicked row index

    private final List<Row> rows = new ArrayList<>();
    /**
     * -1 means no selection; click and select keep it in 0..rows.size()-1 or -1.
     */
    private int selected = -1;
    private int scroll;                   // pixel offset of the top row

    public ConsoleList(int x, int y, int w, int h, int rowHeight, IntConsumer onSelect) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.rowHeight = rowHeight;
        this.onSelect = onSelect;
    }

    public void setRows(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        // Re-snapped because fewer rows lower maxScroll, so an old offset could point past the
        // end.
        scroll = snap(scroll);
    }

    public void select(int index) {
        // Does not call onSelect; only click reports to the owner.
        selected = (index < 0 || index >= rows.size()) ? -1 : index;
        // Scroll the selection into view.
        if (selected >= 0) {
            // Example: rowHeight 12, h 64 gives shown 5; selecting row 7 puts its top at 84 and
            // bottom at 96, past 0+60, so scroll becomes min(maxScroll, 96-60) = 36, which leaves
            // the row at the bottom edge. A row above the view scrolls to its own top instead.
            int top = selected * rowHeight;
            if (top < scroll) scroll = top;
            else if (top + rowHeight > scroll + shown() * rowHeight)
                scroll = Math.min(maxScroll(), top + rowHeight - shown() * rowHeight);
        }
    }

    public int scroll() { return scroll; }

    /** Restore a scroll position. */
    public void scrollTo(int value) { scroll = snap(value); }

    /** How many whole rows fit in the visible area. */
    private int shown() { return Math.max(1, (h - 4) / rowHeight); }

    /** Rows scroll by whole rows — quantise, and clamp into range. */
    private int snap(int value) {
        // Rounds to the nearest row: with rowHeight 12, 17 gives 12 and 18 gives 24, then the
        // result is clamped into 0..maxScroll.
        int rowsDown = Math.round((float) value / rowHeight);
        return Math.max(0, Math.min(maxScroll(), rowsDown * rowHeight));
    }

    /**
     * Example: 20 rows of 12 with 5 shown gives 240 - 60 = 180; it is 0 when every row fits.
     */
    private int maxScroll() { return Math.max(0, rows.size() * rowHeight - shown() * rowHeight); }

    /** Draw the list at its rect. */
    public void render(GuiGraphics g, Font font, int mx, int my) {
        UltraUi.inset(g, x, y, w, h);
        // One scissor for the whole list.
        UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
        int leftPad = 7;                       // text column
        // The wider right pad leaves room for the scrollbar only when there is overflow.
        int rightPad = maxScroll() > 0 ? 7 : 2;
        int innerW = w - rightPad;
        boolean inside = UltraUi.inside(mx, my, x, y, w, h);
        for (int i = 0; i < rows.size(); i++) {
            // Rows are laid out from the top inset, shifted up by the scroll offset.
            int ry = y + 2 + i * rowHeight - scroll;
            // Rows only partly inside are not drawn at all, so only whole rows ever show.
            if (ry < y + 2 || ry + rowHeight > y + h - 2) continue;   // skip rows past the clip
            Row row = rows.get(i);
            boolean sel = i == selected;
            // Hover needs the pointer inside the list as well as inside the row band.
            boolean hot = inside && UltraUi.inside(mx, my, x + 1, ry, innerW, rowHeight);
            UltraUi.row(g, x + 2, ry, innerW - 2, rowHeight - 1, sel, hot);
            // Right-aligned trailing marks, 6px apart: a small diamond in each mark's colour.
            int marksW = row.marks().length == 0 ? 0 : row.marks().length * 6 + 3;
            // Centres 9px-tall text in the row: rowHeight 12 gives a 1px offset.
            int textY = ry + (rowHeight - 9) / 2;
            // The text budget subtracts the left pad, a 5px gap and the marks strip, e.g. 3 marks
            // take 3*6+3 = 21px. Selected rows pass -1 rather than the row's colour.
            ConsoleText.line(g, font, row.text(),
                    x + leftPad, textY,
                    innerW - (leftPad + 5) - marksW,
                    sel ? -1 : row.colour(), false);
            if (marksW > 0) {
                // Marks are placed from the right end leftward, so the last mark in the array sits
                // rightmost.
                float mmx = x + innerW - 4f;
                float dmy = ry + rowHeight / 2f - 0.5f;
                for (int k = row.marks().length - 1; k >= 0; k--) {
                    int c = row.marks()[k];
                    // A 2.5px diamond with opaque alpha forced on; its top and left corners are
                    // mixed 45% toward white, the right and bottom use the plain colour.
                    UltraUi.shape(g,
                            mmx, dmy - 2.5f,
                            0xFF000000 | UltraUi.mix(c, 0xFFFFFF, 0.45f),
                            mmx + 2.5f, dmy,
                            0xFF000000 | c,
                            mmx, dmy + 2.5f,
                            0xFF000000 | c,
                            mmx - 2.5f, dmy,
                            0xFF000000 | UltraUi.mix(c, 0xFFFFFF, 0.45f));
                    mmx -= 6f;
                }
            }
        }
        g.m_280618_();
        // Scrollbar.
        if (maxScroll() > 0) {
            int trackX = x + w - 5, railTop = y + 2, rail = h - 4;
            // The thumb is proportional to the visible share: rail 60 over 240px of rows gives 15,
            // never under 12.
            int thumb = Math.max(12, rail * rail / (rows.size() * rowHeight));
            // maxScroll is known to be above 0 here, so the division is defined; scroll 90 of 180
            // puts the thumb halfway down the free rail.
            int thumbY = railTop + (int) ((rail - thumb) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, trackX, railTop, rail, thumbY, thumb);
        }
    }

    // --- Input ------------------------------------------------------------

    /** Handle a click; returns true if it landed on a row. */
    public boolean click(double mx, double my) {
        if (!UltraUi.inside(mx, my, x, y, w, h)) return false;
        // floor rather than an int cast, so a click in the top inset gives -1 and misses instead
        // of landing on row 0.
        int i = (int) Math.floor((my - y - 2.0 + scroll) / rowHeight);
        if (i >= 0 && i < rows.size() && i < scroll / rowHeight + shown()) {
            selected = i; onSelect.accept(i); return true;
        }
        return false;
    }

    /** Scroll the list by delta clicks; returns true if it was under the pointer. */
    public boolean scroll(double mx, double my, double delta) {
        if (!UltraUi.inside(mx, my, x, y, w, h)) return false;
        // Any non-zero delta moves at least one row, so a small fractional delta such as 0.3 still
        // scrolls; positive deltas move toward the top.
        int clicks = delta > 0 ? Math.max(1, (int) Math.round(delta))
                : delta < 0 ? Math.min(-1, (int) Math.round(delta)) : 0;
        // A zero delta re-snaps in place and still reports the event as handled.
        scroll = snap(scroll - clicks * rowHeight);
        return true;
    }
}
