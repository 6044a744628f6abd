/*
 * Computes where chips sit on a notice card as plain integers and draws nothing. wraps and
 * textRoom decide whether a chip's text must wrap within the room, height turns a line count into
 * pixels, and place flows chips into rows. Callers measure their text, pass widths and line
 * counts, then draw at the returned offsets.
 */
package com.cysator.client.notify;

/**
 * Chip placement for the notice card, as pure data. Heights are in lines:
 * a wrapped chip grows its box by one line height per extra line.
 */
public final class ChipFlow {
    public static final int PAD = 4;
    public static final int ROW = 10;
    public static final int LINE = 8;
    public static final int GAP_X = 3;
    public static final int GAP_Y = 2;

    private ChipFlow() {}

    public static boolean wraps(int textWidth, int room) {
        return textWidth + PAD * 2 > room;
    }

    public static int textRoom(int room) {
        return Math.max(1, room - PAD * 2);
    }

    public static int height(int lines) {
        // One line is ROW high and each extra line adds LINE, e.g. 3 lines give 10 + 2 * 8 = 26;
        // zero or negative counts still give ROW.
        return ROW + Math.max(0, lines - 1) * LINE;
    }

    /**
     * Places chips left to right, wrapping to a new row when one no longer fits.
     *
     * @param sizes {textWidth, lines} per chip
     * @return {x, y, w, h} per chip, then {0, 0, 0, totalHeight}
     */
    public static int[][] place(int[][] sizes, int room) {
        int[][] out = new int[sizes.length + 1][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < sizes.length; i++) {
            // Width adds PAD on both sides but is capped at room, so text 50 wide gives 58, and an
            // over-wide chip fills a whole row.
            int w = Math.min(room, sizes[i][0] + PAD * 2);
            int h = height(sizes[i][1]);
            // A chip at x 0 never wraps, so an oversized chip starts on the current row instead of
            // leaving an empty one above it.
            if (x > 0 && x + w > room) {
                x = 0;
                y += rowH + GAP_Y;
                rowH = 0;
            }
            out[i] = new int[] {x, y, w, h};
            x += w + GAP_X;
            rowH = Math.max(rowH, h);
        }
        // Empty input gives height 0; otherwise the total is the last row's top plus its tallest
        // chip.
        out[sizes.length] = new int[] {0, 0, 0, sizes.length == 0 ? 0 : y + rowH};
        return out;
    }
}
