/*
 * Draws small icon marks into a cell. draw finds the cell's centre and a half-size s from the
 * smaller side, then opens one UltraUi.batch. Inside it, a switch on the Mark queues quads through
 * bar or UltraUi.shape, stroked lines through UltraUi.line, or a disc through UltraUi.round. Most
 * sizes are fractions of s, so marks keep their proportions in non-square cells; LEFT and RIGHT
 * instead scale with w and h separately. No state is kept between calls.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small vector marks drawn through {@link UltraUi#shape}, {@link UltraUi#line}
 * and {@link UltraUi#round}. Each mark is scaled to fit a {@code w × h} cell and
 * queued inside a single {@link UltraUi#batch} call.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzGlyphs {

    public enum Mark {
        /** {@code +} */ PLUS,
        /** {@code -} */ MINUS,
        /** {@code x} */ CROSS,
        /** {@code =} */ EQUALS,
        /** {@code i} */ INFO,
        /** Draws nothing. */ BOX,
        /** {@code ◁} — a left-pointing quad. */ LEFT,
        /** {@code ▷} — a right-pointing quad. */ RIGHT,
        /** Load-in: an arrow pointing up above a base line. */ LOAD_IN,
        /** Load-out: an arrow pointing down above a base line. */ LOAD_OUT,
        /** Three stacked feather strokes. */ WING,
        /** {@code ☄} — a comet. */ COMET,
        /** A flame. */ FLAME,
        /** {@code ✦} — an eight-pointed nova. */ BURST
    }

    private DmzGlyphs() {
    }

    /** One axis-aligned stroke of a mark, queued into the open batch. */
    private static void bar(GuiGraphics g, float x, float y, float w, float h, int colour) {
        // Corners go top-left, top-right, bottom-right, bottom-left, all in one colour, giving a
        // flat rectangle.
        UltraUi.shape(g, x, y, colour, x + w, y, colour, x + w, y + h, colour, x, y + h, colour);
    }

    /**
     * Rasterise {@code mark} centred in {@code (x, y, w, h)}.
     *
     * @param ink primary colour — the mark's body
     * @param deep deeper tone for the mark's shadowed edge (ARGB)
     */
    public static void draw(GuiGraphics g, Mark mark, float x, float y, float w, float h, int ink, int deep) {
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        // For example, a 20×12 cell gives s = 6, centred at (x+10, y+6), and the extra horizontal
        // room is left empty.
        float s = Math.min(w, h) / 2f;
        UltraUi.batch(g, () -> {
            switch (mark) {
                case PLUS -> {
                    // Stroke thickness never drops below one unit, so tiny cells still show a
                    // mark: s = 6 gives t = 1.8, while s = 2 would give 0.6 and is raised to 1.
                    float t = Math.max(1f, s * 0.30f);
                    bar(g, cx - s * 0.56f, cy - t / 2, s * 1.12f, t, ink);
                    // The vertical bar is the horizontal one transposed, and the two overlap in a
                    // t×t square at the centre.
                    bar(g, cx - t / 2, cy - s * 0.56f, t, s * 1.12f, ink);
                }
                case MINUS -> {
                    float t = Math.max(1f, s * 0.30f);
                    bar(g, cx - s * 0.56f, cy - t / 2, s * 1.12f, t, ink);
                }
                case CROSS -> {
                    float t = Math.max(1f, s * 0.30f);
                    // Each diagonal runs corner to corner of a square of side s, with the same
                    // colour at both ends.
                    UltraUi.line(g, cx - s * 0.5f, cy - s * 0.5f, cx + s * 0.5f, cy + s * 0.5f, t, ink, ink);
                    UltraUi.line(g, cx + s * 0.5f, cy - s * 0.5f, cx - s * 0.5f, cy + s * 0.5f, t, ink, ink);
                }
                case EQUALS -> {
                    float t = Math.max(1f, s * 0.26f);
                    bar(g, cx - s * 0.52f, cy - s * 0.36f, s * 1.04f, t, ink);
                    // Subtracting t puts this bar's bottom edge at cy + 0.36s, mirroring the first
                    // bar's top edge at cy − 0.36s.
                    bar(g, cx - s * 0.52f, cy + s * 0.36f - t, s * 1.04f, t, ink);
                }
                case INFO -> {
                    float t = Math.max(1f, s * 0.30f);
                    // With s = 10 and t = 3, the dot spans cy−6.2 to cy−3.2 and the stem spans
                    // cy−1.8 to cy+6.2, leaving a gap of 1.4.
                    bar(g, cx - t / 2, cy - s * 0.62f, t, t, ink);
                    bar(g, cx - t / 2, cy - s * 0.18f, t, s * 0.80f, ink);
                }
                case LEFT, RIGHT -> {
                    // dir flips every x offset, so one path draws both directions.
                    float dir = mark == Mark.LEFT ? -1f : 1f;
                    float half = h * 0.42f;
                    float depth = w * 0.42f;
                    float back = cx - dir * depth;
                    float tip = cx + dir * depth;
                    // A translucent black shadow sits one unit taller at top and bottom and one
                    // unit past the tip; its repeated tip vertex makes the quad a triangle.
                    UltraUi.shape(g, back, cy - half - 1, 0xC0000000, tip + dir, cy, 0xC0000000,
                            tip + dir, cy, 0xC0000000, back, cy + half + 1, 0xC0000000);
                    // The fill shades from deep at the back edge to ink at the tip.
                    UltraUi.shape(g, back, cy - half, deep, tip, cy, ink, tip, cy, ink, back, cy + half, deep);
                }
                case LOAD_IN, LOAD_OUT -> {
                    boolean up = mark == Mark.LOAD_IN;
                    float t = Math.max(1f, s * 0.20f);
                    float top = cy - s * 0.60f;
                    float foot = cy + s * 0.22f;
                    // With s = 10, the LOAD_IN shaft runs from cy−3 to cy+2.2 under its head. The
                    // LOAD_OUT shaft runs from cy−6 to cy−0.8, overlapping a head that spans cy−2
                    // to cy+2.2.
                    bar(g, cx - t / 2, top + (up ? s * 0.30f : 0), t, foot - top - s * 0.30f, ink);
                    if (up) {
                        // The third vertex lies on the line between the two base corners, so the
                        // quad renders as a triangular arrowhead.
                        UltraUi.shape(g, cx, top, ink, cx + s * 0.40f, top + s * 0.42f, ink,
                                cx, top + s * 0.42f, ink, cx - s * 0.40f, top + s * 0.42f, ink);
                    } else {
                        UltraUi.shape(g, cx, foot, ink, cx - s * 0.40f, foot - s * 0.42f, ink,
                                cx, foot - s * 0.42f, ink, cx + s * 0.40f, foot - s * 0.42f, ink);
                    }
                    // The base line is drawn in deep below the foot, at cy + 0.50s.
                    bar(g, cx - s * 0.56f, cy + s * 0.50f, s * 1.12f, t, deep);
                }
                case WING -> {
                    for (int i = 0; i < 3; i++) {
                        // Rows are 0.36s apart and start 0.42s above the centre. reach shrinks
                        // through 0.80s, 0.60s and 0.40s, so lower feathers are shorter, yet all
                        // share the root at cx − 0.62s.
                        float fy = cy - s * 0.42f + i * s * 0.36f;
                        float reach = s * (0.80f - i * 0.20f);
                        UltraUi.shape(g, cx - s * 0.62f, fy, deep,
                                cx - s * 0.62f + reach * 0.50f, fy - s * 0.24f, ink,
                                cx - s * 0.62f + reach * 1.50f, fy - s * 0.30f, ink,
                                cx - s * 0.62f + reach * 0.60f, fy + s * 0.08f, deep);
                    }
                }
                case COMET -> {
                    float bx = cx + s * 0.26f;
                    UltraUi.round(g, bx, cy, 0, s * 0.36f, 0xFFFFFFFF, ink);
                    for (int i = -1; i <= 1; i++) {
                        float ly = cy + i * s * 0.24f;
                        // The middle trail, at 0.74s, is longer than the outer two, at 0.50s.
                        float length = i == 0 ? s * 0.74f : s * 0.50f;
                        // Masking off the alpha of deep makes the tail end transparent, so each
                        // trail fades out behind the head.
                        UltraUi.shape(g, bx - s * 0.30f - length, ly, deep & 0x00FFFFFF,
                                bx - s * 0.30f, ly - s * 0.07f, ink,
                                bx - s * 0.30f, ly + s * 0.07f, ink,
                                bx - s * 0.30f - length, ly, deep & 0x00FFFFFF);
                    }
                }
                case FLAME -> {
                    UltraUi.shape(g, cx, cy - s * 0.74f, ink, cx + s * 0.30f, cy + s * 0.14f, deep,
                            cx, cy + s * 0.62f, deep, cx - s * 0.30f, cy + s * 0.14f, ink);
                    UltraUi.shape(g, cx - s * 0.44f, cy - s * 0.20f, ink, cx - s * 0.20f, cy + s * 0.32f, deep,
                            cx - s * 0.38f, cy + s * 0.62f, deep, cx - s * 0.64f, cy + s * 0.28f, ink);
                    // This tongue mirrors the left one about cx, and its vertex order is reversed
                    // so it keeps the same winding.
                    UltraUi.shape(g, cx + s * 0.44f, cy - s * 0.20f, ink, cx + s * 0.64f, cy + s * 0.28f, ink,
                            cx + s * 0.38f, cy + s * 0.62f, deep, cx + s * 0.20f, cy + s * 0.32f, deep);
                }
                case BURST -> {
                    for (int i = 0; i < 8; i++) {
                        // The eight spokes are 45° apart: even ones lie on the axes and reach
                        // 0.72s, odd ones lie on the diagonals and reach 0.44s.
                        double angle = Math.PI * 2 * i / 8;
                        float dx = (float) Math.cos(angle);
                        float dy = (float) Math.sin(angle);
                        float reach = (i % 2 == 0) ? s * 0.72f : s * 0.44f;
                        // (px, py) is perpendicular to the spoke with length 0.13s, giving a base
                        // 0.26s wide. For i = 0 it is (0, 0.13s), so that base is vertical.
                        float px = -dy * s * 0.13f;
                        float py = dx * s * 0.13f;
                        UltraUi.shape(g, cx + px, cy + py, deep,
                                cx + dx * reach, cy + dy * reach, ink,
                                cx + dx * reach, cy + dy * reach, ink,
                                cx - px, cy - py, deep);
                    }
                }
                // BOX and any unmatched mark queue nothing, though the batch is still opened.
                default -> {
                }
            }
        });
    }
}
