/*
 * Holds a copy of the row data, a selected index (-1 for none) and a pixel scroll offset, and
 * draws only the rows that overlap the frame. setRows and select keep both values valid: a
 * selection past the new end is dropped, and the offset stays within 0..maxScroll. Clicks turn the
 * pointer y back into a row index using the same 2-pixel top padding and scroll offset as render,
 * then report it through onSelect.
 */
package com.cysator.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A scrolling, selectable list. Rows are plain data drawn each frame.
 *
 * <p>Each row carries a title and an optional detail line, shown when rows are
 * tall enough.
 */
@OnlyIn(Dist.CLIENT)
public final class UltraList {

    /** One row: the name, the line under it, its title colour, and whether it is drawn greyed out. */
    public record Row(Component title, Component detail, int colour, boolean locked) {}

    private final int x, y, w, h, rowHeight;
    private final List<Row> rows = new ArrayList<>();
    private final IntConsumer onSelect;
    private int selected = -1;
    private int scroll;

    /**
     * @param onSelect called with the index of a row the player clicked
     */
    public UltraList(int x, int y, int w, int h, int rowHeight, IntConsumer onSelect) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rowHeight = rowHeight;
        this.onSelect = onSelect;
    }

    public void setRows(List<Row> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        if (selected >= rows.size()) selected = -1;
        // Shrinking the list can leave the offset past the end. For example, ten 20-pixel rows in
        // an 84-high list allow 120 pixels of scroll, and dropping to four rows cuts the limit to
        // 0.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    public int selected() {
        return selected;
    }

    public void select(int index) {
        selected = (index >= 0 && index < rows.size()) ? index : -1;
        // Bring a chosen row into view.
        if (selected >= 0) {
            int top = selected * rowHeight;
            // Scrolls only as far as needed: a row above the view becomes the top, and a row below
            // is aligned to the bottom of the h - 4 visible height. With rowHeight 20, h 84 and
            // scroll 0, selecting row 5 (top 100) sets scroll to 100 + 20 - 80 = 40.
            if (top < scroll) {
                scroll = top;
            } else if (top + rowHeight > scroll + h - 4) {
                scroll = Math.min(maxScroll(), top + rowHeight - (h - 4));
            }
        }
    }

    /** How far the list can scroll, in pixels. */
    private int maxScroll() {
        return Math.max(0, rows.size() * rowHeight - (h - 4));
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        UltraUi.inset(g, x, y, w, h);
        UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);

        // Room for the scrollbar only when there is something to scroll.
        int innerW = w - (maxScroll() > 0 ? 7 : 2);
        for (int i = 0; i < rows.size(); i++) {
            int top = y + 2 + i * rowHeight - scroll;
            if (top + rowHeight < y || top > y + h) continue;
            Row row = rows.get(i);
            // The second test stops a row that is scrolled partly out of the frame from showing
            // hover while the pointer is outside the list.
            boolean hovered = UltraUi.inside(mouseX, mouseY, x + 1, top, innerW, rowHeight)
                    && UltraUi.inside(mouseX, mouseY, x, y, w, h);
            boolean chosen = i == selected;
            UltraUi.row(g, x + 2, top, innerW - 2, rowHeight - 1, chosen, hovered);

            int textW = innerW - 10;
            int colour = chosen ? -1
                    : row.locked() ? 0xFF6C7587 : row.colour();
            UltraUi.plain(g, font, UltraUi.fit(font, row.title(), textW), x + 8, top + 3, colour);
            if (row.detail() != null && rowHeight >= 20) {
                int dim = chosen ? 0xFFDCE3F2 : row.locked() ? 0xFF596070 : 0xFF95A1B8;
                UltraUi.plain(g, font, UltraUi.fit(font, row.detail(), textW), x + 8, top + 12, dim);
            }
        }
        g.m_280618_();

        if (maxScroll() > 0) {
            int trackX = x + w - 5;
            int content = rows.size() * rowHeight;
            // The handle length is visible height over content height, scaled to the track, with a
            // floor of 12. With 80 visible of 200 content, 80 * 80 / 200 gives a 32-pixel handle.
            // content is positive here because maxScroll is above 0.
            int handle = Math.max(12, (h - 4) * (h - 4) / content);
            int handleY = y + 2 + (int) ((h - 4 - handle) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, trackX, y + 2, h - 4, handleY, handle);
        }
    }

    /** Handles a click. Returns true when it landed on one of the rows. */
    public boolean click(double mouseX, double mouseY) {
        if (!UltraUi.inside(mouseX, mouseY, x, y, w, h)) return false;
        // The cast truncates toward zero, so a click in the 2-pixel top padding maps to row 0. A
        // click below the last row gives an index past the end and is ignored.
        int index = (int) ((mouseY - y - 2 + scroll) / rowHeight);
        if (index < 0 || index >= rows.size()) return false;
        selected = index;
        onSelect.accept(index);
        return true;
    }

    /** Handles the wheel. Returns true when the pointer is over the list. */
    public boolean scroll(double mouseX, double mouseY, double delta) {
        if (!UltraUi.inside(mouseX, mouseY, x, y, w, h)) return false;
        // A wheel delta of 1 moves the view up by one row height, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * rowHeight)));
        return true;
    }
}
