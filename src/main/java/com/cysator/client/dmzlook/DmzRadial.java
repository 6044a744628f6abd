/*
 * Restyles the radial menu when its drawing is routed here. sector draws one ring segment of the
 * wheel from the mod's own colour array, reading hover state and animation progress out of that
 * colour. panelFill maps the list panel's flat fills, by exact colour value, onto themed UltraUi
 * shapes. Both report a DmzLook hook when they take over. sector returns false only for an
 * unusable colour array. panelFill falls back to the original fill when the look is off, the
 * colour is unknown or drawing throws, and brackets its work with pushPalette and popPalette.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;
import com.cysator.client.ui.UltraUi.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Re-skins the radial menu: the sectors of its wheel and the flat fills of
 * its list panel.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzRadial {

    private DmzRadial() {
    }

    /**
     * Clamps to 0..1, so unit(1.3f) is 1 and unit(-0.2f) is 0; this keeps phase in range whatever
     * colour comes in.
     */
    private static float unit(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * One sector of the wheel, or false to leave it to the mod when the colour
     * array is unusable. A sector with nothing visible is skipped but still
     * counts as handled.
     */
    public static boolean sector(GuiGraphics g, Theme th, float cx, float cy,
            float r0, float r1, float a0, float a1, float[] rgba) {
        // Indices 1 to 3 are read below, so a null or shorter array hands the draw back to the
        // caller.
        if (rgba == null || rgba.length < 4) return false;
        if (r1 <= r0 || rgba[3] <= 0.010f) return true; // nothing visible to draw

        // Hover is read from the colour itself: green must exceed blue by more than 0.001. For
        // phase, a hovered green of 0.46 gives (0.46-0.12)/0.34 = 1, and an unhovered blue of
        // 0.545 gives (0.545-0.13)/0.83 = 0.5.
        boolean hovered = rgba[1] > rgba[2] + 0.001f;
        // faint, unhovered sectors are drawn dimmed and without highlight
        boolean off = !hovered && rgba[3] < 0.5f;
        // how far the mod's colour animation has got, 0..1
        float phase = hovered ? unit((rgba[1] - 0.12f) / 0.34f)
                              : unit((rgba[2] - 0.13f) / 0.83f);

        // Hovered sectors take the theme's second colour; all others take its accent.
        int ember = hovered ? th.second : th.accent;
        final int body = ember;

        // UltraUi.arc is given radians, while a0 and a1 arrive in degrees.
        double a0r = Math.toRadians(a0), a1r = Math.toRadians(a1);
        // Dimmed sectors scale the body alpha to 60%, so a cap alpha of 220 becomes 132.
        float bodyA = off ? 0.6f : 1f;
        // All arcs go into one UltraUi batch, and each later arc (highlight, rim, inner line,
        // glow) is drawn after the body.
        UltraUi.batch(g, () -> {
            // body: a dark inner edge to a lighter outer edge, tinted by the theme
            int cap = UltraUi.argb((int) (220f * bodyA),
                    UltraUi.mix(0x080B13, body, 0.08f + 0.30f * phase));
            // Both body colours mix in more of the theme colour as phase grows: cap goes from 8%
            // to 38%, and stripe from 10% to 60%.
            int stripe = UltraUi.argb((int) (230f * bodyA),
                    UltraUi.mix(0x182032, body, 0.10f + 0.50f * phase));
            UltraUi.arc(g, cx, cy, r0, r0, r1, r1, a0r, a1r, cap, stripe);
            // faint highlight over the outer part of the band
            if (!off) {
                // The highlight covers the outer 42% of the band and stops 1.6 short of r1; r0 40
                // and r1 80 give a range of 63.2 to 78.4.
                float lip = r0 + (r1 - r0) * 0.58f;
                UltraUi.arc(g, cx, cy, lip, lip, r1 - 1.6f, r1 - 1.6f,
                        a0r, a1r, 0xFFFFFF, UltraUi.argb((int) (22f + 52f * phase), 0xFFFFFF));
            }
            // rim along the outer edge
            int rim = UltraUi.argb(off ? 72 : (int) (168f + 87f * phase),
                    UltraUi.mix(body, 0xFFFFFF, 0.20f + 0.50f * phase));
            // Rim alpha runs from 168 to 255 with phase, so it never leaves a byte; dimmed sectors
            // use 72.
            UltraUi.arc(g, cx, cy, r1 - 1.4f, r1 - 1.4f, r1, r1, a0r, a1r, rim, rim);
            // thin line along the inner edge
            int bottom = UltraUi.argb(off ? 48 : 120,
                    UltraUi.mix(body, 0x222A3A, 0.45f));
            UltraUi.arc(g, cx, cy, r0, r0, r0 + 1f, r0 + 1f, a0r, a1r, bottom, bottom);
            // glow outside the rim, growing with the animation
            if (phase > 0.02f) {
                // The glow reaches 3 + 6*phase beyond r1 with alpha 128*phase; it is skipped below
                // phase 0.02.
                UltraUi.arc(g, cx, cy, r1, r1, r1 + 3f + 6f * phase,
                        r1 + 3f + 6f * phase, a0r, a1r,
                        UltraUi.argb((int) (128f * phase), body), body);
            }
        });
        // Only a full draw counts as a hook hit; the early return for an invisible sector does
        // not.
        DmzLook.hit(DmzLook.Hook.RADIAL_SECTOR);
        return true;
    }

    /**
     * The radial menu list's flat fills, recognised by their colour and drawn
     * in the current theme; any other colour is filled as before.
     */
    public static void panelFill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // With the look off, the fill goes straight to g.m_280509_ unchanged and no palette is
        // pushed.
        if (!DmzLook.on()) { g.m_280509_(x0, y0, x1, y1, color); return; }
        int w = x1 - x0, h = y1 - y0;
        // The pop in finally matches this push, so the theme set below never outlasts the call,
        // even when drawing throws.
        UltraUi.pushPalette();
        try {
            Theme theme = DmzLook.theme();
            UltraUi.theme(theme);
            // Matching is by the exact ARGB int; a colour differing in any bit falls to default
            // and is filled unchanged.
            switch (color) {
            case -267119584 -> { // panel body
                DmzLook.hit(DmzLook.Hook.RADIAL_PANEL);
                UltraUi.pane(g, x0, y0, w, h);
            }
            // Nothing is drawn for the frame colour, so those pixels stay unpainted.
            case -16777216 -> {} // panel frame: left out
            case 822083583  -> { // title band: header light and an underline fading out to both ends
                // gx is the horizontal centre. Each half of the underline runs from 6 px in at one
                // end, where alpha is cleared by & 0xFFFFFF, to full gl at the centre, over the
                // row y1-1 to y1.
                float gx = x0 + w / 2f;
                UltraUi.batch(g, () -> {
                    // headLight gets h - 1 so it stops above the one-pixel underline.
                    DmzGlass.headLight(g, theme, x0, y0, w, h - 1);
                    int gl = UltraUi.argb(0xD0, theme.accent);
                    UltraUi.shape(g, x0 + 6, y1 - 1, gl & 0xFFFFFF, gx, y1 - 1, gl, gx, y1, gl, x0 + 6, y1, gl & 0xFFFFFF);
                    UltraUi.shape(g, gx, y1 - 1, gl, x1 - 6, y1 - 1, gl & 0xFFFFFF, x1 - 6, y1, gl & 0xFFFFFF, gx, y1, gl);
                });
            }
            // OR-ing 0xFF000000 forces full alpha onto the mixed theme colours.
            case -1056964609 -> UltraUi.vertical(g, x0, y0, w, h,
                    0xFF000000 | UltraUi.mix(theme.accent, 0xFFFFFF, 0.25f),
                    0xFF000000 | theme.second); // scrollbar thumb
            case -1 -> UltraUi.horizontal(g, x0, y0, w, h,
                    0xFF000000 | UltraUi.mix(theme.accent, 0xFFFFFF, 0.5f),
                    UltraUi.argb(64, theme.second)); // drop line
            case 1426063360 -> UltraUi.row(g, x0, y0, w, h, false, true); // hovered row
            case 872415231 -> UltraUi.row(g, x0, y0, w, h, true, false); // dragged row
            case  1090519039 -> UltraUi.vertical(g, x0, y0, w, h, 0xA0000000, 0xA0000000); // scrollbar track
            default         -> g.m_280509_(x0, y0, x1, y1, color);
            }
        } catch (RuntimeException e) {
            // A failure is reported, then the original fill is drawn so the list still shows.
            DmzLook.failed("the radial menu's list", e);
            g.m_280509_(x0, y0, x1, y1, color);
        } finally { UltraUi.popPalette(); }
    }
}
