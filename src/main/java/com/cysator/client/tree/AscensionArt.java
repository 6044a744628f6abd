/*
 * Draws the tree widget's pictures from filled quads, rounds, rings, arcs and lines passed to
 * UltraUi, all coloured through argb so callers pass plain RRGGBB accents. Chapter colours come
 * from two clamped palettes. kind and state pick a glyph for each integer code, with a default
 * branch that catches every unlisted code. edge and dashed draw the connectors between points. The
 * class holds no state, so every method is a self-contained draw call on the given GuiGraphics.
 */
package com.cysator.client.tree;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The widget's art, drawn from vector primitives: per-class shape, per-state mark, and the links. */
@OnlyIn(Dist.CLIENT)
final class AscensionArt {

    /** The chapter accent colours, by chapter index. */
    private static final int[] CHAPTER = { 0xFFB03B, 0x35E0FF, 0x74F5A2, 0xC77DFF, 0x6FA8FF, 0xFF7A8C };
    /** The legend gold. */
    static final int LEGEND = 0xFFD35A;

    private AscensionArt() {
    }

    /** A chapter's rail colour, by chapter index; out-of-range chapters clamp to the ends. */
    private static final int[] RAIL = {
        0xFF7A8C, 0xFFB03B, 0x74F5A2, 0x35E0FF, 0x6FA8FF, 0xC77DFF, 0xFFD35A
    };

    /**
     * Clamps before indexing, so chapter -3 reads RAIL[0] and chapter 10 reads RAIL[6]. The order
     * differs from CHAPTER, so a chapter's rail colour and its accent need not match.
     */
    static int railAccent(int chapter) {
        return RAIL[Math.max(0, Math.min(RAIL.length - 1, chapter))];
    }

    /**
     * Uses the same clamping over the six-entry CHAPTER table: chapter 5 and anything above give
     * the last entry, and negatives give the first.
     */
    static int accent(final int chapter) {
        return CHAPTER[Math.max(0, Math.min(CHAPTER.length - 1, chapter))];
    }

    /** ARGB from an alpha and an RRGGBB colour. */
    static int argb(final int alpha, final int rgb) {
        // Masks off any top byte already in rgb, so argb(0xA0, 0xFF35E0FF) still yields alpha
        // 0xA0. Only the low eight bits of alpha survive the shift into the top byte.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** A diamond with the given horizontal and vertical half-extents. */
    private static void diamond(final GuiGraphics g, final float cx, final float cy, final float rx, final float ry, final int c) {
        // Passes the four corners in the order top, right, bottom, left, all in one colour. With
        // rx=5 and ry=10 around (0,0), the corners are (0,-10), (5,0), (0,10), (-5,0).
        UltraUi.shape(g, cx, cy - ry, c, cx + rx, cy, c, cx, cy + ry, c, cx - rx, cy, c);
    }

    private static void block(final GuiGraphics g, final float x, final float y, final float w, final float h, final int c) {
        // Draws an axis-aligned rectangle from its top-left corner, with corners in clockwise
        // screen order and one colour.
        UltraUi.shape(g, x, y, c, x + w, y, c, x + w, y + h, c, x, y + h, c);
    }

    /** A class's shape, drawn in the given accent. */
    static void kind(final GuiGraphics g, final int kind, final float cx, final float cy, final float r, final int rgb) {
        // Each glyph is sized with r as a half-extent, so it spans about 2r across. soft is the
        // same hue at alpha 0xA0, used for secondary parts.
        final int c = argb(0xFF, rgb);
        final int soft = argb(0xA0, rgb);
        switch (kind) {
            case 0 -> { // a tall diamond over a soft wide one
                diamond(g, cx, cy, r * 0.5f, r, c);
                diamond(g, cx, cy, r, r * 0.5f, soft);
            }
            case 1 -> { // three narrowing bars
                // The bars keep a fixed thickness of 1.6 while their widths shrink from 2r to 1.4r
                // to 0.8r. The middle bar starts 0.8 above cy to centre on it, and the bottom bar
                // starts 1.6 above cy + 0.8r so its lower edge lands there.
                block(g, cx - r, cy - r * 0.8f, r * 2f, 1.6f, c);
                block(g, cx - r * 0.7f, cy - 0.8f, r * 1.4f, 1.6f, c);
                block(g, cx - r * 0.4f, cy + r * 0.8f - 1.6f, r * 0.8f, 1.6f, c);
            }
            case 2 -> { // a round head over a widening body
                UltraUi.round(g, cx, cy - r * 0.45f, 0f, r * 0.42f, c, c);
                // The body is a trapezoid, 0.5r wide at cy and 1.7r wide at cy + 0.9r, with solid
                // top corners and soft bottom corners.
                UltraUi.shape(g, cx - r * 0.25f, cy, c, cx + r * 0.25f, cy, c, cx + r * 0.85f, cy + r * 0.9f, soft, cx - r * 0.85f, cy + r * 0.9f, soft);
            }
            case 3 -> { // a four-pointed star with a white core
                diamond(g, cx, cy, r * 0.28f, r, c);
                diamond(g, cx, cy, r, r * 0.28f, c);
                // Drawn after the two diamonds so the white core sits on top of them.
                UltraUi.round(g, cx, cy, 0f, r * 0.3f, 0xFFFFFFFF, 0xFFFFFFFF);
            }
            case 4 -> { // a page with dark lines
                block(g, cx - r * 0.7f, cy - r, r * 1.4f, r * 2f, soft);
                block(g, cx - r * 0.45f, cy - r * 0.55f, r * 0.9f, 1.3f, 0xFF0A0D14);
                block(g, cx - r * 0.45f, cy - 0.5f, r * 0.9f, 1.3f, 0xFF0A0D14);
                block(g, cx - r * 0.45f, cy + r * 0.5f, r * 0.6f, 1.3f, 0xFF0A0D14);
            }
            case 5 -> { // a ring around a bright core
                // The ring spans radius 0.62r to r. The core is a separate round of radius 0.32r
                // given white and the accent as its two colours.
                UltraUi.ring(g, cx, cy, r * 0.62f, r, c, c);
                UltraUi.round(g, cx, cy, 0f, r * 0.32f, 0xFFFFFFFF, c);
            }
            case 6 -> { // two mirrored wings meeting at the centre
                UltraUi.shape(g, cx - r * 0.1f, cy, c, cx - r, cy - r * 0.8f, soft, cx - r * 0.7f, cy + r * 0.1f, soft, cx - r * 0.1f, cy + r * 0.7f, c);
                UltraUi.shape(g, cx + r * 0.1f, cy, c, cx + r, cy - r * 0.8f, soft, cx + r * 0.7f, cy + r * 0.1f, soft, cx + r * 0.1f, cy + r * 0.7f, c);
            }
            case 7 -> { // a downward arrowhead
                // A quad whose tip at cy + r is solid, while the two upper wing tips and the notch
                // at cy - 0.2r are soft.
                UltraUi.shape(g, cx, cy + r, c, cx - r, cy - r * 0.8f, soft, cx, cy - r * 0.2f, soft, cx + r, cy - r * 0.8f, soft);
            }
            case 8 -> { // a ring crossed by a slanted line
                UltraUi.ring(g, cx, cy, r * 0.5f, r * 0.8f, c, c);
                UltraUi.line(g, cx - r, cy + r * 0.35f, cx + r, cy - r * 0.35f, 1.2f, soft, soft);
            }
            default -> { // two side-by-side blocks, one soft and one solid
                // Any kind code outside 0..8, negatives included, lands here. Each block is 0.92r
                // wide, leaving a 0.16r gap between cx - 0.08r and cx + 0.08r.
                block(g, cx - r, cy - r * 0.7f, r * 0.92f, r * 1.4f, soft);
                block(g, cx + r * 0.08f, cy - r * 0.7f, r * 0.92f, r * 1.4f, c);
            }
        }
    }

    /** A node's standing, drawn on the node. */
    static void state(final GuiGraphics g, final int state, final float cx, final float cy, final float r, final int rgb) {
        // c is used only by the outline state; the other marks use fixed colours whatever rgb is
        // passed.
        final int c = argb(0xFF, rgb);
        switch (state) {
            case 0 -> { // a closed padlock
                block(g, cx - r * 0.7f, cy - r * 0.1f, r * 1.4f, r * 0.95f, argb(0xC0, 0x95A1B8));
                UltraUi.arc(g, cx, cy - r * 0.1f, r * 0.35f, r * 0.45f, r * 0.55f, r * 0.65f, Math.PI, 2 * Math.PI, argb(0xC0, 0x95A1B8), argb(0xC0, 0x95A1B8));
            }
            case 1 -> { // a diamond outline in the accent
                // Four separate strokes trace the outline top, right, bottom, left, each running
                // from one corner to the next.
                UltraUi.line(g, cx, cy - r, cx + r, cy, 1.1f, c, c);
                UltraUi.line(g, cx + r, cy, cx, cy + r, 1.1f, c, c);
                UltraUi.line(g, cx, cy + r, cx - r, cy, 1.1f, c, c);
                UltraUi.line(g, cx - r, cy, cx, cy - r, 1.1f, c, c);
            }
            case 2 -> { // a green check
                UltraUi.line(g, cx - r * 0.8f, cy, cx - r * 0.2f, cy + r * 0.7f, 1.6f, 0xFF74F5A2, 0xFF74F5A2);
                UltraUi.line(g, cx - r * 0.2f, cy + r * 0.7f, cx + r * 0.9f, cy - r * 0.7f, 1.6f, 0xFF74F5A2, 0xFF74F5A2);
            }
            default -> { // a glowing gold star
                // Covers state 3 and every code outside 0..2. The glow is drawn first so the two
                // diamonds paint over it.
                UltraUi.glow(g, cx, cy, r * 1.6f, argb(0x70, LEGEND));
                diamond(g, cx, cy, r * 0.45f, r, 0xFFFFD35A);
                diamond(g, cx, cy, r, r * 0.45f, 0xFFFFE9A0);
            }
        }
    }

    /** A parent to child connector: down, along, down, with the colour shifting toward the child. */
    static void edge(final GuiGraphics g, final float x0, final float y0, final float x1, final float y1, final float width, final int from,
            final int to) {
        // Links spanning under 8 units vertically, including ones where y1 is above y0, get one
        // straight gradient line instead of the elbow.
        if (y1 - y0 < 8f) {
            UltraUi.line(g, x0, y0, x1, y1, width, from, to);
            return;
        }
        // The horizontal run sits 10 above the child, so the last drop is always 10 long. With
        // y0=0 and y1=40, the parent's drop is 30.
        final float mid = y1 - 10f;
        UltraUi.line(g, x0, y0, x0, mid, width, from, from);
        if (Math.abs(x1 - x0) > 0.5f) {
            // Skipped when the ends are within half a unit horizontally. On either side, the run
            // extends half a width past both ends so it overlaps the vertical strokes.
            final float ext = Math.signum(x1 - x0) * width * 0.5f;
            UltraUi.line(g, x0 - ext, mid, x1 + ext, mid, width, from, to);
        }
        UltraUi.line(g, x1, mid, x1, y1, width, to, to);
    }

    /** A dashed straight link, one dash per nine units of length. */
    static void dashed(final GuiGraphics g, final float x0, final float y0, final float x1, final float y1, final float width,
            final int colour) {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Draws at least one dash, even for a zero-length link. A 40-unit link gives 4 pieces,
        // each 10 long.
        final int pieces = Math.max(1, (int) (len / 9f));
        for (int i = 0; i < pieces; i++) {
            // Each dash covers 10% to 60% of its piece, leaving half of every piece empty. With 4
            // pieces, the first dash runs from 0.025 to 0.15 of the way along.
            final float a = (i + 0.1f) / pieces;
            final float b = (i + 0.6f) / pieces;
            UltraUi.line(g, x0 + dx * a, y0 + dy * a, x0 + dx * b, y0 + dy * b, width, colour, colour);
        }
    }
}
