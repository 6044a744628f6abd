/*
 * Draws themed glass widgets from UltraUi primitives: most public methods first set the given
 * theme with UltraUi.theme, then issue every shape inside one UltraUi.batch, in an order where
 * later shapes lie over earlier ones. Panels and dialogue windows share one header design: a
 * scissored head light, a rule split at its middle into two quads that fade toward the ends, a
 * diamond pin and an emblem near each end. The hexagon chart checks its point arrays and reports
 * whether it drew anything; the remaining methods draw unconditionally.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Glass panels and controls drawn in a theme's colours: panels, plates, dialogue windows, cards, the
 * six-point chart, buttons, icons, arrows, toggles and tabs.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzGlass {

    /**
     * The header's depth from the panel top: the header rule lies at y + 32 and y + 33, so a
     * backdrop starting at y + 33 begins just below it.
     */
    private static final int MANTLE = 33;

    private DmzGlass() {
    }

    /**
     * The accent taken 60% toward white and made opaque, used as the resting ink for glyphs.
     */
    private static int light(UltraUi.Theme theme) {
        return 0xFF000000 | UltraUi.mix(theme.accent, 0xFFFFFF, 0.6F);
    }

    /** An ordinary panel: the pane, its backdrop, and the header if it keeps one. */
    public static void panel(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h, boolean header) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            UltraUi.pane(g, x, y, w, h);
            // the backdrop starts under the header, or inset from the edge by an amount scaled to the panel
            int inset = (int) Math.max(3.0F, Math.min(8.0F, Math.min(w, h) / 9.0F)) + 1;
            int bodyTop = header ? y + MANTLE : y + inset;
            // The backdrop ends one inset above the foot: a 100-high headed panel with inset 9
            // gets a backdrop 100 - 9 - 33 = 58 high.
            UltraUi.backdrop(g, theme, x + 2, bodyTop, w - 4, y + h - inset - bodyTop);
            // A panel under 80 wide or 60 high still starts its backdrop at MANTLE when header is
            // true, but gets no header drawn.
            if (header && w >= 80 && h >= 60) {
                header(g, theme, x, y, w);
            }
        });
    }

    /** The header: a light under the top, a rule with a diamond pin in its middle, and an emblem at each end. */
    private static void header(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w) {
        float mid = x + w / 2.0F;
        headLight(g, theme, x, y, w, 32);

        int rule = UltraUi.argb(0xE0, theme.accent);
        // the rule: fading in from the left, fading out into the second colour toward the right
        UltraUi.shape(g, x + 8, y + 32, rule & 0xFFFFFF, mid, y + 32, rule,
                mid, y + 33, rule, x + 8, y + 33, rule & 0xFFFFFF);
        UltraUi.shape(g, mid, y + 32, rule, x + w - 8, y + 32, UltraUi.argb(0, theme.second),
                x + w - 8, y + 33, UltraUi.argb(0, theme.second), mid, y + 33, rule);
        // the diamond pin in the middle of the rule, and the emblems at its ends
        UltraUi.shape(g, mid, y + 30, 0xFFFFFFFF, mid + 2.6F, y + 32.5F, rule,
                mid, y + 35, UltraUi.argb(0xFF, theme.second), mid - 2.6F, y + 32.5F, rule);
        UltraUi.emblem(g, theme, x + 14.0F, y + 21.0F, 6.0F, 0xD8);
        UltraUi.emblem(g, theme, x + w - 14.0F, y + 21.0F, 6.0F, 0xD8);
    }

    /**
     * A soft light cast down from the top of a panel: a half-ellipse of the accent fading toward a mix of
     * the accent and second colour, clipped to the header's depth.
     */
    public static void headLight(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int depth) {
        // A header narrower than 24 or shallower than 6 gets no light.
        if (w < 24 || depth < 6) {
            return;
        }
        // The fan reaches 42% of the width, capped at 120: a 200-wide panel reaches 84, a 400-wide
        // one stops at 120.
        float reach = Math.min(w * 0.42F, 120.0F);
        // scissored to the region straight under the top so only the lower half of the fan shows
        UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + depth);
        // The arc is a full ellipse from a zero inner radius out to reach by depth - 1, fading
        // from the accent at alpha 0x56 to a transparent half mix of accent and second colour.
        UltraUi.arc(g, x + w / 2.0F, y + 1.0F, 0.0F, 0.0F, reach, depth - 1.0F, 0.0,
                6.283185307179586, UltraUi.argb(0x56, theme.accent), UltraUi.argb(0x00, UltraUi.mix(theme.accent, theme.second, 0.5F)));
        g.m_280618_();
    }

    /** A title plate, with emblems if asked. */
    public static void plate(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h, boolean emblems) {
        UltraUi.theme(theme);
        // With emblems off, null is passed in place of the theme.
        UltraUi.titlePlate(g, emblems ? theme : null, x, y, w, h);
    }

    /** A character's name plate: a glass socket under a title plate, with a rule fading out at both ends. */
    public static void namePlate(GuiGraphics g, UltraUi.Theme theme, int x, int y) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            // the socket below the plate
            UltraUi.glass(g, x + 7, y + 28, 127, 30, 4.0F, 0xE8);
            // the rule, fading to nothing at both ends
            int rule = UltraUi.argb(0x90, theme.second);
            // The rule runs from x + 24 to x + 117 and is split at their midpoint, 70.5, where it
            // is at full strength.
            UltraUi.shape(g, x + 24, y + 54, rule & 0xFFFFFF, x + 70.5F, y + 54, rule,
                    x + 70.5F, y + 55, rule, x + 24, y + 55, rule & 0xFFFFFF);
            UltraUi.shape(g, x + 70.5F, y + 54, rule, x + 117, y + 54, rule & 0xFFFFFF,
                    x + 117, y + 55, rule & 0xFFFFFF, x + 70.5F, y + 55, rule);
            // the plate comes last so it lies over the socket
            UltraUi.titlePlate(g, theme, x, y, 141, 32);
        });
    }

    /** The dialogue window: a pane with a header rule and emblems, and two insets below on a large window. */
    public static void dialogue(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            UltraUi.pane(g, x, y, w, h);
            // A fixed 66-high backdrop starts at y + 26, just below the header rule drawn at y +
            // 25.
            UltraUi.backdrop(g, theme, x + 2, y + 26, w - 4, 66);
            float mid = x + w / 2.0F;
            // The head light's depth of 25 matches the rule's row, so the light ends where the
            // rule begins.
            headLight(g, theme, x, y, w, 25);
            int rule = UltraUi.argb(0xE0, theme.accent);
            UltraUi.shape(g, x + 12, y + 25, rule & 0xFFFFFF, mid, y + 25, rule,
                    mid, y + 26, rule, x + 12, y + 26, rule & 0xFFFFFF);
            UltraUi.shape(g, mid, y + 25, rule, x + w - 12, y + 25, UltraUi.argb(0, theme.second),
                    x + w - 12, y + 26, UltraUi.argb(0, theme.second), mid, y + 26, rule);
            UltraUi.shape(g, mid, y + 23, 0xFFFFFFFF, mid + 2.6F, y + 25.5F, rule,
                    mid, y + 28, UltraUi.argb(0xFF, theme.second), mid - 2.6F, y + 25.5F, rule);
            // The emblems sit 18 in from each side at size 7, slightly larger than the panel
            // header's 6.
            UltraUi.emblem(g, theme, x + 18.0F, y + 14.0F, 7.0F, 0xD8);
            UltraUi.emblem(g, theme, x + w - 18.0F, y + 14.0F, 7.0F, 0xD8);
            // two side-by-side insets below the header area
            if (h > 110 && w > 200) {
                // Each inset takes half of the width less 7, truncated: at w = 300 each is 146
                // wide, the left ending at x + 148 and the right starting at x + 152, with the
                // same 2-pixel margin at both outer sides.
                int half = (w - 7) / 2;
                // Insets start at y + 95 and are h - 97 high, so they end 2 pixels above the foot.
                UltraUi.inset(g, x + 2, y + 95, half, h - 97);
                UltraUi.inset(g, x + w - 2 - half, y + 95, half, h - 97);
            }
        });
    }

    /** A quest panel: a pane that can run past the content on either side, with its backdrop. */
    public static void questPanel(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h,
            boolean flushLeft, boolean flushRight) {
        UltraUi.theme(theme);
        // a flush side runs the pane a margin past the content there
        int left = flushLeft ? x - 12 : x;
        int right = flushRight ? x + w + 12 : x + w;
        UltraUi.batch(g, () -> {
            UltraUi.pane(g, left, y, right - left, h);
            // The backdrop loses its 2-pixel margin on a flush left and shrinks by 2 instead of 4
            // when either side is flush; for example, flushLeft with w = 100 spans x to x + 98. It
            // leaves 9 pixels clear at the top and bottom.
            UltraUi.backdrop(g, theme, x + (flushLeft ? 0 : 2), y + 9,
                    w - (flushLeft || flushRight ? 2 : 4), h - 18);
        });
    }

    /** A card: a pane with its backdrop. */
    public static void card(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            UltraUi.pane(g, x, y, w, h);
            // The backdrop leaves 2 pixels at the sides and 8 at the top and bottom.
            UltraUi.backdrop(g, theme, x + 2, y + 8, w - 4, h - 16);
        });
    }

    /**
     * The six-point chart: a web out to the outer points, the filled value shape in the aura colour, and
     * frames and dots on both. Returns false if any point array is missing or has fewer than six points.
     */
    public static boolean hexagon(GuiGraphics g, UltraUi.Theme theme, int cx, int cy,
            float[] x, float[] y, float[] maxX, float[] maxY, int aura) {
        if (x == null || y == null || maxX == null || maxY == null
                || x.length < 6 || y.length < 6 || maxX.length < 6 || maxY.length < 6) {
            return false;
        }
        // All colours are worked out once, before the batch, and shared by every loop below.
        int webCore = 0xC40A0E18;
        int webRim = UltraUi.argb(0xB4, UltraUi.mix(0x121826, theme.tint, 0.5F));
        int ring = UltraUi.argb(0x40, UltraUi.mix(theme.accent, 0xFFFFFF, 0.2F));
        int frameA = UltraUi.argb(0xE0, UltraUi.mix(theme.accent, 0xFFFFFF, 0.3F));
        int frameB = UltraUi.argb(0xB0, theme.second);
        int fillCore = UltraUi.argb(0x38, aura);
        int fillRim = UltraUi.argb(0xA8, aura);
        int edge = 0xFF000000 | UltraUi.mix(aura, 0xFFFFFF, 0.4F);
        UltraUi.batch(g, () -> {
            // The web is six triangles fanned from the centre, each drawn as a four-corner shape
            // whose first and last corners are both the centre; n wraps 5 back to 0 to close the
            // web.
            for (int i = 0; i < 6; i++) {
                int n = (i + 1) % 6;
                UltraUi.shape(g, cx, cy, webCore, maxX[i], maxY[i], webRim,
                        maxX[n], maxY[n], webRim, cx, cy, webCore);
            }
            for (int i = 0; i < 6; i++) {
                int n = (i + 1) % 6;
                // the inner rings at a third and two thirds, and the spoke out to each point
                for (float part : new float[] {0.33333334F, 0.6666667F}) {
                    UltraUi.line(g, cx + (maxX[i] - cx) * part, cy + (maxY[i] - cy) * part,
                            cx + (maxX[n] - cx) * part, cy + (maxY[n] - cy) * part, 0.6F, ring, ring);
                }
                // Each spoke fades from transparent at the centre to the ring colour at its outer
                // point.
                UltraUi.line(g, cx, cy, maxX[i], maxY[i], 0.6F, ring & 0xFFFFFF, ring);
            }
            // The value shape is fanned the same way over the x and y points, faint at the centre
            // and strong at the rim, and lies over the web and rings drawn before it.
            for (int i = 0; i < 6; i++) {
                int n = (i + 1) % 6;
                UltraUi.shape(g, cx, cy, fillCore, x[i], y[i], fillRim,
                        x[n], y[n], fillRim, cx, cy, fillCore);
            }
            for (int i = 0; i < 6; i++) {
                int n = (i + 1) % 6;
                // Sides 0 and 1 are drawn in frameA, 3 and 4 in frameB, side 2 blends A to B and
                // side 5 blends B to A, so the colour is continuous at every shared point.
                UltraUi.line(g, maxX[i], maxY[i], maxX[n], maxY[n], 1.0F,
                        i < 3 ? frameA : frameB, i >= 2 && i != 5 ? frameB : frameA);
                UltraUi.line(g, x[i], y[i], x[n], y[n], 1.1F, edge, edge);
            }
            // Dots come last so they sit on top of both frames: small accent dots on the outer
            // points and larger white-cored dots on the values.
            for (int i = 0; i < 6; i++) {
                UltraUi.round(g, maxX[i], maxY[i], 0.0F, 1.3F, frameA, frameA);
                UltraUi.round(g, x[i], y[i], 0.0F, 1.7F, 0xFFFFFFFF, edge);
            }
        });
        return true;
    }

    /** A button, drawn selected when chosen. */
    public static void button(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h,
            boolean hovered, boolean chosen) {
        UltraUi.theme(theme);
        // chosen picks the selected look, otherwise the normal one; hovered is passed through
        // unchanged.
        UltraUi.button(g, x, y, w, h,
                chosen ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, hovered);
    }

    /** An icon button: a chip with a glyph on it, in red colours when it is a dangerous action. */
    public static void icon(GuiGraphics g, UltraUi.Theme theme, DmzGlyphs.Mark mark, int x, int y, int w, int h,
            boolean hovered, boolean danger) {
        UltraUi.theme(theme);
        // The red pair is set after the theme and before the chip and glyph are drawn.
        if (danger) {
            UltraUi.colours(0xFF6B6B, 0xC2333A);
        }
        UltraUi.batch(g, () -> {
            UltraUi.chip(g, x, y, w, h, hovered, false);
            // Hover wins over danger: a hovered danger icon is inked white, not pale red.
            int ink = hovered ? 0xFFFFFFFF : (danger ? 0xFFFF9A9A : light(theme));
            DmzGlyphs.draw(g, mark, x, y, w, h, ink,
                    0xFF000000 | UltraUi.mix(danger ? 0xC2333A : theme.second, 0xFFFFFF, 0.25F));
        });
    }

    /** An arrow button: the arrow glyph, with a glow behind it when hovered. */
    public static void arrow(GuiGraphics g, UltraUi.Theme theme, boolean left, int x, int y, int w, int h,
            boolean hovered) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            if (hovered) {
                // The hover glow reaches 0.9 of the larger side from the button's centre.
                UltraUi.glow(g, x + w / 2.0F, y + h / 2.0F, Math.max(w, h) * 0.9F, UltraUi.argb(0x60, theme.accent));
            }
            DmzGlyphs.draw(g, left ? DmzGlyphs.Mark.LEFT : DmzGlyphs.Mark.RIGHT, x, y, w, h,
                    hovered ? 0xFFFFFFFF : light(theme),
                    0xFF000000 | UltraUi.mix(theme.accent, theme.second, hovered ? 0.2F : 0.5F));
        });
    }

    /** A switch in the theme's colours. */
    public static void toggle(GuiGraphics g, UltraUi.Theme theme, int x, int y, int w, int h, boolean on, boolean hovered) {
        UltraUi.theme(theme);
        UltraUi.toggle(g, x, y, w, h, on, hovered);
    }

    /** A skill tab: a chip with a glyph, the glyph in dark ink when the tab is open. */
    public static void skillTab(GuiGraphics g, UltraUi.Theme theme, DmzGlyphs.Mark mark, int x, int y, int w,
            int h, boolean hovered, boolean open) {
        UltraUi.theme(theme);
        UltraUi.batch(g, () -> {
            // The chip is shifted 4 left and 1 down, 3 wider and 2 shorter than the tab's box.
            UltraUi.chip(g, x - 4, y + 1, w + 3, h - 2, hovered, open);
            // the open tab fills its chip, so its glyph takes dark ink to stay readable
            int ink = open ? 0xFF0B1220 : (hovered ? 0xFFFFFFFF : light(theme));
            int deep = open ? 0xFF1B2A44 : 0xFF000000 | UltraUi.mix(theme.second, 0xFFFFFF, 0.2F);
            // The glyph box is inset within the tab: 1 in from the left, 6 down, 6 narrower and 12
            // shorter.
            DmzGlyphs.draw(g, mark, x + 1, y + 6, w - 6, h - 12, ink, deep);
        });
    }

    /**
     * A tab drawn in a tile's theme: a chip with the tile's emblem. The first tab also lays a rail under
     * the whole row when the row is wider than the tab; the open tab gets a glow behind it and an
     * underline along its foot.
     */
    public static void tabTile(GuiGraphics g, UltraUi.Theme tile, int x, int y, int w, int h,
            boolean hovered, boolean open, boolean first, int span) {
        UltraUi.theme(tile);
        UltraUi.batch(g, () -> {
            // the rail under the row, fading out past both ends
            if (first && span > w) {
                int rail = 0x70A8B4CC;
                float ry = y + h / 2.0F;
                UltraUi.shape(g, x - 10, ry - 0.5F, rail & 0xFFFFFF, x + span * 0.5F, ry - 0.5F, rail,
                        x + span * 0.5F, ry + 0.5F, rail, x - 10, ry + 0.5F, rail & 0xFFFFFF);
                UltraUi.shape(g, x + span * 0.5F, ry - 0.5F, rail, x + span + 10, ry - 0.5F, rail & 0xFFFFFF,
                        x + span + 10, ry + 0.5F, rail & 0xFFFFFF, x + span * 0.5F, ry + 0.5F, rail);
            }
            if (open) {
                UltraUi.glow(g, x + w / 2.0F, y + h / 2.0F, w * 0.95F, UltraUi.argb(0x70, tile.accent));
            }
            UltraUi.chip(g, x, y, w, h, hovered || open, false);
            // the tile's emblem, dimmer at rest
            UltraUi.emblem(g, tile, x + w / 2.0F, y + h / 2.0F, Math.min(w, h) * 0.3F, hovered || open ? 0xFF : 0xC0);
            if (open) {
                // The underline is one pixel high at y + h - 2, starting 3 in from each side and
                // brightest at the tab's middle.
                int bar = UltraUi.argb(0xFF, UltraUi.mix(tile.accent, 0xFFFFFF, 0.4F));
                UltraUi.shape(g, x + 3, y + h - 2, bar & 0xFFFFFF, x + w / 2.0F, y + h - 2, bar,
                        x + w / 2.0F, y + h - 1, bar, x + 3, y + h - 1, bar & 0xFFFFFF);
                UltraUi.shape(g, x + w / 2.0F, y + h - 2, bar, x + w - 3, y + h - 2, bar & 0xFFFFFF,
                        x + w - 3, y + h - 1, bar & 0xFFFFFF, x + w / 2.0F, y + h - 1, bar);
            }
        });
    }
}
