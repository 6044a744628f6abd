/*
 * Holds the pixel rules ActionBarChip uses to size and place the action bar pill against a
 * right-hand limit. Each method takes a screen width or a centre together with the limit, and
 * returns a yes/no, a width or a left x; none of them keeps state.
 */
package com.cysator.client.notify;

/**
 * The action bar pill's layout rules: where the centred line fits, and where the pill must move
 * instead. Pure arithmetic, no Minecraft classes.
 */
public final class ActionBarFit {

    /** The pill's left rail, in pixels. */
    public static final int LEFT = 4;

    /** Horizontal padding on each side of the text. */
    public static final int MARGIN = 6;

    /** Below this width a centred slip no longer counts as enough room. */
    public static final int SLIP_LEAST = 84;

    private ActionBarFit() {}

    /** Does the centred line fit left of the limit, with 3px to spare? */
    public static boolean centredFits(int screenWidth, int width, int railLimit) {
        // (width + 1) / 2 rounds the half-width up so odd widths are not undercounted: a width of
        // 101 takes 51px right of centre.
        return screenWidth / 2 + (width + 1) / 2 + 3 <= railLimit;
    }

    /** The centred pill's margin: the space left before the limit, clamped to 3..8px. */
    public static int centredMargin(int screenWidth, int width, int railLimit) {
        return Math.max(3, Math.min(8, railLimit - screenWidth / 2 - (width + 1) / 2));
    }

    /** The wrap width left of the limit, less the left rail and both margins; never below 40. */
    public static int room(int limit) {
        // Example: limit 100 gives 100 - 4 - 12 = 84; limit 50 would give 34, which is raised to
        // 40.
        return Math.max(40, limit - LEFT - 2 * MARGIN);
    }

    /**
     * Where a pill of {@code width} starts: centred where it fits, else pushed left of the limit,
     * but never left of the rail (or of 0 when even that does not fit).
     */
    public static int left(int screenWidth, int width, int railLimit) {
        int centred = screenWidth / 2 - width / 2;
        // Example: screen 400, width 150, limit 250: centred x 125 would overrun, so 250 - 150 =
        // 100 is used. With limit 100 the fit is -50, and the floor min(4, 0) = 0 wins.
        return Math.max(Math.min(centred, railLimit - width), Math.min(LEFT, Math.max(0, railLimit - width)));
    }

    /**
     * The text width for a pill centred on {@code centre}: the wanted width if it fits centred, the
     * centred room if that is at least {@link #SLIP_LEAST} (or the wanted width), else the room from
     * the left rail up to the limit, never below 40.
     */
    public static int slipRoom(int centre, int wanted, int margin, int limit) {
        // Twice the distance from centre to limit is the widest pill that stays centred, less both
        // margins; for example, centre 200, limit 260, margin 6 gives 108.
        int centred = 2 * (limit - centre) - 2 * margin;
        if (centred >= wanted) {
            return wanted;
        }
        if (centred >= Math.min(wanted, SLIP_LEAST)) {
            // For example, wanting 150 with 108 of centred room: 108 >= 84, so 108 is used.
            return centred;
        }
        // When the centred room is under the threshold, fall back to the full width from the left
        // rail, capped at the wanted width.
        return Math.max(40, Math.min(wanted, limit - LEFT - 2 * margin));
    }

    /** Where a pill centred on {@code centre} starts, clamped like {@link #left}. */
    public static int slipLeft(int centre, int plateWidth, int limit) {
        int x = centre - plateWidth / 2;
        return Math.max(Math.min(x, limit - plateWidth), Math.min(LEFT, Math.max(0, limit - plateWidth)));
    }
}
