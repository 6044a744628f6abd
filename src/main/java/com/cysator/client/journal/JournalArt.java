/*
 * Draws the journal's artwork onto a GuiGraphics using only UltraUi's arc, ring, line and glow
 * calls. Three primitives carry almost everything: spike (a wedge from a tip back toward a
 * centre), star (spikes repeated round a centre) and the diamond/dot/stroke helpers. The larger
 * figures are built from them: the universe wheel, rank crests, faction sigils and badges, seals,
 * relic marks, page and writ icons, and the emblem. node maps universes 1..12 onto clock positions
 * and is shared by the wheel, the hover test and the top-rank crest, so drawing and picking always
 * agree. Every method is static and stateless, and later calls paint over earlier ones, so the
 * order of calls inside each method decides what covers what.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Factions;
import com.cysator.journal.Renown;
import com.cysator.journal.Voyages;
import com.cysator.multiverse.Multiverse;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Journal artwork drawn with primitives only.
 *
 * <p>The compass, the page crests, the seals and the wheel are all built from
 * triangle fills (zero-radius arcs), rings and thick strokes.</p>
 *
 * <p>Each of the twelve universes owns a <em>sigil</em> so that a faction is
 * read at a glance even in monochrome.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class JournalArt {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private JournalArt() { }

    // Unlit ink.
    private static final int DARK   = 0x2A3142;
    /**
     * DIM and DARK are bare RGB values that every unlit mark falls back to, DIM usually as the
     * first ink and DARK as the second. They get their alpha only through tint.
     */
    private static final int DIM    = 0x4A5368;
    /**
     * Used by diamond to set the stroke width to half·√2 across a diagonal stroke that itself
     * spans half/√2.
     */
    private static final float ROOT2 = 1.4142135f;

    /**
     * Joins an alpha with a 24-bit RGB value through UltraUi.argb. Colour constants written
     * without alpha, such as DIM or a faction's rgbA, must pass through here before drawing.
     * Constants already written with alpha, such as 0xFFFFFFFF, are passed straight through.
     */
    private static int tint(int alpha, int rgb) { return UltraUi.argb(alpha, rgb); }

    /* ---------------------------------------------------------------------- */
    /*  primitives                                                            */
    /* ---------------------------------------------------------------------- */

    /** A single triangular spike pointing along {@code angle}, from {@code inner} out to {@code length}. */
    public static void spike(GuiGraphics g, float cx, float cy, double angle,
                             float inner, float length, float halfWidth, int rgbA, int rgbB) {
        // reach is the spike's base-to-tip length. The 0.5 floor means a spike whose inner radius
        // meets or passes its length still draws a sliver instead of a zero or negative radius.
        float reach = Math.max(0.5f, length - inner);
        // Half-angle of the base as seen from the tip. For example, halfWidth 2 and reach 8 give
        // atan2(2, 8) ≈ 0.245 rad, so the wedge opens about 0.49 rad in all.
        double half = Math.atan2(halfWidth, reach);
        // The tip sits at length from the centre along angle. The wedge is drawn centred on the
        // tip and opened back toward the centre (angle + π), so its base lands about inner from
        // the centre.
        float px = cx + (float) Math.cos(angle) * length;
        float py = cy + (float) Math.sin(angle) * length;
        // A zero-radius "annulus wedge" arc rendered radially draws a triangle.
        UltraUi.arc(g, px, py, 0f, 0f, reach, reach,
                angle + Math.PI - half, angle + Math.PI + half, rgbA, rgbB);
    }

    /** Evenly spaced spikes around a centre, rotated by {@code turn}. */
    public static void star(GuiGraphics g, float cx, float cy, int points, float inner, float outer,
                            float halfBase, double turn, int rgbA, int rgbB) {
        // Spike i points at turn + 2πi/points. For example, points 4 with turn 0 gives 0, π/2, π
        // and 3π/2. A points value of zero or less draws nothing.
        for (int i = 0; i < points; i++) {
            spike(g, cx, cy, turn + Math.PI * 2.0 * i / points, inner, outer, halfBase, rgbA, rgbB);
        }
    }

    /** A filled diamond; the workhorse of year grids and progress rows. */
    public static void diamond(GuiGraphics g, float cx, float cy, float half, int rgbA, int rgbB) {
        // A single diagonal stroke from (−half/2, −half/2) to (+half/2, +half/2) around the
        // centre, so one UltraUi.line call draws the whole shape. Both inks pass straight through
        // to it.
        UltraUi.line(g, cx - half * 0.5f, cy - half * 0.5f, cx + half * 0.5f, cy + half * 0.5f,
                half * ROOT2, rgbA, rgbB);
    }

    /** A solid dot. */
    public static void dot(GuiGraphics g, float cx, float cy, float radius, int rgb) {
        // An annulus with inner radius 0 and the same colour on both sides gives a flat filled
        // disc.
        UltraUi.ring(g, cx, cy, 0f, radius, rgb, rgb);
    }

    /**
     * A single-colour line. Every outline in the sigils and icons goes through here.
     */
    private static void stroke(GuiGraphics g, float ax, float ay, float bx, float by, float width, int rgb) {
        UltraUi.line(g, ax, ay, bx, by, width, rgb, rgb);
    }

    /* ---------------------------------------------------------------------- */
    /*  the compass and the wheel                                             */
    /* ---------------------------------------------------------------------- */

    /** Where universe {@code 1..12} sits on the wheel; universe 1 points up. */
    public static float[] node(float cx, float cy, float radius, int universe) {
        // Universe 1 starts at −π/2, which is straight up because screen y grows downward. Each
        // following universe turns 30° clockwise: universe 4 sits at angle 0 (right of centre) and
        // 7 straight below. Values outside 1..12 wrap round, so 13 lands on 1 and 0 lands on 12.
        double angle = -Math.PI / 2.0 + (universe - 1) * Math.PI * 2.0 / 12.0;
        return new float[] {
                cx + (float) Math.cos(angle) * radius,
                cy + (float) Math.sin(angle) * radius
        };
    }

    /** The universe whose node lies under {@code (mx,my)}, or 0. */
    public static int nodeAt(double mx, double my, float cx, float cy, float radius, float reach) {
        // Checks each node against a circle of radius reach, comparing squared distances so no
        // square root is needed. Nodes lie 2·radius·sin(15°) ≈ 0.52·radius apart. If reach exceeds
        // half that spacing the circles overlap, and the lower-numbered universe wins.
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            float[] p = node(cx, cy, radius, u);
            if ((mx - p[0]) * (mx - p[0]) + (my - p[1]) * (my - p[1]) <= reach * reach) return u;
        }
        return 0;
    }

    /**
     * Draw one universe as a five-point star: lit rays standing tall in the
     * faction's ink, unlit ones as stubs.
     *
     * @param ray  bit {@code i} lights ray {@code i}; all five lit marks the universe as charted
     */
    public static void universeStar(GuiGraphics g, float cx, float cy, float size, int universe,
                                    int ray, boolean selected, boolean hovered, float time) {
        // The faction supplies the rgbA/rgbB inks for the halo, the lit rays, the hub and the
        // focus rings.
        Factions.Faction f = Factions.of(universe);
        // Only the low five bits count; higher bits are ignored. For example, ray 0x3F still gives
        // full = true and lit = 5.
        boolean full = (ray & 0x1f) == 0x1f;
        int lit = Integer.bitCount(ray & 0x1f);

        // A quiet halo that grows with each lit ray and pulses once charted.
        if (lit > 0) {
            // A charted star swings between 0.5 and 1.0, phase-shifted by the universe number so
            // neighbouring stars do not pulse in step. A partly lit star holds steady at 0.55.
            // Alpha is pulse·(40 + 22·lit): one lit ray gives 0.55·62 ≈ 34, and five give 75..150.
            float pulse = full ? 0.75f + 0.25f * (float) Math.sin(time * 2.4f + universe) : 0.55f;
            // The halo radius grows 0.14·size per lit ray, from 1.74·size with one ray to 2.3·size
            // with all five.
            UltraUi.glow(g, cx, cy, size * (1.6f + lit * 0.14f),
                    tint((int) (pulse * (40 + lit * 22)), f.rgbA()));
        }

        // The rays are drawn before the hub. Their bases start at 0.22·size, inside the hub's
        // 0.30·size radius, so the hub covers the joins.
        for (int i = 0; i < 5; i++) {
            // The first ray points straight up; the rest follow clockwise.
            double angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / 5.0;
            // Bit i controls ray i, so bit 0 is the upward ray. The wheel tests that same bit when
            // it draws chords.
            boolean on = (ray & (1 << i)) != 0;
            if (on) {
                // A lit ray reaches the full size with base half-width 0.20·size. An unlit stub
                // stops at 0.82·size and is narrower (0.17), so the lit rays stand out even in
                // monochrome.
                spike(g, cx, cy, angle, size * 0.22f, size, size * 0.20f,
                        0xFFFFFFFF, tint(0xFF, f.rgbA()));
            } else {
                spike(g, cx, cy, angle, size * 0.22f, size * 0.82f, size * 0.17f,
                        tint(0xFF, DIM), tint(0xFF, DARK));
            }
        }
        // The hub: white when charted, tinted when partly lit, dark otherwise.
        UltraUi.ring(g, cx, cy, 0f, size * 0.30f,
                full ? 0xFFFFFFFF : tint(0xFF, lit > 0 ? UltraUi.mix(f.rgbA(), 0x101420, 0.35f) : 0x161B28),
                tint(0xFF, full ? f.rgbB()
                        : lit > 0 ? UltraUi.mix(f.rgbA(), 0x101420, 0.6f) : DARK));

        // Drawn last so the ring sits over the star. Selected takes precedence over hovered. Both
        // rings start at 1.12·size, just outside the lit ray tips at size.
        if (selected) {
            UltraUi.ring(g, cx, cy, size * 1.12f, size * 1.24f, tint(0xFF, 0xFFFFFF), tint(0xFF, f.rgbA()));
        } else if (hovered) {
            // The hover ring is thinner (up to 1.20) and translucent, so it cannot be mistaken for
            // the selection.
            UltraUi.ring(g, cx, cy, size * 1.12f, size * 1.20f, tint(0xC0, f.rgbA()), tint(0x60, f.rgbB()));
        }
    }

    /**
     * The compass wheel: a ring, the twelve universe stars, faint chords
     * to the hub, and two orbiting arcs around the current universe.
     *
     * @param rays   ray bits indexed by universe
     * @param here   universe to circle, 0 for none
     */
    public static void wheel(GuiGraphics g, float cx, float cy, float radius, float starSize,
                             int[] rays, int here, int selected, int hovered, float time) {
        // The layers run glow, bezel, inner ring, graduations, chords, then stars, so the stars
        // cover the outer ends of the chords.
        UltraUi.glow(g, cx, cy, radius * 1.25f, 0x20FFB03B);
        UltraUi.ring(g, cx, cy, radius - 0.5f, radius + 0.5f, 0x70FFB03B, 0x70FF4E5E); // bezel
        // A half-pixel inner ring at 0.62 of the radius, drawn in the same paired inks as the
        // bezel at lower alpha.
        UltraUi.ring(g, cx, cy, radius * 0.62f, radius * 0.62f + 0.5f, 0x30FFB03B, 0x30FF4E5E);
        // The graduations.
        for (int tick = 0; tick < 72; tick++) {
            // 72 ticks are 5° apart. Every sixth tick falls on a multiple of 30°, the same angles
            // node uses, so the long ticks line up with the twelve universes.
            double angle = Math.PI * 2.0 * tick / 72.0;
            // Long ticks start at radius − 3.5 and short ones at radius − 1.8. All end at radius −
            // 0.6, just inside the bezel.
            float inner = (tick % 6 == 0) ? radius - 3.5f : radius - 1.8f;
            stroke(g, cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                    cx + (float) Math.cos(angle) * (radius - 0.6f), cy + (float) Math.sin(angle) * (radius - 0.6f),
                    0.6f, 0x50FFD98A);
        }
        // Chords from the hub to each universe whose first ray is lit.
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            float[] a = node(cx, cy, radius, u);
            // rays is indexed by universe number, so rays[0] is never read. A shorter array treats
            // the missing universes as unlit instead of overflowing.
            int ray = u < rays.length ? rays[u] : 0;
            if ((ray & 1) == 0) continue;                     // first ray unlit, no chord
            Factions.Faction f = Factions.of(u);
            // node is called again at 0.30 of the radius on the same spoke, so each chord is a
            // radial segment. Its alpha rises from 0x10 at the inner end to 0xA0 at the star.
            float[] b = node(cx, cy, radius * 0.30f, u);      // chords run to the hub
            UltraUi.line(g, b[0], b[1], a[0], a[1], 0.8f, tint(0x10, f.rgbA()), tint(0xA0, f.rgbA()));
        }
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            float[] p = node(cx, cy, radius, u);
            universeStar(g, p[0], p[1], starSize, u, u < rays.length ? rays[u] : 0,
                    u == selected, u == hovered, time);
            // here values outside 1..12, such as 0, match no universe, so no orbit is drawn.
            if (u == here) {
                // Two arcs orbit the current universe.
                for (int k = 0; k < 2; k++) {
                    // The two arcs start π apart, turn at 1.6 rad per unit of time and each spans
                    // 1.2 rad. They run in a band from 1.34 to 1.5·starSize, outside both the
                    // hover and the selection rings.
                    double start = time * 1.6 + Math.PI * k;
                    UltraUi.arc(g, p[0], p[1], starSize * 1.34f, starSize * 1.34f,
                            starSize * 1.5f, starSize * 1.5f, start, start + 1.2, 0xFFFFFFFF, 0xFFFFD35A);
                }
            }
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  crests: titles, factions, seals, relics                               */
    /* ---------------------------------------------------------------------- */

    /** Spike counts per crest rank: higher ranks carry grander crowns. */
    private static final int[] CREST_POINTS = {4, 4, 5, 5, 6, 6, 8, 8, 10, 10, 12, 12};

    /**
     * A crest for a title in the renown ladder. The points, the trim and the
     * counter-star all change with rank, so the climb reads without text.
     * Drawn in the rank's own ink.
     */
    public static void crest(GuiGraphics g, int rank, float cx, float cy, float s, int alpha) {
        // The rank is clamped to 1..12, so 0 or a negative rank draws rank 1 and anything above 12
        // draws rank 12. idx − 1 then safely indexes CREST_POINTS.
        int idx = Math.max(1, Math.min(12, rank));
        int rgb = Renown.RANK_RGB[idx - 1];
        // For example, rank 9 gives 10 crown points. Crowns with 8 or more points use a narrower
        // base half-width (0.16·s instead of 0.22·s) so their spikes do not crowd.
        int pts = CREST_POINTS[idx - 1];

        // The glow uses a quarter of the requested alpha, so the whole crest fades together when
        // alpha is lowered.
        UltraUi.glow(g, cx, cy, s * 1.7f, tint(alpha / 4, rgb));
        // The shield.
        UltraUi.ring(g, cx, cy, s * 0.92f, s,
                tint(alpha, UltraUi.mix(rgb, 0xFFFFFF, 0.4f)),
                tint(alpha, UltraUi.mix(rgb, 0x101420, 0.3f)));
        // Outer trim from rank 7 up.
        if (idx >= 7) {
            // The trim ring sits at 1.10..1.16·s, outside the shield at s. Its second ink uses a
            // third of the alpha.
            UltraUi.ring(g, cx, cy, s * 1.10f, s * 1.16f, tint(alpha * 3 / 4, rgb), tint(alpha / 3, rgb));
        }
        // The crown.
        star(g, cx, cy, pts, s * 0.26f, s * 0.86f, s * (pts >= 8 ? 0.16f : 0.22f),
                -Math.PI / 2, tint(alpha, 0xFFFFFF), tint(alpha, rgb));
        // A counter-star on even ranks.
        if (idx % 2 == 0) {
            // The counter-star is turned by π/pts, half the crown's spacing, so its points fall
            // between the crown's. It is shorter (0.52·s) and drawn on top of the crown.
            star(g, cx, cy, pts, s * 0.20f, s * 0.52f, s * 0.14f,
                    -Math.PI / 2 + Math.PI / pts,
                    tint(alpha, UltraUi.mix(rgb, 0xFFFFFF, 0.5f)),
                    tint(alpha, UltraUi.mix(rgb, 0x101420, 0.45f)));
        }
        // The white centre dot is drawn after both stars so it covers their inner ends.
        dot(g, cx, cy, s * 0.20f, tint(alpha, 0xFFFFFF));
        // The twelve faction dots ring the highest rank only.
        if (idx >= 12) {
            // node is reused at 1.30·s so the twelve dots follow the wheel's layout, with universe
            // 1 at the top.
            for (int u = 1; u <= Multiverse.COUNT; u++) {
                float[] p = node(cx, cy, s * 1.30f, u);
                dot(g, p[0], p[1], s * 0.09f, tint(alpha, Factions.of(u).rgbA()));
            }
        }
    }

    /**
     * The faction sigil: one mark per universe.
     * Lit in the faction's inks, otherwise etched in the dark ink.
     */
    public static void sigil(GuiGraphics g, int universe, float cx, float cy, float s, int alpha, boolean lit) {
        Factions.Faction f = Factions.of(universe);
        // When lit, colA is the faction's rgbA blended with white. Unlit marks use DIM and DARK,
        // so each sigil keeps its shape in both states and only its ink changes.
        int colA = tint(alpha, lit ? UltraUi.mix(f.rgbA(), 0xFFFFFF, 0.2f) : DIM);
        int colB = tint(alpha, lit ? f.rgbB() : DARK);
        // The stroke width is 16% of s with a 0.9 floor. For example, s = 4 would give 0.64, so
        // 0.9 is used.
        float w = Math.max(0.9f, s * 0.16f);
        // The switch reads the faction's own universe(), not the argument. Any value that is not
        // 1..11 draws the default mark.
        switch (f.universe()) {
            case 1 -> { // a cross with two bowls on its arms
                stroke(g, cx, cy - s * 0.80f, cx, cy + s * 0.80f, w, colA);
                stroke(g, cx - s * 0.82f, cy - s * 0.48f, cx + s * 0.82f, cy - s * 0.48f, w, colA);
                // A half annulus from 0 to π lies below its centre in screen coordinates, so both
                // bowls hang from the arm like open cups.
                UltraUi.arc(g, cx - s * 0.62f, cy - s * 0.02f, s * 0.20f, s * 0.20f, s * 0.36f, s * 0.36f, 0, Math.PI, colB, colA);
                UltraUi.arc(g, cx + s * 0.62f, cy - s * 0.02f, s * 0.20f, s * 0.20f, s * 0.36f, s * 0.36f, 0, Math.PI, colB, colA);
                stroke(g, cx - s * 0.42f, cy + s * 0.84f, cx + s * 0.42f, cy + s * 0.84f, w, colB);
                dot(g, cx, cy - s * 0.84f, s * 0.14f, colB);
            }
            case 2 -> { // an open flower
                for (int i = 0; i < 5; i++) {
                    // Five petal discs are centred 0.52·s out, starting straight up. With radius
                    // 0.36·s they overlap their neighbours.
                    double a = -Math.PI / 2 + Math.PI * 2.0 * i / 5;
                    UltraUi.ring(g, cx + (float) Math.cos(a) * s * 0.52f, cy + (float) Math.sin(a) * s * 0.52f,
                            0f, s * 0.36f, colB, colA);
                }
                // The white heart is drawn last and covers where the petals meet.
                dot(g, cx, cy, s * 0.22f, tint(alpha, lit ? 0xFFFFFF : DIM));
            }
            case 3 -> { // a cog wheel
                UltraUi.ring(g, cx, cy, s * 0.36f, s * 0.66f, colB, colA);
                // Eight thick strokes from 0.60 to 0.96·s, 45° apart, overlap the ring's outer
                // edge to form the teeth.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * 2.0 * i / 8;
                    float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
                    stroke(g, cx + ux * s * 0.60f, cy + uy * s * 0.60f,
                            cx + ux * s * 0.96f, cy + uy * s * 0.96f, s * 0.26f, colA);
                }
                dot(g, cx, cy, s * 0.14f, colA);
            }
            case 4 -> { // two facing arcs crossed by a slash
                UltraUi.arc(g, cx, cy + s * 0.30f, s * 0.72f, s * 0.72f, s * 0.88f, s * 0.88f,
                        3.6128315516282616, 5.811946409141117, colA, colA);
                UltraUi.arc(g, cx, cy - s * 0.30f, s * 0.72f, s * 0.72f, s * 0.88f, s * 0.88f,
                        0.47123889803846897, 2.670353755551324, colA, colA);
                dot(g, cx, cy, s * 0.24f, colA);
                // The slash is drawn last, from lower left to upper right, across the arcs and the
                // dot.
                stroke(g, cx - s * 0.78f, cy + s * 0.78f, cx + s * 0.78f, cy - s * 0.78f, w, colB);
            }
            case 5 -> { // crossed four-point stars in a ring
                // The small star, turned π/4, is drawn first so the large upright star covers it.
                // The ring is added afterwards and crosses both.
                star(g, cx, cy, 4, s * 0.16f, s * 0.56f, s * 0.16f, Math.PI / 4, colB, colB);
                star(g, cx, cy, 4, s * 0.16f, s * 1.00f, s * 0.20f, 0, tint(alpha, lit ? 0xFFFFFF : DIM), colA);
                UltraUi.ring(g, cx, cy, s * 0.60f, s * 0.68f, colA, colB);
            }
            case 6 -> { // two four-point stars joined by a bar
                // The bar is drawn first so the two stars cover its ends. The right star swaps its
                // second ink to colB.
                stroke(g, cx - s * 0.40f, cy, cx + s * 0.40f, cy, w * 0.7f, colB);
                star(g, cx - s * 0.42f, cy, 4, s * 0.10f, s * 0.60f, s * 0.14f, -Math.PI / 2,
                        tint(alpha, lit ? 0xFFFFFF : DIM), colA);
                star(g, cx + s * 0.42f, cy, 4, s * 0.10f, s * 0.60f, s * 0.14f, -Math.PI / 2,
                        tint(alpha, lit ? 0xFFFFFF : DIM), colB);
            }
            case 7 -> { // a roof over a disc and a base line
                // The two roof strokes meet at an apex 0.82·s above the centre.
                stroke(g, cx - s * 0.88f, cy - s * 0.02f, cx, cy - s * 0.82f, w * 1.2f, colA);
                stroke(g, cx + s * 0.88f, cy - s * 0.02f, cx, cy - s * 0.82f, w * 1.2f, colA);
                UltraUi.ring(g, cx, cy + s * 0.30f, 0f, s * 0.36f,
                        tint(alpha, lit ? 0xFFFFFF : DIM), colB);
                stroke(g, cx - s * 0.70f, cy + s * 0.86f, cx + s * 0.70f, cy + s * 0.86f, w, colA);
            }
            case 8 -> { // a shield with two marks
                // Seven strokes outline the shield, symmetric about the vertical: a centre post,
                // two top slopes, two bottom slopes and two sides.
                stroke(g, cx, cy - s * 0.30f, cx, cy + s * 0.80f, w, colA);
                stroke(g, cx - s * 0.90f, cy - s * 0.60f, cx, cy - s * 0.30f, w, colA);
                stroke(g, cx + s * 0.90f, cy - s * 0.60f, cx, cy - s * 0.30f, w, colA);
                stroke(g, cx - s * 0.90f, cy + s * 0.50f, cx, cy + s * 0.80f, w, colA);
                stroke(g, cx + s * 0.90f, cy + s * 0.50f, cx, cy + s * 0.80f, w, colA);
                stroke(g, cx - s * 0.90f, cy - s * 0.60f, cx - s * 0.90f, cy + s * 0.50f, w, colA);
                stroke(g, cx + s * 0.90f, cy - s * 0.60f, cx + s * 0.90f, cy + s * 0.50f, w, colA);
                // The two short marks sit on the left half only.
                stroke(g, cx - s * 0.66f, cy - s * 0.16f, cx - s * 0.22f, cy - s * 0.02f, w * 0.6f, colB);
                stroke(g, cx - s * 0.66f, cy + s * 0.14f, cx - s * 0.22f, cy + s * 0.28f, w * 0.6f, colB);
            }
            case 9 -> { // an arch with three fangs
                // The arc from π to 2π is the upper half in screen coordinates. The fangs use
                // angle π/2, which points downward, and hang from 0.20·s above the centre.
                UltraUi.arc(g, cx, cy - s * 0.10f, s * 0.74f, s * 0.74f, s * 0.92f, s * 0.92f, Math.PI, Math.PI * 2.0, colA, colA);
                for (int i = -1; i <= 1; i++) {
                    // The centre fang is longer (1.12·s) than the side fangs (0.86·s).
                    spike(g, cx + i * s * 0.46f, cy - s * 0.20f, Math.PI / 2, 0f,
                            s * (i == 0 ? 1.12f : 0.86f), s * 0.20f, tint(alpha, lit ? 0xFFFFFF : DIM), colB);
                }
            }
            case 10 -> { // a fan of five spikes on a base
                for (int i = -2; i <= 2; i++) {
                    // Spikes are 0.52 rad apart around straight up, all based 0.62·s below the
                    // centre. Their length falls 0.22·s per step outward, from 1.5·s in the middle
                    // to 1.06·s at the edges. i % 2 is 0 for −2, 0 and 2, so those take colA.
                    double a = -Math.PI / 2 + i * 0.52;
                    spike(g, cx, cy + s * 0.62f, a, s * 0.10f, s * (1.5f - Math.abs(i) * 0.22f), s * 0.22f,
                            tint(alpha, lit ? 0xFFFFFF : DIM), (i % 2 == 0) ? colA : colB);
                }
                stroke(g, cx - s * 0.70f, cy + s * 0.78f, cx + s * 0.70f, cy + s * 0.78f, w, colB);
            }
            case 11 -> { // a rising half sun over a downward triangle
                // The half-disc from π to 2π lies above its centre, a sun on the horizon line
                // drawn at 0.22·s below the centre.
                UltraUi.arc(g, cx, cy + s * 0.12f, 0f, 0f, s * 0.44f, s * 0.44f, Math.PI, Math.PI * 2.0, tint(alpha, lit ? 0xFFFFFF : DIM), colA);
                for (int i = 0; i < 5; i++) {
                    // The rays sit at offsets (i + 0.5)·36° into the upper half, giving 18°, 54°,
                    // 90°, 126° and 162°, so none lies along the horizon.
                    double a = Math.PI + Math.PI * (i + 0.5) / 5;
                    stroke(g, cx + (float) Math.cos(a) * s * 0.58f, cy + s * 0.12f + (float) Math.sin(a) * s * 0.58f,
                            cx + (float) Math.cos(a) * s * 0.96f, cy + s * 0.12f + (float) Math.sin(a) * s * 0.96f, w * 0.8f, colA);
                }
                stroke(g, cx - s * 0.90f, cy + s * 0.22f, cx + s * 0.90f, cy + s * 0.22f, w, colB);
                stroke(g, cx - s * 0.90f, cy + s * 0.22f, cx, cy + s * 0.96f, w, colB);
                stroke(g, cx + s * 0.90f, cy + s * 0.22f, cx, cy + s * 0.96f, w, colB);
            }
            default -> { // a triangle around a ringed dot
                // The triangle's base is 0.70·s below the centre and its apex 0.92·s above. The
                // ringed dot sits 0.16·s below the centre.
                float left = cx - s * 0.94f, right = cx + s * 0.94f;
                float top = cy - s * 0.92f, bottom = cy + s * 0.70f;
                stroke(g, cx, top, left, bottom, w, colA);
                stroke(g, cx, top, right, bottom, w, colA);
                stroke(g, left, bottom, right, bottom, w, colA);
                UltraUi.ring(g, cx, cy + s * 0.16f, s * 0.24f, s * 0.38f, colB, colA);
                dot(g, cx, cy + s * 0.16f, s * 0.12f, tint(alpha, lit ? 0xFFFFFF : DIM));
            }
        }
    }

    /** A sigil on a filled disc rimmed in its faction's ink. */
    public static void badge(GuiGraphics g, int universe, float cx, float cy, float s, boolean lit) {
        // The badge is built in order: a filled disc, a one-unit rim from s − 1 to s, then the
        // sigil at 0.62·s with full alpha, so the sigil stays inside the rim.
        Factions.Faction f = Factions.of(universe);
        UltraUi.ring(g, cx, cy, 0f, s,
                tint(0xFF, lit ? UltraUi.mix(f.rgbA(), 0x0A0E18, 0.78f) : 0x10141E),
                tint(0xFF, 0x080A12));
        UltraUi.ring(g, cx, cy, s - 1f, s, tint(0xFF, lit ? f.rgbA() : DIM),
                tint(0xFF, lit ? f.rgbB() : DARK));
        sigil(g, universe, cx, cy, s * 0.62f, 0xFF, lit);
    }

    /* ---------------------------------------------------------------------- */
    /*  seals, marks, pips                                                    */
    /* ---------------------------------------------------------------------- */

    /** A ringed upward spike, blue when lit and grey otherwise. */
    public static void breath(GuiGraphics g, float cx, float cy, float s, boolean stamped) {
        // Lit and unlit states only swap inks; the geometry is identical.
        int rim = stamped ? 0xFF7FE0FF : tint(0xFF, DIM);
        UltraUi.ring(g, cx, cy, s * 0.82f, s, rim, stamped ? 0xFF35A8E0 : tint(0xFF, DARK));
        // The spike's base point is 0.50·s below the centre and it points upward with length
        // 1.10·s, so the tip ends 0.60·s above the centre, inside the ring.
        spike(g, cx, cy + s * 0.50f, -Math.PI / 2, 0f, s * 1.10f, s * 0.36f,
                stamped ? 0xFFFFFFFF : tint(0xFF, DIM),
                stamped ? 0xFF35E0FF : tint(0xFF, DARK));
    }

    /** A gold five-point star stamp. */
    public static void starmark(GuiGraphics g, float cx, float cy, float s) {
        // The centre dot (0.34·s) covers the spikes' inner ends at 0.30·s.
        star(g, cx, cy, 5, s * 0.30f, s, s * 0.30f, -Math.PI / 2, 0xFFFFFFFF, 0xFFFFD35A);
        dot(g, cx, cy, s * 0.34f, 0xFFFFE9A8);
    }

    /** A row of progress pips ({@code count} lit of {@code of}) in {@code rgb}. */
    public static void pips(GuiGraphics g, float x, float y, int count, int of, int rgb) {
        // Pips are spaced 6 units apart starting at x. A count of zero or less lights none, a
        // count of at least of lights all, and an of of zero or less draws nothing.
        for (int i = 0; i < of; i++) {
            int c = i < count ? tint(0xFF, rgb) : tint(0xFF, DARK);
            diamond(g, x + i * 6f, y, 2.4f, i < count ? 0xFFFFFFFF : c, c);
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  page-type icons                                                       */
    /* ---------------------------------------------------------------------- */

    /**
     * A book-page kind, drawn small and bright.
     * @param kind page kind {@code 1..6}; anything else draws the default burst
     */
    public static void pageIcon(GuiGraphics g, int kind, float cx, float cy, float s, int rgbA, int rgbB) {
        // The stroke width is 20% of s with a floor of 1.
        float w = Math.max(1f, s * 0.20f);
        // Kind 0, negative kinds and kinds above 6 all draw the twelve-point burst.
        switch (kind) {
            case 1 -> { // a bar and diamond over two legs
                stroke(g, cx - s, cy - s * 0.20f, cx + s, cy - s * 0.20f, w * 1.3f, rgbA);
                diamond(g, cx, cy - s * 0.20f, s * 0.42f, 0xFFFFFFFF, rgbB);
                stroke(g, cx - s * 0.10f, cy, cx - s * 0.55f, cy + s * 0.95f, w, rgbB);
                stroke(g, cx + s * 0.10f, cy, cx + s * 0.55f, cy + s * 0.95f, w, rgbB);
            }
            case 2 -> { // a framed page with lines
                stroke(g, cx - s * 0.70f, cy - s * 0.90f, cx + s * 0.70f, cy - s * 0.90f, w, rgbA);
                stroke(g, cx - s * 0.70f, cy + s * 0.90f, cx + s * 0.70f, cy + s * 0.90f, w, rgbA);
                stroke(g, cx - s * 0.70f, cy - s * 0.90f, cx - s * 0.70f, cy + s * 0.90f, w, rgbA);
                stroke(g, cx + s * 0.70f, cy - s * 0.90f, cx + s * 0.70f, cy + s * 0.90f, w, rgbA);
                stroke(g, cx - s * 0.40f, cy - s * 0.45f, cx + s * 0.40f, cy - s * 0.45f, w * 0.7f, rgbB);
                stroke(g, cx - s * 0.40f, cy - s * 0.05f, cx + s * 0.15f, cy - s * 0.05f, w * 0.7f, rgbB);
                dot(g, cx + s * 0.30f, cy + s * 0.45f, s * 0.26f, rgbB);
            }
            case 3 -> { // a cross with a central diamond
                stroke(g, cx - s * 0.85f, cy - s * 0.85f, cx + s * 0.85f, cy + s * 0.85f, w, rgbA);
                stroke(g, cx + s * 0.85f, cy - s * 0.85f, cx - s * 0.85f, cy + s * 0.85f, w, rgbB);
                diamond(g, cx, cy, s * 0.30f, 0xFFFFFFFF, rgbA);
            }
            case 4 -> { // a dotted, bowed route to a star
                // Five dots at t = 1/6..5/6 run from the lower-left start dot to the upper-right
                // star, bowed upward by sin(tπ)·0.5·s. At t = 0.5 a dot sits at (cx, cy − 0.5·s).
                // The ends are left to the start dot and the star.
                for (int i = 1; i < 6; i++) {
                    float t = i / 6f;
                    float x = cx - s * 0.80f + s * 1.60f * t;
                    float y = cy + s * 0.6f - s * 1.2f * t - (float) Math.sin(t * Math.PI) * s * 0.5f;
                    dot(g, x, y, s * 0.10f, rgbB);
                }
                dot(g, cx - s * 0.8f, cy + s * 0.6f, s * 0.22f, rgbA);
                star(g, cx + s * 0.75f, cy - s * 0.6f, 4, s * 0.06f, s * 0.42f, s * 0.10f, -Math.PI / 2,
                        0xFFFFFFFF, rgbA);
            }
            case 5 -> { // three upward spikes on a line
                stroke(g, cx - s * 0.85f, cy + s * 0.6f, cx + s * 0.85f, cy + s * 0.6f, w * 1.3f, rgbA);
                for (int i = -1; i <= 1; i++) {
                    // Each spike is based 0.5·s below the centre, just above the ground line at
                    // 0.6·s. The middle one is tallest.
                    spike(g, cx + i * s * 0.6f, cy + s * 0.5f, -Math.PI / 2, 0f,
                            s * (i == 0 ? 1.4f : 1.05f), s * 0.30f, 0xFFFFFFFF, rgbB);
                }
            }
            case 6 -> { // a pediment on three columns
                stroke(g, cx - s * 0.95f, cy - s * 0.35f, cx, cy - s * 0.95f, w, rgbA);
                stroke(g, cx + s * 0.95f, cy - s * 0.35f, cx, cy - s * 0.95f, w, rgbA);
                stroke(g, cx - s * 0.95f, cy - s * 0.35f, cx + s * 0.95f, cy - s * 0.35f, w, rgbA);
                for (int i = -1; i <= 1; i++) {
                    // The columns run from just under the pediment's base at −0.35·s down to
                    // 0.75·s, short of the floor line at 0.88·s.
                    stroke(g, cx + i * s * 0.6f, cy - s * 0.25f, cx + i * s * 0.6f, cy + s * 0.75f, w, rgbB);
                }
                stroke(g, cx - s * 0.95f, cy + s * 0.88f, cx + s * 0.95f, cy + s * 0.88f, w, rgbA);
            }
            default -> { // a twelve-point burst
                star(g, cx, cy, 12, s * 0.34f, s, s * 0.12f, -Math.PI / 2, 0xFFFFFFFF, rgbA);
                dot(g, cx, cy, s * 0.30f, rgbB);
            }
        }
    }

    /** The icon for a writ kind {@code 1..4}; anything else draws the default dial. */
    public static void writKind(GuiGraphics g, int kind, float cx, float cy, float s, int rgbA, int rgbB) {
        // The stroke width is 16% of s with a floor of 1. Kinds outside 1..4 draw the dial.
        float w = Math.max(1f, s * 0.16f);
        switch (kind) {
            case 1 -> { // a pennant on a mast
                stroke(g, cx - s * 0.55f, cy - s, cx - s * 0.55f, cy + s, w, rgbA);
                // A spike at angle 0 points right. Its base starts at the mast, so the pennant
                // flies rightward from it.
                spike(g, cx - s * 0.50f, cy - s * 0.42f, 0.0, 0f, s * 1.35f, s * 0.52f, 0xFFFFFFFF, rgbB);
                stroke(g, cx - s * 0.90f, cy + s, cx - s * 0.20f, cy + s, w, rgbA);
            }
            case 2 -> { // a shield bearing a cross
                // The thick stroke is the shield body, 1.36·s wide. The downward spike (π/2) below
                // it has base half-width 0.68·s, matching the body's half-width, so the point
                // continues the body's sides.
                stroke(g, cx, cy - s * 0.78f, cx, cy + s * 0.05f, s * 1.36f, rgbB); // body
                spike(g, cx, cy, Math.PI / 2, 0f, s, s * 0.68f, rgbA, rgbB); // point
                stroke(g, cx - s * 0.68f, cy - s * 0.80f, cx + s * 0.68f, cy - s * 0.80f, w, rgbA); // top edge
                stroke(g, cx, cy - s * 0.50f, cx, cy + s * 0.50f, w, 0xFFFFFFFF);
                stroke(g, cx - s * 0.36f, cy - s * 0.15f, cx + s * 0.36f, cy - s * 0.15f, w, 0xFFFFFFFF);
            }
            case 3 -> { // a crosshair ring
                UltraUi.ring(g, cx, cy, s * 0.62f, s * 0.78f, rgbA, rgbB);
                for (int i = 0; i < 4; i++) {
                    // Four spokes at 0, π/2, π and 3π/2 run from 0.4·s to s and cross the ring.
                    // The white dot is placed off-centre, up and to the right.
                    double a = Math.PI / 2 * i;
                    stroke(g, cx + (float) Math.cos(a) * s * 0.4f, cy + (float) Math.sin(a) * s * 0.4f,
                            cx + (float) Math.cos(a) * s, cy + (float) Math.sin(a) * s, w, rgbA);
                }
                dot(g, cx + s * 0.2f, cy - s * 0.18f, s * 0.16f, 0xFFFFFFFF);
            }
            case 4 -> { // two crossed blades under a small star
                // Each blade starts at a lower corner and reaches 2.1·s diagonally: 5π/4 points
                // up-left and −π/4 up-right, so the two blades cross above the centre.
                spike(g, cx + s * 0.75f, cy + s * 0.75f, Math.PI * 5 / 4, 0f, s * 2.1f, s * 0.20f, 0xFFFFFFFF, rgbA);
                spike(g, cx - s * 0.75f, cy + s * 0.75f, -Math.PI / 4, 0f, s * 2.1f, s * 0.20f, 0xFFFFFFFF, rgbB);
                star(g, cx, cy - s * 0.20f, 4, s * 0.08f, s * 0.40f, s * 0.10f, -Math.PI / 2, 0xFFFFFFFF, rgbA);
            }
            default -> { // a dial
                UltraUi.ring(g, cx, cy, s * 0.70f, s * 0.84f, rgbA, rgbB);
                UltraUi.ring(g, cx, cy, s * 0.30f, s * 0.42f, rgbB, rgbA);
                // tick marks at the four quarters
                stroke(g, cx - s, cy, cx - s * 0.50f, cy, w, rgbA);
                stroke(g, cx + s * 0.50f, cy, cx + s, cy, w, rgbA);
                stroke(g, cx, cy - s, cx, cy - s * 0.50f, w, rgbA);
                stroke(g, cx, cy + s * 0.50f, cx, cy + s, w, rgbA);
                dot(g, cx, cy, s * 0.12f, 0xFFFFFFFF);
            }
        }
    }

    /** A seal: its regimen's star, with {@code grade} notches. */
    public static void seal(GuiGraphics g, int regimen, int symbol, float cx, float cy, float s, int grade) {
        // A grade of zero or less draws an unstamped seal in DIM/DARK with no glow and no notches.
        boolean stamped = grade > 0;
        // symbol is treated as an RGB ink: lightened toward white for colA and blended toward a
        // dark value for colB.
        int colA = tint(0xFF, stamped ? UltraUi.mix(symbol, 0xFFFFFF, 0.25f) : DIM);
        int colB = tint(0xFF, stamped ? UltraUi.mix(symbol, 0x101420, 0.35f) : DARK);
        if (stamped) UltraUi.glow(g, cx, cy, s * 1.5f, tint(0x38, symbol));
        UltraUi.ring(g, cx, cy, s * 0.86f, s, colA, colB);
        UltraUi.ring(g, cx, cy, s * 0.68f, s * 0.74f, colB, colA);
        // Each regimen stamps its own point count (3 to 6) and turn.
        int points = 3 + regimen % 4;
        star(g, cx, cy, points, s * 0.14f, s * 0.60f, s * 0.20f, -Math.PI / 2 + regimen * 0.4,
                stamped ? 0xFFFFFFFF : colA, colB);
        // Odd regimens get a hollow centre ring; even ones get a solid dot.
        if (regimen % 2 == 1) {
            UltraUi.ring(g, cx, cy, s * 0.24f, s * 0.32f, colA, colB);
        } else {
            dot(g, cx, cy, s * 0.16f, colA);
        }
        for (int n = 0; n < grade; n++) {
            // The notches fan along the bottom of the rim. They are centred on π/2, which points
            // downward in screen coordinates, spaced 0.42 rad apart and offset by (grade − 1)/2 so
            // the row stays symmetric. Grade 3 gives π/2 − 0.42, π/2 and π/2 + 0.42 at radius
            // 0.92·s.
            double a = Math.PI / 2 + (n - (grade - 1) / 2.0) * 0.42;
            diamond(g, cx + (float) Math.cos(a) * s * 0.92f, cy + (float) Math.sin(a) * s * 0.92f,
                    s * 0.16f, 0xFFFFFFFF, tint(0xFF, symbol));
        }
    }

    /**
     * A relic as it shows in the holdings list. Relics below 12 wear their
     * universe's sigil inside a ring; the others wear marks drawn for them.
     * Lit in full ink when held, a dim etching otherwise.
     */
    public static void relic(GuiGraphics g, int relic, float cx, float cy, float s, boolean held) {
        // An index outside RELIC_RGB falls back to white instead of throwing.
        int rgb = (relic >= 0 && relic < Voyages.RELIC_RGB.length) ? Voyages.RELIC_RGB[relic] : 0xFFFFFF;
        int colA = tint(0xFF, held ? UltraUi.mix(rgb, 0xFFFFFF, 0.3f) : DIM);
        int colB = tint(0xFF, held ? UltraUi.mix(rgb, 0x101420, 0.4f) : DARK);
        // hot is the highlight ink: white when held, DIM otherwise.
        int hot  = held ? 0xFFFFFFFF : tint(0xFF, DIM);
        float w = Math.max(0.9f, s * 0.14f);
        if (held) UltraUi.glow(g, cx, cy, s * 1.5f, tint(0x30, rgb));

        // Relics 0..11 map to universes 1..12 and return early, so the switch below only sees 12
        // and above.
        if (relic < 12) {
            UltraUi.ring(g, cx, cy, s * 0.84f, s, colA, colB);
            sigil(g, relic + 1, cx, cy, s * 0.56f, 0xFF, held);
            return;
        }
        switch (relic) {
            case 12 -> { // a blade within a blade
                // Both spikes share a base 0.70·s below the centre. The shorter inner blade is
                // drawn second so it sits on top.
                spike(g, cx, cy + s * 0.70f, -Math.PI / 2, 0f, s * 1.6f, s * 0.50f, hot, colA);
                spike(g, cx, cy + s * 0.70f, -Math.PI / 2, 0f, s * 0.9f, s * 0.28f, hot, colB);
            }
            case 13 -> { // two linked rings
                UltraUi.ring(g, cx - s * 0.30f, cy, s * 0.50f, s * 0.62f, colA, colB);
                UltraUi.ring(g, cx + s * 0.30f, cy, s * 0.50f, s * 0.62f, colB, colA);
                dot(g, cx, cy, s * 0.14f, hot);
            }
            case 14 -> { // a dark orb under an arc
                dot(g, cx, cy, s * 0.70f, tint(0xFF, 0x080A12));
                UltraUi.ring(g, cx, cy, s * 0.70f, s * 0.84f, hot, colA);
                UltraUi.arc(g, cx, cy, s * 0.90f, s * 0.90f, s, s, 3.455751918948773, 5.340707511102648, colA, colB);
            }
            case 15 -> { // seven coloured layers under a cap
                // Seven RGB inks, one per layer from bottom to top. When the relic is not held,
                // every layer uses colB instead.
                int[] CROWN = {0x5FBF5A, 0xD0453A, 0x9BD8FF, 0xA48CFF, 0xFF7A2E, 0xE3C27A, 0xC3C8D0};
                for (int i = 0; i < 7; i++) {
                    // Layers step 0.22·s upward from 0.80·s below the centre, so the seventh sits
                    // at −0.52·s. The cap follows at −0.86·s.
                    float y = cy + s * 0.80f - i * s * 0.22f;
                    stroke(g, cx - s * 0.55f, y, cx + s * 0.55f, y, s * 0.20f,
                            held ? tint(0xFF, CROWN[i]) : colB);
                }
                stroke(g, cx - s * 0.36f, cy - s * 0.86f, cx + s * 0.36f, cy - s * 0.86f, w, colA); // the cap
            }
            case 16 -> { // a four-pointed shard
                // The two long spikes use hot/colA and the two short ones colA/colB. All start at
                // 0.10·s, and the centre dot covers their bases.
                spike(g, cx, cy, 3.6128315516282616, s * 0.10f, s * 1.05f, s * 0.30f, hot, colA);
                spike(g, cx, cy, -0.47123889803846897, s * 0.10f, s * 1.05f, s * 0.30f, hot, colA);
                spike(g, cx, cy, 2.57610597594363, s * 0.10f, s * 0.70f, s * 0.22f, colA, colB);
                spike(g, cx, cy, 0.5654866776461628, s * 0.10f, s * 0.70f, s * 0.22f, colA, colB);
                dot(g, cx, cy, s * 0.18f, hot);
            }
            case 17 -> { // a dome over a bar and an orb
                UltraUi.arc(g, cx, cy + s * 0.10f, 0f, 0f, s * 0.70f, s * 0.90f, Math.PI, Math.PI * 2.0, hot, colA);
                // The bar sits just below the dome's base line at 0.10·s, and the orb hangs below
                // it.
                stroke(g, cx - s * 0.85f, cy + s * 0.14f, cx + s * 0.85f, cy + s * 0.14f, w, colA);
                dot(g, cx, cy + s * 0.50f, s * 0.16f, colB);
            }
            case 18 -> { // a ring with a cross inside
                UltraUi.ring(g, cx, cy, s * 0.50f, s * 0.82f, colA, colB);
                // The cross arms end at 0.36·s, inside the ring's inner radius of 0.50·s, so the
                // cross floats inside the ring.
                stroke(g, cx - s * 0.36f, cy, cx + s * 0.36f, cy, w, hot);
                stroke(g, cx, cy - s * 0.36f, cx, cy + s * 0.36f, w, hot);
            }
            case 19 -> { // a twelve-point burst
                // The centre dot (0.26·s) covers the spike bases at 0.30·s.
                star(g, cx, cy, 12, s * 0.30f, s, s * 0.12f, -Math.PI / 2, hot, colA);
                dot(g, cx, cy, s * 0.26f, colB);
            }
            default -> { // a forked splinter
                spike(g, cx - s * 0.10f, cy + s * 0.2f, -1.319468914507713, 0f, s * 1.2f, s * 0.30f, hot, colA);
                spike(g, cx + s * 0.05f, cy - s * 0.1f, 1.7278759594743864, 0f, s * 0.95f, s * 0.26f, colA, colB);
                // A thin hot stroke drawn last runs across the two spikes from lower left to upper
                // right.
                stroke(g, cx - s * 0.30f, cy + s * 0.30f, cx + s * 0.20f, cy - s * 0.20f, w * 0.6f, hot);
            }
        }
    }

    /**
     * The journal's emblem: a twelve-point sun over two chevrons,
     * drawn from primitives.
     */
    public static void emblem(GuiGraphics g, float cx, float cy, float s, int alpha) {
        // Only these two inks and the sun's pair are used. All of them take the caller's alpha, so
        // the emblem fades as a whole.
        int gold = tint(alpha, 0xFFD98A);
        int embr = tint(alpha, 0xFF4E5E);
        // The sun above, then a gold and an ember chevron below it.
        star(g, cx, cy - s * 0.30f, 12, s * 0.20f, s * 0.62f, s * 0.08f, -Math.PI / 2,
                tint(alpha, 0xFFFFFF), tint(alpha, 0xFFB03B));
        stroke(g, cx - s, cy + s * 0.34f, cx, cy + s * 0.62f, 1.2f, gold);
        stroke(g, cx + s, cy + s * 0.34f, cx, cy + s * 0.62f, 1.2f, gold);
        stroke(g, cx - s, cy + s * 0.62f, cx, cy + s * 0.90f, 1.2f, embr);
        stroke(g, cx + s, cy + s * 0.62f, cx, cy + s * 0.90f, 1.2f, embr);
    }
}
