/*
 * Takes the screen size and the space already used, and builds two candidate windows for the
 * framed sight: one under the bars and one beside them. Each candidate size is half the tighter
 * free span, capped at the preferred share of screen height, and the beside window must win by
 * more than half a unit to be used. The size is then floored at LEAST in framed units and centred
 * as near the screen centre as the window allows. The result converts back from framed size to orb
 * size.
 */
package com.cysator.client.staff;

/**
 * Places the staff's sight: it goes either below the bars or beside them, whichever leaves it
 * larger, inside the given column and above the given line.
 */
public final class StaffSightFit {

    /** Orb size and its framed size; their ratio converts between the two. */
    public static final float ORB = 39f, FRAME = 46.4f;
    /** Smallest orb size allowed. */
    public static final float LEAST = 27f;
    /** Preferred fraction of screen height. */
    public static final float WANTED = 0.36f;

    private StaffSightFit() {}

    /**
     * Where the sight's centre sits, and how large the orb is.
     *
     * @return centre x, centre y and orb size
     */
    public static float[] fit(int width, int height, int barsRight, int barsBottom, int topReached, int columnLimit,
                              int lineTop, int foot) {
        float scaleSprite = FRAME / ORB;
        float hotbarRight = Math.min(columnLimit, width) - 3;
        // The bottom edge is the lower of lineTop − 5 and height − 46, raised further by foot.
        float viewTop = 4f, viewBottom = Math.min(lineTop - 5, height - 46f) - foot;
        float spanTop = Math.max(viewTop, topReached + 3);
        float preferred = height * WANTED;

        float topUnder = barsBottom > 0 ? Math.max(spanTop, barsBottom + 3) : spanTop;
        float bestUnder = Math.min(preferred, Math.min(
                (viewBottom - topUnder) / 2f, (hotbarRight - viewTop) / 2f));
        float besideLeft = barsBottom > 0 && spanTop < barsBottom + 3
                ? Math.max(viewTop, barsRight + 3) : viewTop;
        float bestLeft = Math.min(preferred, Math.min(
                (viewBottom - spanTop) / 2f, (hotbarRight - besideLeft) / 2f));

        boolean useLeft = bestLeft > bestUnder + 0.5f;
        float bestSprite = useLeft ? bestLeft : bestUnder;
        float box = Math.max(bestSprite, LEAST * scaleSprite);
        float windowLeft = useLeft ? besideLeft : viewTop,
                windowTop = useLeft ? spanTop : topUnder;

        // If the space is smaller than the sight, centre it in the space; otherwise keep it as
        // close to the screen centre as fits.
        float centreX = hotbarRight - windowLeft < 2 * box
                ? (windowLeft + hotbarRight) / 2f
                : Math.max(windowLeft + box, Math.min(hotbarRight - box, width / 2f));
        float centreY = viewBottom - windowTop < 2 * box
                ? (windowTop + viewBottom) / 2f
                : Math.max(windowTop + box, Math.min(viewBottom - box, height / 2f));
        // Example: box 55.68 divided by 46.4/39 ≈ 1.19 returns an orb size of 46.8; a box held at
        // the floor returns exactly LEAST.
        return new float[] {centreX, centreY, box / scaleSprite};
    }
}
