/*
 * A scrollable, clipped list whose rows wrap their title and optional detail to the text width, so
 * rows differ in height. setRows lays every row out once, storing its wrapped lines and its top
 * offset in content space. render, click and select all read that layout and subtract the shared
 * scroll offset, so new rows only show after setRows. The selection is an index into the rows,
 * with -1 meaning none: click fires the callback, but select does not.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Selectable list whose entries wrap to the panel and take as many lines as they need.
 */
@OnlyIn(Dist.CLIENT)
public final class WrapList {

    /** One selectable entry; the detail may be absent. */
    public record Row(Component title, Component detail, int colour, boolean locked) {}

    /**
     * Cached layout for one row: wrapped lines, plus top and height measured from the top of the
     * content, not the screen.
     */
    private record Laid(List<FormattedCharSequence> title, List<FormattedCharSequence> note, int top, int height) {}

    private final int x, y, w, h;
    private final IntConsumer onSelect;
    private final List<Row> rows = new ArrayList<>();
    private final List<Laid> laid = new ArrayList<>();
    private int total, selected = -1, scroll;

    public WrapList(int x, int y, int w, int h, IntConsumer onSelect) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.onSelect = onSelect;
    }

    /**
     * List width minus 16 for the text indent and margins and 5 for the scrollbar column at x + w
     * - 5; text starts at x + 8.
     */
    private int textWidth() {
        return w - 16 - 5;
    }

    public void setRows(List<Row> list) {
        rows.clear();
        rows.addAll(list);
        laid.clear();
        Font font = Minecraft.m_91087_().f_91062_;
        int top = 2;
        for (Row row : rows) {
            List<FormattedCharSequence> title = UltraUi.wrap(font, row.title(), textWidth());
            List<FormattedCharSequence> note = row.detail() == null
                    ? List.of() : UltraUi.wrap(font, row.detail(), textWidth());
            // Each line takes 10 units plus 5 units of padding, so a one-line title with a
            // two-line detail is 5 + 10*3 = 35 tall. Offsets start at 2 so the first row clears
            // the border.
            int height = 5 + 10 * (title.size() + note.size());
            laid.add(new Laid(title, note, top, height));
            top += height;
        }
        // Content height including a 2-unit bottom margin; maxScroll compares it with the visible
        // height h - 4.
        total = top + 2;
        // A selection past the new row count is dropped, while one still in range is kept as an
        // index even if it now points at a different row.
        if (selected >= rows.size()) selected = -1;
        // Clamped to the new maximum so a shorter list does not stay scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    public int selected() {
        return selected;
    }

    /** Selects a row without firing, and brings it on screen. */
    public void select(int index) {
        selected = index;
        // Any out-of-range index, negative ones included, clears the selection and leaves the
        // scroll alone.
        if (index < 0 || index >= rows.size()) {
            selected = -1;
            return;
        }
        Laid at = laid.get(index);
        // Scrolls up so the row's top meets the view top, or down just enough to show its bottom.
        // A row at 100 with height 25 in an 84-tall list (80 visible) sets scroll to 100+25-80 =
        // 45.
        if (at.top() < scroll) scroll = at.top();
        else if (at.top() + at.height() > scroll + h - 4) {
            scroll = Math.min(maxScroll(), at.top() + at.height() - (h - 4));
        }
    }

    private int maxScroll() {
        // Zero when the content fits in h - 4; that also hides the scrollbar and widens the rows.
        return Math.max(0, total - (h - 4));
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        UltraUi.inset(g, x, y, w, h);
        UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
        // Rows shrink by 7 when a scrollbar shows so they do not run under it; otherwise they
        // shrink by 2 for the border.
        int innerW = w - (maxScroll() > 0 ? 7 : 2);
        for (int i = 0; i < rows.size(); i++) {
            Laid at = laid.get(i);
            int row_y = y + at.top() - scroll;
            if (row_y + at.height() < y || row_y > y + h) continue; // row lies outside the view

            Row row = rows.get(i);
            // Hover needs the mouse inside both the row and the list box, so the clipped-off part
            // of a partly visible row never highlights.
            boolean hover = UltraUi.inside(mouseX, mouseY, x + 1, row_y, innerW, at.height())
                    && UltraUi.inside(mouseX, mouseY, x, y, w, h);
            boolean on = i == selected;
            UltraUi.row(g, x + 2, row_y, innerW - 2, at.height() - 1, on, hover);

            // Selected rows use fixed light colours. Otherwise locked rows are greyed and unlocked
            // titles take the row's own colour. Detail lines continue below the title at the same
            // 10-unit step.
            int head = UltraUi.ink(on ? 0xFFFFFFFF : row.locked() ? 0xFF6C7587 : row.colour());
            int ty = row_y + 3;
            for (FormattedCharSequence line : at.title()) {
                g.m_280649_(font, line, x + 8, ty, head, false);
                ty += 10;
            }
            int sub = UltraUi.ink(on ? 0xFFDCE3F2 : row.locked() ? 0xFF596070 : 0xFF95A1B8);
            for (FormattedCharSequence line : at.note()) {
                g.m_280649_(font, line, x + 8, ty, sub, false);
                ty += 10;
            }
        }
        // Closes the clipping opened above before the scrollbar is drawn.
        g.m_280618_();
        if (maxScroll() > 0) {
            int track = h - 4;
            // The thumb length is the visible share of the track, at least 12; a track of 80 with
            // total 200 gives 80*80/200 = 32. Its position maps scroll/maxScroll onto the rest of
            // the track.
            int thumb = Math.max(12, track * track / total);
            int thumbY = y + 2 + (int) ((track - thumb) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, x + w - 5, y + 2, track, thumbY, thumb);
        }
    }

    public boolean click(double mouseX, double mouseY) {
        if (!UltraUi.inside(mouseX, mouseY, x, y, w, h)) return false;
        // Converts the click to content space, the same space as the row tops, so clicks in the
        // 2-unit margins hit no row and return false.
        double at = mouseY - y + scroll;
        for (int i = 0; i < laid.size(); i++) {
            Laid l = laid.get(i);
            if (at >= l.top() && at < l.top() + l.height()) {
                // Set before the callback so onSelect can already read selected().
                selected = i;
                onSelect.accept(i);
                return true;
            }
        }
        return false;
    }

    public boolean scroll(double mouseX, double mouseY, double delta) {
        if (!UltraUi.inside(mouseX, mouseY, x, y, w, h)) return false;
        // One wheel step moves 14 units, and a positive delta scrolls up. It returns true whenever
        // the mouse is over the list, even when the clamp leaves scroll unchanged.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 14)));
        return true;
    }
}
