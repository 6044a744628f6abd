/*
 * Draws small vector insignia for the conquest UI: faction marks, act marks, site marks and a
 * padlock. Every shape is built from UltraUi line, ring, arc and vertical calls, with points
 * placed as fractions of a size s around a centre point. Each public drawer turns colour and alpha
 * into a full colour and a softer one at a third of the alpha, derives a stroke width, then picks
 * a shape by id. Act and site share the private pylon, crown and flag shapes, and site kind 2
 * reuses faction mark 0. Faction ids wrap modulo seven in the palette lookups and in the mark
 * switch, so any int is accepted.
 */
package com.cysator.client.conquest;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ConquestEmblems {

    /** Accent and secondary colour per faction, indexed by faction id. */
    private static final int[] ACCENT = {
            0x8BE34F, 0x5FD4C8, 0xB884FF, 0xC9A66B, 0x4A90E2,
            0xFF7043, 0xFF5FB0
    };
    /**
     * Paired by index with ACCENT. Both arrays hold seven entries, so accent and second stay
     * aligned for the same faction.
     */
    private static final int[] SECOND = {
            0xE4FFC2, 0xD6FFF8, 0xF2E6FF, 0xF4E6C8, 0xD8EAFF,
            0xFFE3D2, 0xFFE0F0
    };

    private ConquestEmblems() {
    }

    /**
     * Wraps any id into the palette with floorMod: faction 9 gives entry 2, and -1 gives entry 6
     * rather than throwing.
     */
    public static int accent(int faction) {
        return ACCENT[Math.floorMod(faction, ACCENT.length)];
    }

    /**
     * Uses SECOND's own length for the wrap, so it matches accent only while both arrays stay the
     * same size.
     */
    public static int second(int faction) {
        return SECOND[Math.floorMod(faction, SECOND.length)];
    }

    /**
     * Draws faction {@code faction}'s mark centred at {@code cx, cy}.
     * {@code s} scales the mark; {@code colour} is the mark's colour and
     * {@code alpha} its opacity (0-255).
     */
    public static void faction(GuiGraphics g, int faction, float cx, float cy, float s, int colour, int alpha) {
        int c = UltraUi.argb(alpha, colour);
        // The same colour at a third of the opacity, rounded down by integer division: alpha 255
        // gives 85, and alpha 2 gives 0.
        int soft = UltraUi.argb(alpha / 3, colour);
        // Stroke is 13% of the size but never under one unit, so s = 4 draws 1-wide lines rather
        // than 0.52.
        float w = Math.max(1f, s * 0.13f);
        // Wrapping with the palette length keeps the mark and the colours in step, so faction 11
        // draws mark 4, matching accent(11).
        switch (Math.floorMod(faction, ACCENT.length)) {
            // A ground line, a dot on it, a stem rising to 0.2s above centre, and two branches
            // that bend back upward at their tips.
            case 0 -> {
                UltraUi.line(g, cx - s * 0.80f, cy + s * 0.55f, cx + s * 0.80f, cy + s * 0.55f, w, c, soft);
                UltraUi.ring(g, cx, cy + s * 0.55f, 0f, s * 0.20f, c, c);
                UltraUi.line(g, cx, cy + s * 0.50f, cx, cy - s * 0.20f, w, c, c);
                UltraUi.line(g, cx, cy - s * 0.10f, cx - s * 0.55f, cy - s * 0.55f, w, c, c);
                UltraUi.line(g, cx - s * 0.55f, cy - s * 0.55f, cx - s * 0.30f, cy - s * 0.85f, w, c, c);
                UltraUi.line(g, cx, cy - s * 0.10f, cx + s * 0.55f, cy - s * 0.55f, w, c, c);
                UltraUi.line(g, cx + s * 0.55f, cy - s * 0.55f, cx + s * 0.30f, cy - s * 0.85f, w, c, c);
            }
            // Two upper half-arcs from π to 2π sit on a wide base line, with a small three-sided
            // box rising from the base just left of centre.
            case 1 -> {
                UltraUi.arc(g, cx - s * 0.10f, cy + s * 0.50f, s * 0.60f, s * 0.60f, s * 0.74f, s * 0.74f,
                        Math.PI, Math.PI * 2, c, c);
                UltraUi.arc(g, cx + s * 0.50f, cy + s * 0.50f, s * 0.30f, s * 0.30f, s * 0.42f, s * 0.42f,
                        Math.PI * 1.2, Math.PI * 2, soft, c);
                UltraUi.line(g, cx - s * 0.95f, cy + s * 0.50f, cx + s * 0.95f, cy + s * 0.50f, w, c, c);
                UltraUi.line(g, cx - s * 0.22f, cy + s * 0.50f, cx - s * 0.22f, cy + s * 0.12f, w, c, c);
                UltraUi.line(g, cx + s * 0.02f, cy + s * 0.50f, cx + s * 0.02f, cy + s * 0.12f, w, c, c);
                UltraUi.line(g, cx - s * 0.22f, cy + s * 0.12f, cx + s * 0.02f, cy + s * 0.12f, w, c, c);
            }
            case 2 -> {
                // A ring band 0.18s below centre, filled at its core by a second ring with inner
                // radius 0.
                UltraUi.ring(g, cx, cy + s * 0.18f, s * 0.50f, s * 0.62f, c, c);
                UltraUi.ring(g, cx, cy + s * 0.18f, 0f, s * 0.24f, c, soft);
                // Three chevrons stacked upward, each narrower and higher: i = 0 has its point at
                // cy − 0.50s and half-width 0.50s, and i = 2 at cy − 0.98s with half-width 0.24s.
                for (int i = 0; i < 3; i++) {
                    float y = cy - s * (0.50f + i * 0.24f);
                    float half = s * (0.50f - i * 0.13f);
                    UltraUi.line(g, cx - half, y - s * 0.16f, cx, y, w, c, c);
                    UltraUi.line(g, cx, y, cx + half, y - s * 0.16f, w, c, c);
                }
            }
            case 3 -> {
                // Three arc segments of one ring band, separated by gaps, with a zigzag line
                // crossing through the middle.
                UltraUi.arc(g, cx, cy, s * 0.62f, s * 0.62f, s * 0.78f, s * 0.78f, Math.PI * 0.15, Math.PI * 0.85, c, c);
                UltraUi.arc(g, cx, cy, s * 0.62f, s * 0.62f, s * 0.78f, s * 0.78f, Math.PI * 1.05, Math.PI * 1.55, c, c);
                UltraUi.arc(g, cx, cy, s * 0.62f, s * 0.62f, s * 0.78f, s * 0.78f, 0.85 * Math.PI * 2, 0.975 * Math.PI * 2, soft, c);
                UltraUi.line(g, cx + s * 0.35f, cy - s * 0.85f, cx - s * 0.05f, cy - s * 0.20f, w, c, c);
                UltraUi.line(g, cx - s * 0.05f, cy - s * 0.20f, cx + s * 0.20f, cy + s * 0.10f, w, c, c);
                UltraUi.line(g, cx + s * 0.20f, cy + s * 0.10f, cx - s * 0.15f, cy + s * 0.70f, w, c, soft);
            }
            case 5 -> {
                // An offset ring with a soft filled core, a partial arc below it, a small hooked
                // arc on the left and one short straight stroke.
                UltraUi.ring(g, cx + s * 0.24f, cy - s * 0.30f, s * 0.40f, s * 0.52f, c, c);
                UltraUi.ring(g, cx + s * 0.24f, cy - s * 0.30f, 0f, s * 0.30f, soft, soft);
                UltraUi.arc(g, cx - s * 0.05f, cy + s * 0.20f, s * 0.56f, s * 0.50f, s * 0.70f, s * 0.64f,
                        Math.PI * 0.08, Math.PI * 1.05, c, c);
                UltraUi.arc(g, cx - s * 0.56f, cy + s * 0.06f, s * 0.10f, s * 0.10f, s * 0.24f, s * 0.24f,
                        Math.PI * 0.95, Math.PI * 2.35, c, soft);
                UltraUi.line(g, cx + s * 0.60f, cy + s * 0.34f, cx + s * 0.86f, cy + s * 0.78f, w, c, c);
            }
            case 6 -> {
                // Five rings around an inverted V: one hollow ring on top, then two filled pairs
                // spreading outward and downward.
                UltraUi.ring(g, cx, cy - s * 0.58f, s * 0.14f, s * 0.26f, c, c);
                UltraUi.ring(g, cx - s * 0.42f, cy - s * 0.06f, 0f, s * 0.15f, c, c);
                UltraUi.ring(g, cx + s * 0.42f, cy - s * 0.06f, 0f, s * 0.15f, c, c);
                UltraUi.ring(g, cx - s * 0.76f, cy + s * 0.46f, 0f, s * 0.15f, c, soft);
                UltraUi.ring(g, cx + s * 0.76f, cy + s * 0.46f, 0f, s * 0.15f, c, soft);
                UltraUi.line(g, cx - s * 0.60f, cy + s * 0.80f, cx, cy + s * 0.34f, w, c, c);
                UltraUi.line(g, cx, cy + s * 0.34f, cx + s * 0.60f, cy + s * 0.80f, w, c, c);
            }
            // Only remainder 4 reaches here, because 0–3, 5 and 6 have their own cases.
            default -> { // faction 4
                UltraUi.ring(g, cx, cy, s * 0.66f, s * 0.80f, c, c);
                UltraUi.arc(g, cx, cy, s * 0.28f, s * 0.70f, s * 0.38f, s * 0.74f, 0, Math.PI * 2, soft, c);
                UltraUi.line(g, cx - s * 0.72f, cy, cx + s * 0.72f, cy, w, c, c);
            }
        }
    }

    /**
     * Draws an act's insignia: 0 chevrons over a ground line, 1 a pylon,
     * 2 a crown, every other act a flag.
     */
    public static void act(GuiGraphics g, int act, float cx, float cy, float s, int colour, int alpha) {
        int c = UltraUi.argb(alpha, colour);
        int soft = UltraUi.argb(alpha / 3, colour);
        // Act and site strokes are 14% of the size, slightly heavier than the faction marks.
        float w = Math.max(1f, s * 0.14f);
        // Act ids are not wrapped: any value other than 0, 1 or 2, negatives included, draws the
        // flag.
        switch (act) {
            case 0 -> {
                UltraUi.line(g, cx - s * 0.85f, cy + s * 0.70f, cx + s * 0.85f, cy + s * 0.70f, w, c, c);
                for (int i = 0; i < 2; i++) {
                    // The chevrons' points fall at cy + 0.25s for i = 0 and cy − 0.30s for i = 1,
                    // both above the ground line at cy + 0.70s.
                    float y = cy + s * (0.25f - i * 0.55f);
                    UltraUi.line(g, cx - s * 0.50f, y - s * 0.40f, cx, y, w, c, c);
                    UltraUi.line(g, cx, y, cx + s * 0.50f, y - s * 0.40f, w, c, c);
                }
            }
            case 1 -> pylon(g, cx, cy, s, c, soft, w);
            case 2 -> crown(g, cx, cy, s, c, w);
            default -> flag(g, cx, cy, s, c, soft, w);
        }
    }

    /**
     * Draws the conquest map's per-site insignia by site kind.
     */
    public static void site(GuiGraphics g, int kind, float cx, float cy, float s, int colour, int alpha) {
        int c = UltraUi.argb(alpha, colour);
        int soft = UltraUi.argb(alpha / 3, colour);
        float w = Math.max(1f, s * 0.14f);
        switch (kind) {
            case 1 -> pylon(g, cx, cy, s, c, soft, w);
            // Passes the raw colour and alpha because faction computes its own full and soft
            // colours. This mark therefore uses faction's 13% stroke, not the 14% computed above.
            case 2 -> faction(g, 0, cx, cy, s, colour, alpha);
            case 3 -> {                                          // top and bottom rails, three uprights
                UltraUi.line(g, cx - s * 0.70f, cy - s * 0.70f, cx + s * 0.70f, cy - s * 0.70f, w, c, c);
                UltraUi.line(g, cx - s * 0.70f, cy + s * 0.70f, cx + s * 0.70f, cy + s * 0.70f, w, c, c);
                // Uprights at cx − 0.5s, cx and cx + 0.5s, each spanning from rail to rail.
                for (int i = -1; i <= 1; i++) UltraUi.line(g, cx + i * s * 0.50f, cy - s * 0.70f, cx + i * s * 0.50f, cy + s * 0.70f, w, c, c);
            }
            case 4 -> crown(g, cx, cy, s, c, w);
            case 5 -> flag(g, cx, cy, s, c, soft, w);
            // Kind 0, negatives and anything above 5 all draw this shape.
            default -> {                                         // ring around a dot
                UltraUi.ring(g, cx, cy, s * 0.62f, s * 0.78f, c, c);
                UltraUi.ring(g, cx, cy, 0f, s * 0.20f, c, c);
            }
        }
    }

    /** A spire: two converging legs on a base, a ring around the middle, a node on top. */
    private static void pylon(GuiGraphics g, float cx, float cy, float s, int c, int soft, float w) {
        // The legs lean inward from 0.44s apart at the base to 0.20s apart at 0.55s above centre.
        UltraUi.line(g, cx - s * 0.22f, cy + s * 0.75f, cx - s * 0.10f, cy - s * 0.55f, w, c, c);
        UltraUi.line(g, cx + s * 0.22f, cy + s * 0.75f, cx + s * 0.10f, cy - s * 0.55f, w, c, c);
        UltraUi.line(g, cx - s * 0.50f, cy + s * 0.78f, cx + s * 0.50f, cy + s * 0.78f, w, c, c);
        // A full-turn arc from 0 to 2π, centred 0.2s above the middle, drawn around the legs.
        UltraUi.arc(g, cx, cy - s * 0.20f, s * 0.50f, s * 0.16f, s * 0.66f, s * 0.26f,
                0, Math.PI * 2, c, soft);
        UltraUi.ring(g, cx, cy - s * 0.78f, 0f, s * 0.17f, c, c);
    }

    /** A three-pointed crown outline. */
    private static void crown(GuiGraphics g, float cx, float cy, float s, int c, float w) {
        // One closed outline: base, left side, a dip, a centre peak 0.75s above centre, another
        // dip, the right peak, then back down to the base's right end.
        UltraUi.line(g, cx - s * 0.75f, cy + s * 0.50f, cx + s * 0.75f, cy + s * 0.50f, w, c, c);
        UltraUi.line(g, cx - s * 0.75f, cy + s * 0.50f, cx - s * 0.80f, cy - s * 0.45f, w, c, c);
        UltraUi.line(g, cx - s * 0.80f, cy - s * 0.45f, cx - s * 0.38f, cy + s * 0.05f, w, c, c);
        UltraUi.line(g, cx - s * 0.38f, cy + s * 0.05f, cx, cy - s * 0.75f, w, c, c);
        UltraUi.line(g, cx, cy - s * 0.75f, cx + s * 0.38f, cy + s * 0.05f, w, c, c);
        UltraUi.line(g, cx + s * 0.38f, cy + s * 0.05f, cx + s * 0.80f, cy - s * 0.45f, w, c, c);
        UltraUi.line(g, cx + s * 0.80f, cy - s * 0.45f, cx + s * 0.75f, cy + s * 0.50f, w, c, c);
    }

    /** A pole with a notched banner and a ground line. */
    private static void flag(GuiGraphics g, float cx, float cy, float s, int c, int soft, float w) {
        // The pole runs the full height. The banner edges leave it near the top and rejoin it at
        // cy + 0.12s, with a notch at cx + 0.42s.
        UltraUi.line(g, cx - s * 0.45f, cy + s * 0.85f, cx - s * 0.45f, cy - s * 0.85f, w, c, c);
        UltraUi.line(g, cx - s * 0.45f, cy - s * 0.80f, cx + s * 0.80f, cy - s * 0.62f, w, c, c);
        UltraUi.line(g, cx + s * 0.80f, cy - s * 0.62f, cx + s * 0.42f, cy - s * 0.30f, w, c, c);
        UltraUi.line(g, cx + s * 0.42f, cy - s * 0.30f, cx + s * 0.80f, cy + s * 0.02f, w, c, c);
        UltraUi.line(g, cx + s * 0.80f, cy + s * 0.02f, cx - s * 0.45f, cy + s * 0.12f, w, c, c);
        UltraUi.line(g, cx - s * 0.80f, cy + s * 0.85f, cx - s * 0.10f, cy + s * 0.85f, w, c, soft);
    }

    /**
     * Draws a padlock: shackle arc, body, and a dark keyhole.
     */
    public static void lock(GuiGraphics g, float cx, float cy, float s, int colour, int alpha) {
        int c = UltraUi.argb(alpha, colour);
        // The padlock uses a 16% stroke, and the same width sets the keyhole's width.
        float w = Math.max(1f, s * 0.16f);
        UltraUi.arc(g, cx, cy - s * 0.15f, s * 0.30f, s * 0.38f, s * 0.46f, s * 0.54f,
                Math.PI, Math.PI * 2, c, c);
        // The body is 1.2s wide, centred on cx, and starts just above centre so the shackle arc
        // meets its top edge.
        UltraUi.vertical(g, cx - s * 0.60f, cy - s * 0.12f, s * 1.20f, s * 0.86f, c, c);
        // The keyhole uses a fixed near-black colour whatever the colour argument, but it follows
        // the same alpha so it fades with the rest.
        UltraUi.vertical(g, cx - w * 0.5f, cy + s * 0.12f, w, s * 0.34f, UltraUi.argb(alpha, 0x06080E), UltraUi.argb(alpha, 0x06080E));
    }
}
