/*
 * Draws the faculty chips, the faculty glyphs and a padlock entirely from UltraUi primitives, with
 * no textures. `draw` and `watermark` differ only in how they derive three inks (main, fine,
 * accent) from a faculty colour. Both then hand off to `strokes`, which picks the figure by id.
 * `arc` and `ellipse` break curves into quads and line segments, with more segments as the radius
 * grows. The class keeps no state, and each public drawing call wraps its strokes in a single
 * `UltraUi.batch` call.
 */
package com.cysator.client.staff;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The faculty glyphs and chips, drawn in code from the UltraUi primitives: quads, rounds, lines,
 * arcs and ellipses. Each glyph is struck in a main ink, a softer fine ink and an accent.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffGlyphs {

    private StaffGlyphs() {
    }

    /** A ring segment from angle {@code a0} to {@code a1}, shaded from the inner to the outer radius. */
    public static void arc(GuiGraphics g, float cx, float cy, float r0, float r1, double a0,
            double a1, int inner, int outer) {
        // Segment count grows with sweep angle times outer radius, with the radius floored at 4
        // and the count at 6: a full ring with r1 = 12 gives ceil(2π·12·0.9) = 68 quads, while a
        // tiny arc still gets 6.
        int n = Math.max(6, (int) Math.ceil(Math.abs(a1 - a0) * Math.max(r1, 4f) * 0.9));
        for (int i = 0; i < n; i++) {
            // Each quad spans an equal slice of the sweep, and neighbouring quads share their edge
            // angles, so no seams open between them. With a1 < a0 the slices simply run backwards.
            double ta0 = a0 + (a1 - a0) * i / n;
            double ta1 = a0 + (a1 - a0) * (i + 1) / n;
            float c0 = (float) Math.cos(ta0);
            float s0 = (float) Math.sin(ta0);
            float c1 = (float) Math.cos(ta1);
            float s1 = (float) Math.sin(ta1);
            // Corner order is inner-start, inner-end, outer-end, outer-start, so the inner pair
            // takes `inner` and the outer pair takes `outer`, giving the radial shading. An r0 of
            // 0 collapses the inner corners into a pie wedge.
            UltraUi.shape(g, cx + c0 * r0, cy + s0 * r0, inner, cx + c1 * r0, cy + s1 * r0, inner,
                    cx + c1 * r1, cy + s1 * r1, outer, cx + c0 * r1, cy + s0 * r1, outer);
        }
    }

    private static void ellipse(GuiGraphics g, float cx, float cy, float rx, float ry, float w,
            int colour) {
        // Five segments per unit of the larger radius, at least 10: rx = 4 gives 20 line segments.
        int n = Math.max(10, (int) Math.ceil(Math.max(rx, ry) * 5));
        float x0 = cx + rx;
        float y0 = cy;
        // The outline starts at angle 0, at (cx + rx, cy), and the last step at angle 2π lands
        // back on that point, so the outline closes without a separate closing line.
        for (int i = 1; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            float x1 = cx + (float) Math.cos(a) * rx;
            float y1 = cy + (float) Math.sin(a) * ry;
            UltraUi.line(g, x0, y0, x1, y1, w, colour, colour);
            x0 = x1;
            y0 = y1;
        }
    }

    private static void diamond(GuiGraphics g, float cx, float cy, float r, int top, int bottom) {
        // The top and right corners take `top` and the bottom and left corners take `bottom`, so
        // the fill shades from top to bottom.
        UltraUi.shape(g, cx, cy - r, top, cx + r, cy, top, cx, cy + r, bottom, cx - r, cy, bottom);
    }

    /**
     * The faculty chip: a glass disc in the faculty's colour, a glow when present or selected, a
     * rim, and the cooldown as a swept dark wedge with a hand at its leading edge.
     */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int colour, boolean present,
            boolean selected, boolean locked, float share) {
        // The alpha of `colour` is dropped here, and every ink below gets its own alpha.
        int rgb = colour & 0xFFFFFF;
        UltraUi.batch(g, () -> {
            if (present || selected) {
                // The glow reaches 1.9 radii and is stronger when selected (alpha 96) than when
                // merely present (64).
                UltraUi.glow(g, cx, cy, r * 1.9f, UltraUi.argb(selected ? 96 : 64, rgb));
            }
            // A dark disc offset 0.8 down and 0.6 wider sits behind the body as a drop shadow, so
            // it must be drawn first.
            UltraUi.round(g, cx, cy + 0.8f, 0f, r + 0.6f, 0x70000000, 0x70000000);
            // The body tints a fixed dark base toward the faculty colour by a weight that depends
            // on state: 0.04 when locked, 0.34 when present, 0.16 otherwise. The rim and rim foot
            // below use fixed greys when locked.
            int lit = UltraUi.mix(0x1A2234, rgb, locked ? 0.04f : (present ? 0.34f : 0.16f));
            int body = 0xF2000000 | lit;
            int rim = locked ? 0xFF3A4252 : 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, selected ? 0.75f : (present ? 0.5f : 0.15f));
            int rimFoot = locked ? 0xFF2A303C : 0xFF000000 | UltraUi.mix(rgb, 0x10141E, selected ? 0.1f : 0.45f);
            UltraUi.round(g, cx, cy, 0f, r, body, 0xF206080E);
            // a sheen across the upper part of the disc
            arc(g, cx, cy, r * 0.55f, r - 1f, 3.6128315516282616, 5.811946409141117, 0xFFFFFF,
                    UltraUi.argb(locked ? 16 : 48, 0xFFFFFF));
            // The rim ring is drawn after the sheen so that it covers the sheen's outer edge.
            UltraUi.round(g, cx, cy, r - 1f, r, rim, rimFoot);
            // Shares at or below 0.004 draw no wedge, which avoids a sliver when the cooldown is
            // nearly over.
            if (share > 0.004f) {
                // The wedge starts at `from` and always ends at 3π/2. With share 1, from = −π/2,
                // so it covers the full turn. With share 0.25, from = −π/2 + 1.5π = π, leaving a
                // quarter wedge from π to 3π/2. Share is clamped at 1 so the wedge never overlaps
                // itself.
                double from = -1.5707963267948966 + Math.PI * 2 * (1.0 - Math.min(1f, share));
                arc(g, cx, cy, 0, r - 1f, from, 3 * Math.PI / 2, 0xB004060C, 0xB004060C);
                // The hand runs from the centre out to the wedge's moving edge at `from`, faint at
                // the centre and bright at the rim.
                UltraUi.line(g, cx, cy, cx + (float) Math.cos(from) * (r - 1f),
                        cy + (float) Math.sin(from) * (r - 1f), 0.8f, UltraUi.argb(64, 0xFFFFFF),
                        UltraUi.argb(224, UltraUi.mix(rgb, 0xFFFFFF, 0.6f)));
            }
        });
    }

    /** Draws the glyph for a faculty id, greyed when locked. */
    public static void draw(GuiGraphics g, String id, float cx, float cy, float size, int rgb,
            boolean locked) {
        rgb &= 0xFFFFFF;
        // Unlocked inks are opaque tints of the faculty colour toward white: main by 0.72 and fine
        // by 0.20. When locked, all three inks become fixed greys.
        int main = locked ? 0xFF596275 : 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, 0.72f);
        int fine = locked ? 0xFF3C4454 : 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, 0.20f);
        int accent = locked ? 0xFF8A93A6 : 0xFFFFFFFF;
        strokes(g, id, cx, cy, size, main, fine, accent);
    }

    /** The glyph as a translucent watermark at the given alpha. */
    public static void watermark(GuiGraphics g, String id, float cx, float cy, float size, int rgb,
            int alpha) {
        rgb &= 0xFFFFFF;
        // The fine ink gets two thirds of the alpha by integer division, so alpha 90 gives 60,
        // while main and accent keep the full alpha.
        strokes(g, id, cx, cy, size, UltraUi.argb(alpha, UltraUi.mix(rgb, 0xFFFFFF, 0.5f)),
                UltraUi.argb(alpha * 2 / 3, rgb), UltraUi.argb(alpha, 0xFFFFFF));
    }

    /** Every glyph from three inks: the main stroke, the fine stroke, the accent. */
    private static void strokes(GuiGraphics g, String id, float cx, float cy, float size,
            int main, int fine, int accent) {
        float s = size;
        // Stroke width scales with size but never drops below 1 pixel: size 4.2 gives 0.672,
        // raised to 1, while size 10 gives 1.6.
        float w = Math.max(1f, s * 0.16f);
        UltraUi.batch(g, () -> {
            // Any id not listed falls through to the clock face. Because this is a switch on a
            // String, a null id throws a NullPointerException instead of reaching the default.
            switch (id) {
                case "insight" -> {
                    // a round lens: rim, pupil, catchlight
                    UltraUi.round(g, cx, cy, s * 0.82f, s * 0.82f + w, fine, fine);
                    UltraUi.round(g, cx, cy, 0f, s * 0.46f, main, fine);
                    UltraUi.round(g, cx - s * 0.14f, cy - s * 0.16f, 0f, s * 0.14f, accent, accent);
                }
                case "passage" -> {
                    // a shaft of light through two rings, with a chevron above
                    UltraUi.shape(g, cx - s * 0.2f, cy + s, main, cx + s * 0.2f, cy + s, main,
                            cx + s * 0.12f, cy - s * 0.55f, fine & 0xFFFFFF, cx - s * 0.12f,
                            cy - s * 0.55f, fine & 0xFFFFFF);
                    ellipse(g, cx, cy + s * 0.62f, s * 0.82f, s * 0.24f, w, main);
                    ellipse(g, cx, cy + s * 0.08f, s * 0.56f, s * 0.17f, w * 0.9f, fine);
                    // The two lines meet at (cx, cy − s), forming the chevron's point.
                    UltraUi.line(g, cx - s * 0.36f, cy - s * 0.5f, cx, cy - s, w, main, main);
                    UltraUi.line(g, cx + s * 0.36f, cy - s * 0.5f, cx, cy - s, w, main, main);
                }
                case "keeping" -> {
                    // an octagonal frame around a diamond
                    float r = s * 0.86f;
                    float b = s * 0.30f;
                    UltraUi.line(g, cx - r + b, cy - r, cx + r - b, cy - r, w, main, main);
                    UltraUi.line(g, cx + r - b, cy - r, cx + r, cy - r + b, w, main, main);
                    UltraUi.line(g, cx + r, cy - r + b, cx + r, cy + r - b, w, main, fine);
                    UltraUi.line(g, cx + r, cy + r - b, cx + r - b, cy + r, w, fine, fine);
                    UltraUi.line(g, cx + r - b, cy + r, cx - r + b, cy + r, w, fine, fine);
                    UltraUi.line(g, cx - r + b, cy + r, cx - r, cy + r - b, w, fine, fine);
                    UltraUi.line(g, cx - r, cy + r - b, cx - r, cy - r + b, w, fine, main);
                    UltraUi.line(g, cx - r, cy - r + b, cx - r + b, cy - r, w, main, main);
                    diamond(g, cx, cy, s * 0.42f, main, fine);
                }
                case "healing" -> {
                    // a cross with a round heart
                    float arm = s * 0.9f;
                    float half = s * 0.24f;
                    // Both bars shade from `main` at one end to `fine` at the other: the vertical
                    // bar from top to bottom, and the horizontal bar from left to right.
                    UltraUi.shape(g, cx - half, cy - arm, main, cx + half, cy - arm, main,
                            cx + half, cy + arm, fine, cx - half, cy + arm, fine);
                    UltraUi.shape(g, cx - arm, cy - half, main, cx + arm, cy - half, main,
                            cx + arm, cy + half, fine, cx - arm, cy + half, fine);
                    UltraUi.round(g, cx, cy, 0f, s * 0.20f, accent, main);
                }
                case "ward" -> {
                    // two arches over a ground line
                    arc(g, cx, cy + s * 0.55f, s * 0.92f, s * 0.92f + w, Math.PI, Math.PI * 2,
                            main, main);
                    arc(g, cx, cy + s * 0.55f, s * 0.56f, s * 0.56f + w * 0.8f, 3.518583772020569,
                            5.9061941887488105, fine, fine);
                    UltraUi.line(g, cx - s, cy + s * 0.55f + w * 0.5f, cx + s,
                            cy + s * 0.55f + w * 0.5f, w, fine, fine);
                    UltraUi.round(g, cx, cy + s * 0.22f, 0f, s * 0.15f, accent, main);
                }
                case "stillness" -> {
                    // a hanging arc with three rays below it
                    arc(g, cx, cy - s * 0.50f, s * 0.92f, s * 0.92f + w, 0.5654866776461628,
                            2.57610597594363, main, main);
                    // Three rays, at i = −1, 0 and 1, point outward from the arc's centre. The
                    // middle ray runs along angle π/2, and the others lie 0.42 rad to either side.
                    // Each starts just past the arc at radius 0.98·s and extends 0.36·s.
                    for (int i = -1; i <= 1; i++) {
                        double a = Math.PI / 2 - i * 0.42;
                        float x0 = cx + (float) Math.cos(a) * s * 0.98f;
                        float y0 = cy - s * 0.50f + (float) Math.sin(a) * s * 0.98f;
                        UltraUi.line(g, x0, y0, x0 + (float) Math.cos(a) * s * 0.36f,
                                y0 + (float) Math.sin(a) * s * 0.36f, w * 0.9f, fine, fine);
                    }
                }
                case "word" -> {
                    // a point with rings going out from it
                    UltraUi.round(g, cx - s * 0.62f, cy, 0f, s * 0.24f, accent, main);
                    arc(g, cx - s * 0.62f, cy, s * 0.62f, s * 0.62f + w, -0.9424777960769379,
                            0.9424777960769379, main, main);
                    arc(g, cx - s * 0.62f, cy, s * 1.12f, s * 1.12f + w, -0.8482300164692442,
                            0.8482300164692442, fine, fine);
                    arc(g, cx - s * 0.62f, cy, s * 1.60f, s * 1.60f + w * 0.9f, -0.6911503837897545,
                            0.6911503837897545, fine, fine);
                }
                case "universe" -> {
                    // twelve diamonds around a ring and its centre
                    for (int i = 0; i < 12; i++) {
                        double a = Math.PI * 2 * i / 12 - 1.5707963267948966;
                        diamond(g, cx + (float) Math.cos(a) * s * 0.88f, cy + (float) Math.sin(a) * s * 0.88f,
                                Math.max(0.9f, s * 0.14f), i % 2 == 0 ? main : fine,
                                i % 2 == 0 ? main : fine);
                    }
                    UltraUi.round(g, cx, cy, s * 0.30f, s * 0.30f + w, fine, main);
                    UltraUi.round(g, cx, cy, 0f, s * 0.14f, accent, main);
                }
                case "restoration" -> {
                    // a globe inside a returning arc with an arrowhead
                    UltraUi.round(g, cx, cy, s * 0.50f, s * 0.50f + w, main, main);
                    ellipse(g, cx, cy, s * 0.20f, s * 0.50f, w * 0.7f, fine);
                    arc(g, cx, cy, s * 0.90f, s * 0.90f + w, 2.356194490192345, 6.5973445725385655, fine,
                            fine);
                    // The arrowhead is anchored at the arc's starting angle, at the mid-thickness
                    // of the stroke (radius 0.9·s + w/2). Its fourth corner repeats the third, so
                    // the quad draws as a triangle.
                    float ax = cx + (float) Math.cos(2.356194490192345) * (s * 0.90f + w * 0.5f);
                    float ay = cy + (float) Math.sin(2.356194490192345) * (s * 0.90f + w * 0.5f);
                    UltraUi.shape(g, ax - s * 0.34f, ay - s * 0.04f, main, ax + s * 0.20f,
                            ay - s * 0.30f, main, ax + s * 0.12f, ay + s * 0.30f, main,
                            ax + s * 0.12f, ay + s * 0.30f, main);
                }
                default -> {
                    // a clock face with a sweeping arrow
                    UltraUi.round(g, cx, cy, s * 0.62f, s * 0.62f + w, main, main);
                    UltraUi.line(g, cx, cy, cx, cy - s * 0.44f, w, main, main);
                    UltraUi.line(g, cx, cy, cx - s * 0.28f, cy - s * 0.20f, w, main, fine);
                    arc(g, cx, cy, s * 0.98f, s * 0.98f + w * 0.9f, -2.9845130209103035,
                            -0.47123889803846897, fine, fine);
                    // As in restoration, the arrowhead sits at the start angle of the arc, at
                    // mid-stroke, and is drawn as a triangle by repeating the last corner.
                    float ax = cx + (float) Math.cos(-2.9845130209103035) * (s * 0.98f + w * 0.45f);
                    float ay = cy + (float) Math.sin(-2.9845130209103035) * (s * 0.98f + w * 0.45f);
                    UltraUi.shape(g, ax - s * 0.26f, ay - s * 0.10f, main, ax + s * 0.30f,
                            ay - s * 0.06f, main, ax + s * 0.04f, ay + s * 0.42f, main,
                            ax + s * 0.04f, ay + s * 0.42f, main);
                }
            }
        });
    }

    /** A padlock: shackle, body and keyhole. */
    public static void lock(GuiGraphics g, float cx, float cy, float s) {
        // The padlock uses fixed grey colours regardless of any faculty colour. The shackle is
        // drawn first so that the body covers its lower ends.
        UltraUi.batch(g, () -> {
            arc(g, cx, cy - s * 0.20f, s * 0.42f, s * 0.62f, Math.PI, Math.PI * 2, 0xFF8A93A6,
                    0xFF8A93A6);
            UltraUi.shape(g, cx - s * 0.70f, cy - s * 0.20f, 0xFFAEB6C6, cx + s * 0.70f,
                    cy - s * 0.20f, 0xFFAEB6C6, cx + s * 0.70f, cy + s * 0.80f, 0xFF6C7587,
                    cx - s * 0.70f, cy + s * 0.80f, 0xFF6C7587);
            UltraUi.round(g, cx, cy + s * 0.26f, 0f, s * 0.17f, 0xFF10141E, 0xFF10141E);
        });
    }
}
