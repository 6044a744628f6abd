/*
 * Draws small vector emblems for named races from UltraUi shape, round, arc and line calls, all
 * scaled by s around the centre (cx, cy). draw derives three shades from the accent colour
 * (lighter, plain and darker), each at the given alpha, and uses them as per-vertex colours to
 * make gradients. The race name is matched without regard to case, and null counts as empty. Any
 * unknown name falls back to a four-pointed star over a round backdrop. All shapes for one call
 * are issued inside a single UltraUi.batch.
 */
package com.cysator.client.race;

import com.cysator.client.ui.UltraUi;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RaceEmblems {
    private RaceEmblems() {
    }

    /**
     * Passes the third vertex twice so that a four-corner UltraUi.shape call draws a triangle.
     */
    private static void tri(GuiGraphics g, float x1, float y1, float x2, float y2, float x3, float y3,
                            int c1, int c2, int c3) {
        UltraUi.shape(g, x1, y1, c1, x2, y2, c2, x3, y3, c3, x3, y3, c3);
    }

    /**
     * Axis-aligned rectangle in one colour, with corners listed from top-left around to
     * bottom-left.
     */
    private static void bar(GuiGraphics g, float x, float y, float w, float h, int c) {
        UltraUi.shape(g, x, y, c, x + w, y, c, x + w, y + h, c, x, y + h, c);
    }

    public static void draw(GuiGraphics g, String race, float cx, float cy, float s, int accent, int alpha) {
        // hi blends 55% toward white and lo blends 45% toward the fixed dark colour; all three
        // shades carry the caller's alpha.
        final int hi = UltraUi.argb(alpha, UltraUi.mix(accent, 0xFFFFFF, 0.55F));
        final int mid = UltraUi.argb(alpha, accent);
        final int lo = UltraUi.argb(alpha, UltraUi.mix(accent, 0x0A0E18, 0.45F));

        UltraUi.batch(g, () -> {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so an upper-case name
        // such as SAIYAN matches under any language setting.
        switch (race == null ? "" : race.toLowerCase(Locale.ROOT)) {
            case "saiyan" -> {
                float base = cy + s * 0.62F;
                float[][] spikes = {{-0.78F, -0.10F}, {-0.40F, -0.62F}, {0.00F, -0.98F},
                    {0.40F, -0.62F}, {0.78F, -0.10F}};
                for (float[] sp : spikes) {
                    float tx = cx + sp[0] * s;
                    float ty = cy + sp[1] * s;
                    // The tip gets hi and the base corners get lo and mid, giving each spike a
                    // light-to-dark gradient.
                    tri(g, tx, ty, tx - s * 0.26F, base, tx + s * 0.26F, base, hi, lo, mid);
                }
                // Band under the spikes, 1.8·s wide and 0.2·s tall, centred on cx.
                bar(g, cx - s * 0.90F, base, s * 1.80F, s * 0.20F, mid);
            }
            case "human" -> {
                // p sets how far the inner corners of the four kite arms sit from the centre; each
                // arm runs from a tip 0.52·s out to the centre.
                float p = s * 0.2F;
                UltraUi.round(g, cx, cy, s * 0.64F, s * 0.82F, hi, mid);
                UltraUi.shape(g, cx, cy - s * 0.52F, hi, cx + p, cy - p, mid, cx, cy, lo, cx - p, cy - p, mid);
                UltraUi.shape(g, cx + s * 0.52F, cy, hi, cx + p, cy + p, mid, cx, cy, lo, cx + p, cy - p, mid);
                UltraUi.shape(g, cx, cy + s * 0.52F, hi, cx - p, cy + p, mid, cx, cy, lo, cx + p, cy + p, mid);
                UltraUi.shape(g, cx - s * 0.52F, cy, hi, cx - p, cy - p, mid, cx, cy, lo, cx - p, cy + p, mid);
            }
            case "namekian" -> {
                UltraUi.round(g, cx, cy + s * 0.34F, 0.0F, s * 0.46F, hi, mid);
                tri(g, cx, cy - s * 0.30F, cx - s * 0.40F, cy + s * 0.20F, cx + s * 0.40F, cy + s * 0.20F,
                    hi, mid, mid);
                // Thickness is floored at 1 so that the antennae stay visible at small scales.
                UltraUi.line(g, cx - s * 0.18F, cy - s * 0.10F, cx - s * 0.62F, cy - s * 0.86F,
                    Math.max(1.0F, s * 0.14F), mid, hi);
                UltraUi.line(g, cx + s * 0.18F, cy - s * 0.10F, cx + s * 0.62F, cy - s * 0.86F,
                    Math.max(1.0F, s * 0.14F), mid, hi);
                UltraUi.round(g, cx - s * 0.62F, cy - s * 0.86F, 0.0F, s * 0.14F, hi, hi);
                UltraUi.round(g, cx + s * 0.62F, cy - s * 0.86F, 0.0F, s * 0.14F, hi, hi);
            }
            case "frostdemon" -> {
                float arm = Math.max(1.0F, s * 0.16F);
                for (int i = 0; i < 6; i++) {
                    // Six arms 60 degrees apart; the -π/2 offset makes the first one point
                    // straight up, since screen y grows downward.
                    double ang = (Math.PI * 2.0 * i / 6.0) - Math.PI / 2.0;
                    float dx = (float) Math.cos(ang);
                    float dy = (float) Math.sin(ang);
                    UltraUi.line(g, cx, cy, cx + dx * s, cy + dy * s, arm, hi, mid);
                    float bx = cx + dx * s * 0.62F;
                    float by = cy + dy * s * 0.62F;
                    // (px, py) is the arm direction turned 90 degrees and scaled to 0.28·s, so the
                    // two short branches at 62% along each arm splay to either side.
                    float px = -dy * s * 0.28F;
                    float py = dx * s * 0.28F;
                    UltraUi.line(g, bx, by, bx + dx * s * 0.2F + px, by + dy * s * 0.2F + py, arm * 0.8F,
                        mid, mid);
                    UltraUi.line(g, bx, by, bx + dx * s * 0.2F - px, by + dy * s * 0.2F - py, arm * 0.8F,
                        mid, mid);
                }
                UltraUi.round(g, cx, cy, 0.0F, s * 0.20F, hi, mid);
            }
            case "bioandroid" -> {
                UltraUi.round(g, cx, cy, s * 0.70F, s * 0.84F, hi, mid);
                UltraUi.round(g, cx, cy, 0.0F, s * 0.30F, hi, lo);
                for (int i = 0; i < 5; i++) {
                    // Five dots 72 degrees apart on a circle of radius 0.5·s, the first straight
                    // above the centre.
                    double ang = (Math.PI * 2.0 * i / 5.0) - Math.PI / 2.0;
                    UltraUi.round(g, cx + (float) Math.cos(ang) * s * 0.50F,
                        cy + (float) Math.sin(ang) * s * 0.50F, 0.0F, s * 0.10F, mid, mid);
                }
            }
            case "majin" -> {
                UltraUi.round(g, cx - s * 0.10F, cy + s * 0.30F, 0.0F, s * 0.58F, hi, mid);
                // Arc thickness is 0.14·s floored at 1, added to both radii.
                UltraUi.arc(g, cx + s * 0.30F, cy - s * 0.10F, s * 0.50F, s * 0.70F,
                    s * 0.50F + Math.max(1.0F, s * 0.14F), s * 0.70F + Math.max(1.0F, s * 0.14F),
                    3.2986722862692828, 5.340707511102648, mid, hi);
                UltraUi.round(g, cx + s * 0.62F, cy - s * 0.66F, 0.0F, s * 0.20F, hi, hi);
            }
            case "sphinxian" -> {
                UltraUi.round(g, cx, cy + s * 0.20F, 0.0F, s * 0.68F, hi, mid);
                tri(g, cx - s * 0.74F, cy - s * 0.86F, cx - s * 0.70F, cy - s * 0.05F,
                    cx - s * 0.12F, cy - s * 0.40F, hi, mid, mid);
                tri(g, cx + s * 0.74F, cy - s * 0.86F, cx + s * 0.70F, cy - s * 0.05F,
                    cx + s * 0.12F, cy - s * 0.40F, hi, mid, mid);
                UltraUi.shape(g, cx - s * 0.30F, cy + s * 0.16F, lo, cx, cy + s * 0.04F, lo,
                    cx + s * 0.30F, cy + s * 0.16F, lo, cx, cy + s * 0.30F, lo);
            }
            case "alien" -> {
                UltraUi.arc(g, cx, cy + s * 0.05F, 0.0F, 0.0F, s * 0.50F, s * 0.62F,
                    Math.PI, Math.PI * 2.0F, hi, mid);
                UltraUi.arc(g, cx, cy + s * 0.10F, 0.0F, 0.0F, s * 0.98F, s * 0.32F,
                    0.0F, Math.PI * 2.0F, hi, mid);
                for (int i = -1; i <= 1; i++) {
                    UltraUi.round(g, cx + i * s * 0.50F, cy + s * 0.12F, 0.0F, s * 0.08F, lo, lo);
                }
                UltraUi.line(g, cx - s * 0.30F, cy + s * 0.50F, cx - s * 0.50F, cy + s * 0.95F,
                    Math.max(1.0F, s * 0.10F), mid, mid & 0xFFFFFF);
                UltraUi.line(g, cx + s * 0.30F, cy + s * 0.50F, cx + s * 0.50F, cy + s * 0.95F,
                    Math.max(1.0F, s * 0.10F), mid, mid & 0xFFFFFF);
            }
            case "angel" -> {
                UltraUi.arc(g, cx, cy - s * 0.62F, s * 0.50F, s * 0.17F, s * 0.82F, s * 0.30F,
                    0.0F, Math.PI * 2.0F, hi, mid);
                UltraUi.shape(g, cx, cy - s * 0.20F, hi, cx + s * 0.42F, cy + s * 0.34F, mid,
                    cx, cy + s * 0.98F, lo, cx - s * 0.42F, cy + s * 0.34F, mid);
                // Thin vertical stroke down the middle of the kite body, at least 1 pixel wide.
                UltraUi.line(g, cx, cy - s * 0.10F, cx, cy + s * 0.90F,
                    Math.max(1.0F, s * 0.08F), hi, hi);
            }
            case "taimujin" -> {
                UltraUi.round(g, cx, cy, s * 0.70F, s * 0.86F, hi, mid);
                // Both hands use thickness m; the first points straight up 0.52·s, the second
                // toward the lower right.
                float m = Math.max(1.0F, s * 0.14F);
                UltraUi.line(g, cx, cy, cx, cy - s * 0.52F, m, hi, hi);
                UltraUi.line(g, cx, cy, cx + s * 0.36F, cy + s * 0.14F, m, hi, mid);
                UltraUi.round(g, cx, cy, 0.0F, s * 0.10F, hi, hi);
            }
            case "demon" -> {
                UltraUi.round(g, cx, cy + s * 0.34F, 0.0F, s * 0.46F, hi, mid);
                // Horns mirror each other around cx, with the outer tip in hi and the inner corner
                // in lo.
                tri(g, cx - s * 0.90F, cy - s * 0.90F, cx - s * 0.62F, cy + s * 0.10F,
                    cx - s * 0.16F, cy - s * 0.02F, hi, mid, lo);
                tri(g, cx + s * 0.90F, cy - s * 0.90F, cx + s * 0.62F, cy + s * 0.10F,
                    cx + s * 0.16F, cy - s * 0.02F, hi, mid, lo);
            }
            default -> {
                // Same star as the human emblem, but with longer arms (0.66·s) and a larger
                // backdrop drawn in mid and lo.
                float p = s * 0.20F;
                UltraUi.round(g, cx, cy, s * 0.80F, s * 0.92F, mid, lo);
                UltraUi.shape(g, cx, cy - s * 0.66F, hi, cx + p, cy - p, mid, cx, cy, lo, cx - p, cy - p, mid);
                UltraUi.shape(g, cx + s * 0.66F, cy, hi, cx + p, cy + p, mid, cx, cy, lo, cx + p, cy - p, mid);
                UltraUi.shape(g, cx, cy + s * 0.66F, hi, cx - p, cy + p, mid, cx, cy, lo, cx + p, cy + p, mid);
                UltraUi.shape(g, cx - s * 0.66F, cy, hi, cx - p, cy - p, mid, cx, cy, lo, cx - p, cy + p, mid);
            }
        }
        });
    }
}
