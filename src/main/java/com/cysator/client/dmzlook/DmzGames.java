/*
 * Intercepts the filled rectangles and outlines a training game draws and, while the look is on,
 * repaints each one chosen by its exact ARGB colour. fill checks the size, opens a palette scope
 * and passes the rectangle to piece, which hands it to track, zone, line, marker or the meter bar,
 * or declines so the plain draw runs. A meter back and its fill are linked through static fields:
 * the back must be drawn before its fill so that the fill can become a bar at its fraction. A
 * runtime failure is reported and the rectangle is drawn unchanged, so the game's frame still
 * appears.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Repaints the single draw calls a training game emits each frame - a track, a hit zone, a meter, a
 * marker, a lane, a target, a ring - never a whole game. Each piece is recognised by its exact colour and
 * drawn at the same place and size; anything not recognised is drawn as it was.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzGames {

    /**
     * Matching is equality on all 32 bits, alpha included, so a game colour that differs from one
     * of these in any bit is not recognised and is drawn as it was.
     */
    private static final int TRACK        = 0xFF202020;
    private static final int WHITE        = 0xFFFFFFFF;
    private static final int ZONE         = 0x9033FF55;
    private static final int ZONE_FAINT   = 0x3033FF55;
    private static final int METER_BACK   = 0xFF333333;
    private static final int GREEN        = 0xFF55FF55;
    private static final int RED          = 0xFFFF5555;
    private static final int GOLD         = 0xFFFFD700;
    private static final int LANE         = 0x40FFFFFF;
    private static final int TARGET_LINE  = 0x90FFFFFF;
    private static final int TARGET_BOX   = 0x80FFFFFF;

    /** Last meter back laid out, so a matching fill can be drawn as that meter's fraction. */
    private static int meterX;
    /**
     * These keep their values across calls and frames and are overwritten only when the next meter
     * back is laid out; they start at zero.
     */
    private static int meterY;
    private static int meterW;
    private static int meterH;

    private DmzGames() {
    }

    /**
     * A training game's filled rectangle. Dispatched by its exact colour; the game's own timing and
     * progress are untouched - this only decides how each frame of it is painted.
     */
    public static void fill(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // An empty or inverted rectangle (x2 <= x1 or y2 <= y1) is passed straight through with
        // its original corners, as is every rectangle while the look is off.
        int w = x2 - x1;
        int h = y2 - y1;
        if (!DmzLook.on() || w <= 0 || h <= 0) {
            g.m_280509_(x1, y1, x2, y2, colour);
            return;
        }
        // The palette is pushed before the theme is set and popped in finally, so the theme
        // applied here is undone even when a piece throws.
        UltraUi.pushPalette();
        try {
            UltraUi.Theme theme = DmzLook.theme();
            UltraUi.theme(theme);
            if (!piece(g, theme, x1, y1, w, h, colour)) {
                g.m_280509_(x1, y1, x2, y2, colour); // not one of the game's pieces - left as it was
            }
        } catch (RuntimeException failure) {
            DmzLook.failed("a training game", failure); // a game frame must never be lost
            g.m_280509_(x1, y1, x2, y2, colour);
        } finally {
            UltraUi.popPalette();
        }
    }

    /** Repaints one of the game's own rectangles, or says it is not one so it is left exactly as it was. */
    private static boolean piece(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h, int colour) {
        // Only the exact colours below are claimed; returning false makes fill draw the original
        // rectangle.
        switch (colour) {
            case TRACK:
                DmzLook.hit(DmzLook.Hook.GAME_TRACK);
                track(g, theme, x, y, w, h);
                return true;

            case ZONE:
                zone(g, x, y, w, h, true);
                return true;

            case ZONE_FAINT:
                zone(g, x, y, w, h, false);
                return true;

            case LANE: {
                // The lane's beam is brightest in the middle, where the accent is half mixed with
                // white, and fades toward the plain accent at both ends.
                line(g, x, y, w, h, UltraUi.mix(theme.accent, 0xFFFFFF, 0.5F), theme.accent);
                return true;
            }

            case TARGET_LINE: {
                // a thin line that fades in from both ends toward a bright middle
                int light = UltraUi.mix(theme.accent, 0xFFFFFF, 0.6F);
                UltraUi.batch(g, () -> {
                    // Splitting at h / 2.0F keeps the halves meeting exactly: a 5-high line gives
                    // two halves of 2.5, with no gap or overlap at an odd height.
                    UltraUi.vertical(g, x, y, w, h / 2.0F, UltraUi.argb(0, light), UltraUi.argb(224, light));
                    UltraUi.vertical(g, x, y + h / 2.0F, w, h - h / 2.0F, UltraUi.argb(224, light),
                            UltraUi.argb(0, light));
                });
                return true;
            }

            case METER_BACK: {
                // Only backs 8 or fewer pixels high count as meters: a 4-high back is recorded and
                // drawn, while a 40-high pane of this colour falls through to the plain draw and
                // leaves the recorded meter untouched.
                if (h > 8) {
                    return false; // a tall pane - not a meter's back
                }
                meterX = x;
                meterY = y;
                meterW = w;
                meterH = h;
                // the empty meter: a bar at zero fraction in the accent
                UltraUi.bar(g, x - 1, y - 1, w + 2, h + 2, 0.0F, 0xFF000000 | theme.accent);
                return true;
            }

            case GREEN:
            case GOLD: {
                // A fill belongs to the last meter when it starts at the same corner and has the
                // same height; its width over the meter's width is the fraction, so a 30-wide fill
                // on a 120-wide meter draws a bar at 0.25. meterW > 0 keeps the division off zero
                // before any back has been recorded.
                if (x == meterX && y == meterY && h == meterH && meterW > 0) {
                    // the same meter, filled: drawn as the bar at this fraction, not a flat rectangle
                    DmzLook.hit(DmzLook.Hook.GAME_BAR);
                    UltraUi.bar(g, meterX - 1, meterY - 1, meterW + 2, meterH + 2,
                            (float) w / meterW, colour == GOLD ? 0xFFFFD35A : 0xFF000000 | theme.accent);
                    return true;
                }
                // A gold piece that is not the meter's fill and is at most 3 high is a rail; a
                // taller one goes on to marker.
                if (colour == GOLD && h <= 3) {
                    line(g, x, y, w, h, 0xFFE9A0, 0xFFD35A); // a thin gold rail
                    return true;
                }
                // marker declines boxes larger than 20 in both directions, so those reach the
                // plain draw.
                return marker(g, x, y, w, h, colour);
            }

            case RED:
            case WHITE:
                return marker(g, x, y, w, h, colour);

            default:
                return false;
        }
    }

    /**
     * A drawn outline. White outlines are skipped; a square target box is drawn as a glass lens with a
     * glow; anything else is left as it was.
     */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // With the look off, the original outline call runs with unchanged arguments.
        if (!DmzLook.on()) {
            g.m_280637_(x, y, w, h, colour);
            return;
        }
        // While the look is on, white outlines are dropped and nothing at all is drawn for them.
        if (colour == WHITE) {
            return;
        }

        // Only a square box in the exact target colour becomes a lens; a non-square one falls
        // through to the plain outline at the end.
        if (colour == TARGET_BOX && w == h) {
            UltraUi.pushPalette();
            try {
                UltraUi.Theme theme = DmzLook.theme();
                UltraUi.theme(theme);
                DmzLook.hit(DmzLook.Hook.GAME_TARGET);
                // a lens over the square: a held glow and a glass tile at the size the game chose
                UltraUi.batch(g, () -> {
                    // The glow is centred on the square with a radius of 0.8 of its side: a
                    // 20-pixel box glows out to 16 from its centre at x + 10, y + 10.
                    UltraUi.glow(g, x + w / 2.0F, y + h / 2.0F, w * 0.8F, UltraUi.argb(56, theme.accent));
                    UltraUi.glass(g, x, y, w, h, 4.0F, 0x90);
                });
            } catch (RuntimeException failure) {
                DmzLook.failed("a training game's target", failure);
                // On failure the original outline is drawn, so the target still appears.
                g.m_280637_(x, y, w, h, colour);
            } finally {
                UltraUi.popPalette();
            }
            return;
        }

        g.m_280637_(x, y, w, h, colour);
    }

    /**
     * The track: a dark casing and body with a shadowed rim along the top, framed by a band that runs
     * from the lightened accent at the top to the darkened second colour at the foot.
     */
    public static void track(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h) {
        // Layers are drawn in order, each lying over the one before: the casing one pixel outside,
        // the body, the rim shadow, then the frame.
        UltraUi.batch(g, () -> {
            UltraUi.vertical(g, x - 1, y - 1, w + 2, h + 2, 0xFF05070C, 0xFF05070C); // the casing
            UltraUi.vertical(g, x, y, w, h, 0xFF10141E, 0xFF0A0D14);
            // The shadow is a third of the height, capped at 4: a 9-high track gets 3, a 30-high
            // one gets 4.
            UltraUi.vertical(g, x, y, w, Math.min(4.0F, h / 3.0F), 0x70000000, 0x00000000); // the rim's shadow
            // the frame: the accent lightened along the top, the second colour darkened along the foot
            int top = UltraUi.argb(0xE0, UltraUi.mix(theme.accent, 0xFFFFFF, 0.25F));
            int foot = UltraUi.argb(0xB0, UltraUi.mix(theme.second, 0x1A2030, 0.35F));
            UltraUi.horizontal(g, x - 1, y - 1, w + 2, 1, top, top);
            UltraUi.horizontal(g, x - 1, y + h, w + 2, 1, foot, foot);
            // The side strips run from top to foot colour over the full framed height, so their
            // ends meet the top and foot rules in matching colours at the corners.
            UltraUi.vertical(g, x - 1, y - 1, 1, h + 2, top, foot);
            UltraUi.vertical(g, x + w, y - 1, 1, h + 2, top, foot);
        });
    }

    /**
     * The hit zone. The strong one is a green panel with a light sheen at the top and lit side edges;
     * the faint one is a plain green gradient.
     */
    public static void zone(GuiGraphics g, int x, int y, int w, int h, boolean strong) {
        UltraUi.batch(g, () -> {
            if (strong) {
                UltraUi.vertical(g, x, y, w, h, 0xC06BF08A, 0xC01F9E4B);
                // The sheen covers 40% of the height but never less than one pixel: 10 high gives
                // 4, 2 high gives 1.
                UltraUi.vertical(g, x, y, w, Math.max(1.0F, h * 0.4F), 0x60FFFFFF, 0x00FFFFFF); // the sheen
                // the side edges
                UltraUi.vertical(g, x, y, 1, h, 0xFFB8FFC2, 0xFF38E04B);
                // The right edge sits at x + w - 1 so both edges lie inside the zone rather than
                // beyond it.
                UltraUi.vertical(g, x + w - 1, y, 1, h, 0xFFB8FFC2, 0xFF38E04B);
            } else {
                UltraUi.vertical(g, x, y, w, h, 0x0838E04B, 0x5038E04B);
            }
        });
    }

    /**
     * A small marker: a glow, a dark outline and a face that brightens toward its middle, drawn around
     * the integer box so it lands exactly where the game placed it.
     */
    public static boolean marker(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Both sides must exceed 20 to decline, so a long thin 30 by 4 bar is still drawn as a
        // marker.
        if (w > 20 && h > 20) {
            return false; // too large for a marker - left to the game
        }
        DmzLook.hit(DmzLook.Hook.GAME_MARK);
        // The game's alpha is dropped: the face is always opaque and the glow uses its own alpha
        // of 88.
        int rgb = colour & 0xFFFFFF;
        int bright = 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, 0.55F);
        UltraUi.batch(g, () -> {
            UltraUi.glow(g, x + w / 2.0F, y + h / 2.0F, Math.max(w, h) * 0.7F, UltraUi.argb(88, rgb));
            UltraUi.vertical(g, x - 1, y - 1, w + 2, h + 2, 0xD0000000, 0xD0000000); // the outline
            // A box at least as tall as it is wide brightens toward its vertical middle, a wider
            // one toward its horizontal middle; a 6 by 4 marker splits at x + 3.
            if (h >= w) {
                UltraUi.vertical(g, x, y, w, h / 2.0F, 0xFF000000 | rgb, bright);
                UltraUi.vertical(g, x, y + h / 2.0F, w, h - h / 2.0F, bright, 0xFF000000 | rgb);
            } else {
                UltraUi.horizontal(g, x, y, w / 2.0F, h, 0xFF000000 | rgb, bright);
                UltraUi.horizontal(g, x + w / 2.0F, y, w - w / 2.0F, h, bright, 0xFF000000 | rgb);
            }
        });
        return true;
    }

    /**
     * A ring drawn as real arcs: a soft outer bloom and a band that is lighter on its inner edge. A colour
     * with no alpha is drawn opaque.
     */
    public static void ring(GuiGraphics g, int cx, int cy, int radius, int colour) {
        DmzLook.hit(DmzLook.Hook.GAME_RING);
        // colour >>> 24 yields the alpha as 0 to 255; zero is taken as opaque, so 0x00FF0000 and
        // 0xFFFF0000 draw the same ring.
        int alpha = colour >>> 24 == 0 ? 0xFF : colour >>> 24;
        int rgb = colour & 0xFFFFFF;

        // centred on its own pixel with a true radius
        float fx = cx + 0.5F;
        float fy = cy + 0.5F;
        // A radius of zero or less is drawn as radius 1.
        float r = Math.max(1.0F, radius);
        // The band's inner edge uses this lighter core, the outer edge the plain colour, both at
        // the resolved alpha.
        int core = UltraUi.argb(alpha, UltraUi.mix(rgb, 0xFFFFFF, 0.45F));
        int body = UltraUi.argb(alpha, rgb);

        // The two arcs span 0 to 2π, a full circle; the bloom's alpha is scaled to 80/255 of the
        // ring's, so alpha 255 gives 80 and 128 gives 40.
        UltraUi.batch(g, () -> {
            // a soft bloom just outside the band
            UltraUi.arc(g, fx, fy, r + 1.0F, r + 1.0F, r + 4.5F, r + 4.5F,
                    0.0, 6.283185307179586, UltraUi.argb(alpha * 80 / 255, rgb), rgb);
            // the band itself
            UltraUi.arc(g, fx, fy, Math.max(0.0F, r - 1.0F), Math.max(0.0F, r - 1.0F), r + 1.0F, r + 1.0F,
                    0.0, 6.283185307179586, core, body);
        });
    }

    /** A thin lane / rail: a beam that brightens toward its middle. */
    private static void line(GuiGraphics g, int x, int y, int w, int h, int middle, int ends) {
        UltraUi.batch(g, () -> {
            // The ends fade down to alpha 0x18 and the middle rises to 0xE0, with the two halves
            // split at w / 2.0F so an odd width leaves no gap.
            UltraUi.horizontal(g, x, y, w / 2.0F, h, UltraUi.argb(0x18, ends), UltraUi.argb(0xE0, middle));
            UltraUi.horizontal(g, x + w / 2.0F, y, w - w / 2.0F, h, UltraUi.argb(0xE0, middle), UltraUi.argb(0x18, ends));
        });
    }
}
