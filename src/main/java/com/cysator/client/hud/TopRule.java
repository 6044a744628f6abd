/*
 * Computes where a top-of-screen widget may sit without overlapping three things: the bars on the
 * left, bounded by barsRight and barsBottom; a toast lane LANE_W wide at the right whose height
 * grows with the toast count; and a column starting at columnLeft. slot tries the requested row,
 * then the row below the bars, narrowing the widget down to a minimum width. band picks a y for a
 * centred strip. Both use lane for the lane height and COLUMN_GAP for spacing, and keep no state.
 */
package com.cysator.client.hud;

/**
 * Placement geometry for widgets at the top of the screen, keeping them clear
 * of the bars on the left, the toast lane on the right and an optional
 * right-hand column.
 */
public final class TopRule {

    /** Width reserved for the toast lane at the right edge. */
    public static final int LANE_W = 160;

    public static final int EDGE = 4;
    public static final int COLUMN_FLOOR = 36;
    public static final int COLUMN_GAP = 3;

    private TopRule() {}

    /** Height of the toast lane for the given number of toasts (at least one row). */
    public static int lane(int toasts) {
        // Each toast row is 32 pixels plus 2 overall, and zero toasts still reserve one row:
        // lane(0) = lane(1) = 34.
        return Math.max(1, toasts) * 32 + 2;
    }

    /**
     * A {@code w × h} slot at or below {@code top} that keeps clear of the bars
     * ending at {@code barsRight}, the toast lane and {@code columnLeft}.
     * Returns {@code {x, y, width}}.
     */
    public static int[] slot(int screenWidth, int w, int h, int top, int barsRight, int barsBottom, int toasts, int columnLeft) {
        return slot(screenWidth, w, w, h, top, barsRight, barsBottom, toasts, columnLeft);
    }

    /**
     * {@link #slot} for a widget that may shrink: tries at {@code w} and accepts
     * any width down to {@code least}. First tries {@code top}, then below the
     * bars; failing both, centres at full width below the bars and, if it would
     * reach into the toast lane, below the lane.
     */
    public static int[] slot(int screenWidth, int w, int least, int h, int top, int barsRight, int barsBottom, int toasts, int columnLeft) {
        // underBars is 0 when barsRight <= 0, so without bars both passes use top.
        int underBars = barsRight > 0 ? barsBottom + 2 : 0;
        for (int pass = 0; pass < 2; pass++) {
            int row = pass == 0 ? top : Math.max(top, underBars);
            // On a row above the bars' bottom the widget starts right of the bars; from underBars
            // down it may start at EDGE.
            int from = row < underBars ? barsRight + COLUMN_GAP : EDGE;
            int to = rightEnd(screenWidth, row, h, toasts, columnLeft);
            if (to - from < Math.min(least, w)) continue;
            int width = Math.min(w, to - from);
            // x prefers screen centre but is clamped to [from, to - width]: screen 400, from 100,
            // to 300, width 150 gives the centre, 125.
            return new int[] { Math.max(from, Math.min(to - width, (screenWidth - width) / 2)), row, width };
        }
        int centred = (screenWidth - w) / 2;
        int y = Math.max(top, underBars);
        if (toasts > 0 && centred + w > screenWidth - LANE_W - COLUMN_GAP) y = Math.max(y, lane(toasts));
        return new int[] { centred, y, w };
    }

    /** The rightmost x a widget on this row may reach. */
    private static int rightEnd(int screenWidth, int row, int h, int toasts, int columnLeft) {
        int fence = screenWidth - EDGE;
        if (row < lane(toasts)) fence = Math.min(fence, screenWidth - LANE_W - COLUMN_GAP);
        // One pixel beyond the gap keeps the slot off the column's edge.
        if (columnLeft < screenWidth && row + h > 33) fence = Math.min(fence, columnLeft - COLUMN_GAP - 1);
        return fence;
    }

    /**
     * The y of a centred {@code w}-wide strip: at least {@code wanted} and
     * {@code floor}, pushed below the bars or the toast lane when it would
     * overlap them.
     */
    public static int band(int screenWidth, int w, int wanted, int floor, int barsRight, int barsBottom, int toasts) {
        int y = Math.max(wanted, floor);
        int left = (screenWidth - w) / 2;
        if (barsRight > 0 && left < barsRight + COLUMN_GAP && y < barsBottom + 2) y = barsBottom + 2;
        if (toasts > 0 && left + w > screenWidth - LANE_W - COLUMN_GAP && y < lane(toasts))
            y = lane(toasts);
        return y;
    }

    /** Half-open intervals; the seam between two strips is not an overlap. */
    public static boolean overlap(int aLeft, int aTop, int aRight, int aBottom, int cLeft, int cTop, int cRight, int cBottom) {
        return aLeft < cRight && cLeft < aRight && aTop < cBottom && cTop < aBottom;
    }
}
