/*
 * Draws one of six round menu emblems entirely from UltraUi vector primitives, with no texture.
 * draw is the only public entry: it drops tiny radii, works out a breathing pulse and a dim factor
 * from lit and time, paints the medallion and then hands off to one private figure routine chosen
 * by the mark id. Every figure gets the same centre, radius, dim and three base colours, and
 * places everything as fractions of r so it scales with the medallion. Colours pass through tone,
 * so an unlit mark loses alpha evenly, and all strokes of one call share a single UltraUi.batch.
 */
package com.cysator.client;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Procedural emblems for the arena menu, each a small vector picture set inside a medallion
 * ring. Everything here is drawn - there is no texture - so the marks scale with their radius
 * and dim when they are not the lit one.
 */
@OnlyIn(Dist.CLIENT)
public final class ArenaMarks {

    /**
     * Mark ids for draw. Any value other than DUEL to LIST, ARENA included, falls to the default
     * branch and draws the fists.
     */
    public static final int ARENA   = 0;
    public static final int DUEL    = 1;
    public static final int RELAY   = 2;
    public static final int BRACKET = 3;
    public static final int SEAT    = 4;
    public static final int LIST    = 5;

    private ArenaMarks() {}

    /** The rgb colour at the given alpha, scaled by the dim factor. */
    private static int tone(int alpha, int rgb, float dim) {
        // Only the alpha is scaled, then rounded: at the unlit dim of 0.82 an alpha of 255 becomes
        // 209 and 80 becomes 66, while rgb passes through unchanged.
        return UltraUi.argb(Math.round(alpha * dim), rgb);
    }

    /**
     * @param lit  the mark draws at full strength and breathes; unlit marks are faded back.
     * @param time phase of the breathing glow around a lit medallion.
     */
    public static void draw(GuiGraphics g, int mark, float cx, float cy, float r, boolean lit, float time) {
        // The check runs before the batch opens, so below radius 3 nothing is drawn at all, not
        // even the glow.
        if (r < 3f) return;   // too small to show any of the figure
        // 0-1 breath, only while lit
        float pulse = lit ? 0.5f + 0.5f * (float) Math.sin(time) : 0f;
        // pulse stays within 0 to 1, and time = 0 gives 0.5. A dim of 1 leaves every toned alpha
        // as written.
        float dim   = lit ? 1.0f : 0.82f;

        // accent, gold, and a paler gold mixed towards white
        final int EMB = 0xFF8A2A, GOLD = 0xFFD35A, LIGHT = UltraUi.mix(GOLD, 0xFFFFFF, 0.55f);

        // one batch for the medallion and every figure stroke
        UltraUi.batch(g, () -> {
            // The glow radius moves between 1.45r and 1.65r as pulse goes from 0 to 1. Unlit marks
            // keep 1.45r at alpha 48, and this colour bypasses tone.
            UltraUi.glow(g, cx, cy, r * (1.45f + 0.20f * pulse), UltraUi.argb(lit ? 88 : 48, EMB));

            // medallion: a dark disc, a bright rim, a faint inner ring and four short arcs
            // on the diagonals just outside the rim
            UltraUi.round(g, cx, cy, 0, r * 0.95f, 0xE0141B2A, 0xE006080E);
            UltraUi.round(g, cx, cy, r * 0.93f, r,    tone(255, LIGHT, dim), tone(255, EMB, dim));
            UltraUi.round(g, cx, cy, r * 0.80f, r * 0.82f, tone(80, GOLD, dim), tone(80, GOLD, dim));
            for (int i = 0; i < 4; i++) {
                // a is pi/4, 3pi/4, 5pi/4 and 7pi/4, the four diagonals. Each arc spans 0.30 rad
                // either side of it and fades from alpha 0xE0 to 0.
                double a = Math.PI / 4 + i * Math.PI / 2;
                UltraUi.arc(g, cx, cy, r * 1.08f, r * 1.08f, r * 1.18f, r * 1.18f,
                        a - 0.30, a + 0.30, tone(0xE0, EMB, dim), tone(0, EMB, dim));
            }

            // The figure is picked inside the batch after the medallion, so it always sits over
            // the disc and rim.
            switch (mark) {
                case DUEL    -> duel(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
                case RELAY   -> relay(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
                case BRACKET -> bracket(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
                case SEAT    -> seat(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
                case LIST    -> list(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
                default      -> fists(g, cx, cy, r, dim, EMB, GOLD, LIGHT);
            }
        });
    }

    /** Rounded shoulders + a round head - a fighter's silhouette as solids. */
    private static void bust(GuiGraphics g, float cx, float cy, float u, int top, int bottom) {
        // The half ring is centred 1.55u below cy and the head 0.35u above it. The head is drawn
        // second, so it covers where the two meet.
        UltraUi.arc(g, cx, cy + u * 1.55f, 0, 0, u * 1.25f, u * 1.35f, Math.PI, Math.PI * 2, bottom, top);
        UltraUi.round(g, cx, cy - u * 0.35f, 0, u * 0.72f, top, bottom);
    }

    /**
     * A four-point spark: a tall vertical diamond and a flatter horizontal one, the core
     * colour at the waist and the edge colour at the tips.
     */
    private static void spark(GuiGraphics g, float cx, float cy, float len, float reach, int warm, int edge) {
        // The vertical diamond has half-height len and half-width 0.20 len. The horizontal one has
        // half-width reach and half-height 0.24 reach.
        UltraUi.shape(g,
                cx, cy - len, edge,  cx + len * 0.20f, cy, warm,
                cx, cy + len, edge,  cx - len * 0.20f, cy, warm);
        UltraUi.shape(g,
                cx - reach, cy, edge, cx, cy - reach * 0.24f, warm,
                cx + reach, cy, edge, cx, cy + reach * 0.24f, warm);
    }

    private static void duel(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        // The left fighter takes accent tints and the right one gold tints. Both sit 0.44r from
        // centre at size 0.27r.
        int duelistA = tone(0xFF, UltraUi.mix(emb, 0xFFFFFF, 0.25f), dim);
        int duelistB = tone(0xFF, light, dim);
        bust(g, cx - r * 0.44f, cy - r * 0.02f, r * 0.27f, duelistA, tone(0xFF, UltraUi.mix(emb, 0x000000, 0.35f), dim));
        bust(g, cx + r * 0.44f, cy - r * 0.02f, r * 0.27f, duelistB, tone(0xFF, UltraUi.mix(gold, 0x000000, 0.30f), dim));
        // Drawn last so it overlaps both fighters. Its top reaches cy - 0.60r, and its white core
        // is not toned, so it stays opaque even when unlit.
        spark(g, cx, cy - r * 0.08f, r * 0.52f, r * 0.20f, 0xFFFFFFFF, tone(0xFF, gold, dim));
    }

    /**
     * The relay: three pairs of fighters facing each other, the outer ones smaller and
     * fainter, with two chevrons above pointing outward.
     */
    private static void relay(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        // The four arrays are read by the same index. For i = 0 the pair stands at cx ± 0.70r,
        // raised 0.20r, at size 0.13r and alpha 96.
        float[] ox = {0.70f, 0.50f, 0.27f};   // outer to inner
        float[] oy = {-0.20f, -0.12f, 0.0f};
        float[] u  = {0.13f, 0.17f, 0.23f};
        int[] alpha = {96, 168, 0xFF};

        for (int i = 0; i < 3; i++) {
            float bx = r * ox[i];
            float y = cy + r * oy[i];
            // The alpha is scaled by dim here directly because argb is called with mixed colours
            // rather than through tone. Outer pairs are drawn first, so the larger inner ones
            // cover them.
            int a = Math.round(alpha[i] * dim);
            int top = UltraUi.argb(a, UltraUi.mix(emb, 0xFFFFFF, 0.25f));
            int bot = UltraUi.argb(a, UltraUi.mix(emb, 0x000000, 0.35f));
            bust(g, cx - bx, y, r * u[i], top, bot);
            bust(g, cx + bx, y, r * u[i], UltraUi.argb(a, light), UltraUi.argb(a, UltraUi.mix(gold, 0x000000, 0.30f)));
        }

        // a chevron on each side of the centre, pointing away from it
        float sy = cy - r * 0.52f;
        // side takes only -1 and +1, which mirrors the chevron.
        for (int side = -1; side <= 1; side += 2) {
            float sx = cx + side * r * 0.10f;
            int tip = tone(0xFF, 0xFFFFFF, dim);
            int end = tone(0xFF, gold, dim);
            // The two strokes meet at sx + side × 0.12r on row sy, the point that carries the tip
            // colour. For side = +1 that is cx + 0.22r.
            UltraUi.line(g, sx, sy - r * 0.10f, sx + side * r * 0.12f, sy, r * 0.06f, end, tip);
            UltraUi.line(g, sx + side * r * 0.12f, sy, sx, sy + r * 0.10f, r * 0.06f, tip, end);
        }
    }

    /**
     * A tournament bracket: four entries, two semi-final slots and a crowned final slot.
     * Winning bars are bright, beaten ones faded.
     */
    private static void bracket(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        final float BAR = r * 0.12f;   // bar thickness
        final float TT = r * 0.07f;    // gap from a first-round bar to its elbow
        final float SIX = r * 0.30f;   // first-round bar width

        // lead colours every connector, hot the winning bars and near the beaten ones.
        int lead = tone(0xD0, UltraUi.mix(emb, 0xFFFFFF, 0.20f), dim);
        int near = tone(0x90, UltraUi.mix(emb, 0x10141E, 0.45f), dim);
        int hot  = tone(0xFF, UltraUi.mix(emb, 0xFFFFFF, 0.20f), dim);

        // The columns are: first-round bars from cx - 0.70r to cx - 0.40r, semi-final bars from cx
        // - 0.24r to cx + 0.08r, and the final from cx + 0.30r to cx + 0.70r.
        float bx0 = cx - r * 0.70f;
        float mbx0 = cx - r * 0.24f;
        float mbw = r * 0.32f;
        float ptx = cx + r * 0.30f;
        float ptw = r * 0.40f;

        // first round: the outer entries win, the inner ones are beaten
        float[] byFrac = {-0.47f, -0.20f, 0.20f, 0.47f};
        for (int i = 0; i < 4; i++) {
            float y = cy + r * byFrac[i];
            boolean keyRank = (i == 0 || i == 3);
            UltraUi.vertical(g, bx0, y - BAR / 2f, SIX, BAR,
                    keyRank ? hot : near,
                    keyRank ? tone(0xFF, emb, dim) : near);
            // connector: out of the bar, to the elbow, then to the semi-final row
            float horse = cy + r * (i < 2 ? -0.335f : 0.335f);
            float elbow = bx0 + SIX + TT;
            // The floor of 0.8 keeps connectors visible on small marks. At r = 20, 0.03r is 0.6,
            // which is raised to 0.8.
            float thick = Math.max(0.8f, r * 0.03f);
            // The extra thick/2 carries the run onto the vertical's centre line, so no gap shows
            // at the corner.
            UltraUi.horizontal(g, bx0 + SIX, y - thick / 2f, elbow - bx0 - SIX + thick / 2f, thick, lead, lead);
            // min and abs let the vertical run from the bar row to the semi-final row whichever of
            // the two is higher.
            UltraUi.vertical(g, elbow - thick / 2f, Math.min(y, horse), thick, Math.abs(horse - y), lead, lead);
            // The two entries of a pair share one elbow column, so only the even entry draws the
            // run into the semi-final bar.
            if (i % 2 == 0) {
                UltraUi.horizontal(g, elbow, horse - thick / 2f, mbx0 - elbow, thick, lead, lead);
            }
        }

        // semi-finals: the upper slot wins and connects on to the final
        float midy = cy;
        for (int i = 0; i < 2; i++) {
            float y = cy + r * (i == 0 ? -0.335f : 0.335f);
            UltraUi.vertical(g, mbx0, y - BAR / 2f, mbw, BAR,
                    i == 0 ? hot : near,
                    i == 0 ? tone(0xFF, emb, dim) : near);
            // The elbow sits 0.08r past the semi-final bar's end, at cx + 0.16r.
            float elbow = mbx0 + mbw + r * 0.08f;
            float thick = Math.max(0.8f, r * 0.03f);
            UltraUi.horizontal(g, mbx0 + mbw, y - thick / 2f,
                    elbow - mbx0 - mbw + thick / 2f, thick, lead, lead);
            UltraUi.vertical(g, elbow - thick / 2f, Math.min(y, midy), thick, Math.abs(midy - y), lead, lead);
            if (i == 0) {
                // Only the upper slot, the winner, draws the run at cy across to the final bar.
                UltraUi.horizontal(g, elbow, midy - thick / 2f, ptx - elbow, thick, lead, lead);
            }
        }

        // the final: a glowing gold bar with a three-point crown on top
        float pty = midy - BAR * 0.8f;
        UltraUi.glow(g, ptx + ptw / 2f, midy, r * 0.42f, tone(0x50, gold, dim));
        // The bar is 1.6 BAR tall and starts 0.8 BAR above midy, so it is centred on the row the
        // connector arrives at.
        UltraUi.vertical(g, ptx, pty, ptw, BAR * 1.6f, tone(0xFF, light, dim), tone(0xFF, gold, dim));
        float crownY = pty - r * 0.06f;
        float crownX = ptx + ptw / 2f;
        for (int i = -1; i <= 1; i++) {
            // The points sit at -0.30, 0 and +0.30 of the bar width. The middle one is taller,
            // 0.20r against 0.14r.
            float tx = crownX + i * ptw * 0.30f;
            float th = r * (i == 0 ? 0.20f : 0.14f);
            // Two corners share crownY, so each quad is a gold-based triangle with an untoned
            // white tip.
            UltraUi.shape(g, tx, crownY - th, 0xFFFFFFFF, tx + ptw * 0.15f, crownY, tone(0xFF, gold, dim),
                    tx, crownY, tone(0xFF, gold, dim), tx - ptw * 0.15f, crownY, tone(0xFF, gold, dim));
        }
    }

    /**
     * A free place: the dashed outline of a fighter, head and shoulders, with a plus
     * sign beside it.
     */
    private static void seat(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        // Gold mixed 40% toward a grey-blue, at alpha 0xC0 before dim. Head and shoulders share
        // this colour.
        int helm = tone(0xC0, UltraUi.mix(gold, 0x8FA0B8, 0.40f), dim);

        // dashed head: eight segments of a ring
        for (int i = 0; i < 8; i++) {
            // Each segment spans pi/4 - 0.24 rad after a 0.12 offset, which leaves a 0.24 rad gap
            // between neighbours. The first runs from 0.12 to about 0.665 rad.
            double t = i * Math.PI / 4 + 0.12;
            UltraUi.arc(g, cx, cy - r * 0.20f, r * 0.20f, r * 0.20f, r * 0.25f, r * 0.25f,
                    t, t + Math.PI / 4 - 0.24, helm, helm);
        }
        // dashed shoulders: six segments of the upper half ring
        for (int i = 0; i < 6; i++) {
            // Same scheme over half a turn: six spans of pi/6 - 0.14 rad, starting 0.07 rad into
            // each sixth.
            double t = Math.PI + i * Math.PI / 6 + 0.07;
            UltraUi.arc(g, cx, cy + r * 0.55f, r * 0.42f, r * 0.44f, r * 0.47f, r * 0.49f,
                    t, t + Math.PI / 6 - 0.14, helm, helm);
        }

        // the plus, up and to the right of the head
        float px = cx + r * 0.52f, py = cy - r * 0.42f;
        float pu = r * 0.13f;
        // The floor of 1 keeps the plus arms at least one unit thick. Each arm reaches pu = 0.13r
        // either way from the centre.
        float thick = Math.max(1f, r * 0.06f);
        int plus = tone(0xFF, UltraUi.mix(emb, 0xFFFFFF, 0.30f), dim);
        UltraUi.vertical(g, px - thick / 2f, py - pu, thick, pu * 2, plus, plus);
        UltraUi.vertical(g, px - pu, py - thick / 2f, pu * 2, thick, plus, plus);
    }

    /**
     * A list: three rows with a bullet each, the middle one picked out, and a pointer
     * beside it.
     */
    private static void list(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        float w = r * 1.0f, h = r * 0.17f;

        for (int i = -1; i <= 1; i++) {
            // Rows lie 0.32r apart. Each bar runs from cx - 0.42r to cx + 0.58r and is 0.17r tall.
            float ry = cy + i * r * 0.32f - h / 2f;
            boolean keyRank = (i == 0);
            // Unpicked rows fade from alpha 0xA0 on the left to 0x40 on the right. The picked row
            // runs from pale gold to accent at full alpha.
            int lf = keyRank ? tone(0xFF, light, dim) : tone(0xA0, UltraUi.mix(emb, 0x10141E, 0.40f), dim);
            int rt = keyRank ? tone(0xFF, emb, dim) : tone(0x40, UltraUi.mix(emb, 0x10141E, 0.40f), dim);
            UltraUi.horizontal(g, cx - w * 0.42f, ry, w, h, lf, rt);
            // The bullet is a filled disc at cx - 0.62r with radius h/2, 0.085r. Only the picked
            // row gets a white centre.
            UltraUi.round(g, cx - w * 0.62f, ry + h / 2, 0, h * 0.5f, keyRank ? 0xFFFFFFFF : lf, lf);
        }

        // the pointer at the picked row, tip towards the list
        float ax = cx + r * 0.72f;
        // Each quad repeats a vertex, so it draws a triangle. Together they form an arrowhead with
        // its white tip at (ax, cy) pointing left, notched at ax + 0.10r.
        UltraUi.shape(g, ax, cy,     0xFFFFFFFF, ax + r * 0.16f, cy - r * 0.12f, tone(0xFF, gold, dim),
                ax + r * 0.10f, cy, tone(0xFF, gold, dim), ax + r * 0.10f, cy, tone(0xFF, gold, dim));
        UltraUi.shape(g, ax, cy,     0xFFFFFFFF, ax + r * 0.10f, cy, tone(0xFF, gold, dim),
                ax + r * 0.16f, cy + r * 0.12f, tone(0xFF, gold, dim), ax + r * 0.16f, cy + r * 0.12f, tone(0xFF, gold, dim));
    }

    /** The arena's own mark: two crossed arms raised, a fist at the top of each. */
    private static void fists(GuiGraphics g, float cx, float cy, float r, float dim, int emb, int gold, int light) {
        int back  = tone(0xFF, UltraUi.mix(emb, 0xFFFFFF, 0.35f), dim);
        int front = tone(0xFF, gold, dim);
        for (int side = -1; side <= 1; side += 2) {
            // For side = -1 the arm runs from cx + 0.45r low down to cx - 0.26r up top, and side =
            // +1 mirrors it, so the arms cross.
            float bx =  cx - side * r * 0.45f, by = cy + r * 0.48f;
            float fx =  cx + side * r * 0.26f, fy = cy - r * 0.26f;
            UltraUi.line(g, bx, by, fx, fy, r * 0.26f, front, back);
            // the fist: light on top, gold below
            float h = r * 0.24f;
            // The fist is centred at cx ± 0.34r, cy - 0.36r, just beyond the arm's top end at
            // 0.26r, so it caps the arm. Its skewed corners tilt it.
            float x1 = cx + side * r * 0.34f, y1 = cy - r * 0.36f;
            UltraUi.shape(g,
                    x1 - h, y1 - h * 0.70f, back,
                    x1 + h * 0.70f, y1 - h, back,
                    x1 + h, y1 + h * 0.70f, front,
                    x1 - h * 0.70f, y1 + h, front);
        }
    }
}
