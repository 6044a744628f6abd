/*
 * Places extra tab buttons on dialogue screens by reading the screen's current children and
 * returning pixel coordinates; it never adds widgets itself. Callers wrap each added button with
 * ours, so duplicates can later pick out foreign widgets with the same label. single tries
 * bottomSlot, then a one-slot leftColumn, then the fixed corner (2, 2). rightColumnSlot and a
 * multi-slot leftColumn are called directly. Positions are recomputed from the children at each
 * call, so they depend on what was added before.
 */
package com.cysator.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Finds places for our tab buttons on a dialogue screen without overlapping widgets that are already
 * there: a free gap in the bottom row, a column left of the panel, a column right of the panel, or as a
 * last resort the top-left corner.
 *
 * <p>Widgets we add are remembered, so that copies of them with the same label (for example from a
 * repeated {@code init}) can be found and removed.
 */
public final class DialogueLayout {

    public static final int W = 74;
    /**
     * H drives the row overlap test and the column step of H + 4 = 24 pixels used below.
     */
    public static final int H = 20;
    private static final int GAP = 4;

    /**
     * Remembers which widgets are ours; weak, so widgets of closed screens are not kept.
     */
    private static final Set<AbstractWidget> OURS = Collections.newSetFromMap(new WeakHashMap<>());

    private DialogueLayout() {
    }

    /**
     * Marks a widget as ours and returns it.
     */
    public static <T extends AbstractWidget> T ours(T widget) {
        OURS.add(widget);
        return widget;
    }

    /**
     * All widgets that are not ours but carry the same label as one of ours.
     */
    public static List<AbstractWidget> duplicates(List<? extends GuiEventListener> children) {
        // Two passes: first collect the label strings of our widgets present in children, then
        // report every other widget with one of those strings. Our own widgets never appear in the
        // result, and the list is empty when none of ours is present.
        Set<String> ourLabels = new HashSet<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget button && OURS.contains(button)) {
                ourLabels.add(button.m_6035_().getString());
            }
        }
        List<AbstractWidget> surplus = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget button
                    && !OURS.contains(button)
                    && ourLabels.contains(button.m_6035_().getString())) {
                surplus.add(button);
            }
        }
        return surplus;
    }

    /**
     * The y position of the dialogue's bottom button row.
     */
    public static int bottomRow(int uiHeight) {
        return uiHeight - 28;
    }

    /**
     * A slot in the bottom row: the widest gap between the visible widgets on that row inside the panel,
     * with the button centred in it.
     * <p>Returns {@code null} if that gap is narrower than {@code width} plus a margin on both sides.</p>
     */
    public static int[] bottomSlot(List<? extends GuiEventListener> children, int panelX, int panelW, int uiHeight,
            int width) {
        int y = bottomRow(uiHeight);
        int left = panelX + GAP;
        int right = panelX + panelW - GAP;
        List<int[]> taken = new ArrayList<>();
        for (GuiEventListener child : children) {
            // A widget counts when its vertical span overlaps y up to y + H; its horizontal extent
            // is recorded even if it lies outside the panel.
            if (child instanceof AbstractWidget button && button.f_93624_
                    && button.m_252907_() < y + H && button.m_252907_() + button.m_93694_() > y) {
                taken.add(new int[]{button.m_252754_(), button.m_252754_() + button.m_5711_()});
            }
        }
        taken.sort(Comparator.comparingInt(span -> span[0]));
        int bestLeft = left;
        int bestWidth = -1;
        int cursor = left;
        // The sweep measures each gap from cursor, the furthest right edge seen so far, to the
        // next span's start, so overlapping spans merge. Example: a panel from 10 to 210 gives
        // left 14 and right 206; spans [20,80] and [130,180] give gaps 6, 50 and 26, so the best
        // gap starts at 80 and is 50 wide.
        for (int[] span : taken) {
            int start = Math.min(span[0], right);
            if (start - cursor > bestWidth) {
                bestLeft = cursor;
                bestWidth = start - cursor;
            }
            cursor = Math.max(cursor, span[1]);
        }
        if (right - cursor > bestWidth) {
            bestLeft = cursor;
            bestWidth = right - cursor;
        }
        if (bestWidth < width + 2 * GAP) {
            return null;
        }
        // With width 40 that gap needs 48, which 50 meets, so x = 80 + (50 - 40) / 2 = 85; integer
        // division rounds the centring down.
        return new int[]{bestLeft + (bestWidth - width) / 2, y};
    }

    /**
     * {@code count} slots stacked in a column left of the panel, above the widgets already there,
     * or {@code null} if there is no room.
     */
    public static int[][] leftColumn(List<? extends GuiEventListener> children, int panelX, int uiHeight, int width,
            int count) {
        // The column sits 6 pixels left of the panel; if its left edge would come closer than 2
        // pixels to the screen edge, there is no column.
        int x = panelX - width - 6;
        if (x < 2) {
            return null;
        }
        int taken = 0;
        for (GuiEventListener child : children) {
            // Visible widgets that end at or before panelX and start no more than 30 pixels left
            // of x count as already in the column; each one raises the stack by 24.
            if (child instanceof AbstractWidget button && button.f_93624_
                    && button.m_252754_() + button.m_5711_() <= panelX
                    && button.m_252754_() >= x - 30) {
                taken++;
            }
        }
        // Example: uiHeight 240 gives bottom row 212; one counted widget lowers bottom to 188, and
        // count 3 puts top at 188 - 48 = 140, giving slots at y 140, 164 and 188. A top above 40
        // means no room.
        int bottom = bottomRow(uiHeight) - taken * (H + 4);
        int top = bottom - (count - 1) * (H + 4);
        if (top < 40) {
            return null;
        }
        int[][] slots = new int[count][];
        for (int i = 0; i < count; i++) {
            slots[i] = new int[]{x, top + i * (H + 4)};
        }
        return slots;
    }

    /**
     * The next slot in a column right of the panel, below the widgets already there,
     * or {@code null} if the column would leave the screen.
     */
    public static int[] rightColumnSlot(List<? extends GuiEventListener> children, int panelX, int panelY, int panelW,
                                        int uiWidth, int width) {
        int x = panelX + panelW + 6;
        if (x + width > uiWidth - 2) {
            return null;
        }
        int taken = 0;
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget button && button.f_93624_
                    && button.m_252754_() >= x - 2) {
                taken++;
            }
        }
        // Every visible widget at or right of x - 2 counts, so the slot lies 8 pixels below panelY
        // plus 24 per such widget.
        return new int[]{x, panelY + 8 + taken * (H + 4)};
    }

    /**
     * A single slot: in the bottom row, otherwise left of the panel, otherwise the top-left corner.
     */
    public static int[] single(List<? extends GuiEventListener> children, int panelX, int panelW, int uiHeight,
            int width) {
        int[] row = bottomSlot(children, panelX, panelW, uiHeight, width);
        if (row != null) {
            return row;
        }
        int[][] column = leftColumn(children, panelX, uiHeight, width, 1);
        if (column != null) {
            return column[0];
        }
        return new int[]{2, 2};
    }
}
