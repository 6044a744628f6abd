/*
 * Draws the themed look of the client screens entirely out of coloured quads: panels, buttons,
 * bars, emblems, seals and background artwork are all broken down into calls to quad, which writes
 * four vertices into a buffer taken from the GuiGraphics. Colours come from a static palette.
 * theme, colours, panel, plate and popPalette replace that palette, so widgets drawn afterwards
 * pick up whichever accent was set last. A static batching counter lets the public drawers nest.
 * batch and beginBatch/endBatch raise the counter, and done issues its m_280262_ call only when
 * the counter is zero. Text helpers style strings with DMZ_FONT and pass certain colours through
 * ink before drawing.
 */
package com.cysator.client.ui;

import com.cysator.mixin.client.GuiGraphicsAccessor;
import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Shared drawing helpers for the ultra UI: themed panels, widgets and text.
 */
@OnlyIn(Dist.CLIENT)
public final class UltraUi {

    /** DragonMineZ game font. */
    public static final ResourceLocation DMZ_FONT =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    // Palette
    public static final int GOLD        = 0xFFFFD35A;
    /**
     * ink matches CYAN by exact value, so text drawn with it is recoloured from the current accent
     * rather than shown as this literal colour.
     */
    public static final int CYAN        = 0xFF20E0FF;
    public static final int WHITE       = 0xFFFFFFFF;
    public static final int MUTED       = 0xFF95A1B8;
    /**
     * labelColour returns LOCKED for DISABLED buttons.
     */
    public static final int LOCKED      = 0xFF6C7587;
    public static final int GREEN_TEXT  = 0xFF74F5A2;
    public static final int RED_TEXT    = 0xFFFF6B6B;
    /**
     * DARK_TEXT is the label colour for the bright ACCENT and SELECTED button faces.
     */
    public static final int DARK_TEXT   = 0xFF11141D;
    /**
     * ink puts BODY in place of one fixed light-grey input colour.
     */
    public static final int BODY        = 0xFFD5DCEC;

    // Accent, secondary and tint colours for each screen theme.
    public enum Theme {
        /**
         * Each constant holds three 24-bit RGB values with no alpha byte. Drawers add alpha with
         * argb or by OR-ing an alpha mask before use.
         */
        ULTRA(0x35E0FF, 0x8A5CFF, 0x0A1826),
        ANGEL(0xD6C8FF, 0x7FD4FF, 0x15122A),
        DIVINE(0xC77DFF, 0xFF5FA8, 0x1A0C28),
        TIME(0xEAF6FF, 0xFFD27A, 0x141A22),
        MULTIVERSE(0x5FA8FF, 0xFFC857, 0x091226),
        FORGE(0xFFB347, 0xFF6B3D, 0x1C1409),
        PARTY(0x6BFFA8, 0x35E0FF, 0x0A1C16),
        JOURNAL(0xFFB03B, 0xFF4D5E, 0x1F100C),
        SCOUTER(0x4CDB8D, 0xB8FF6A, 0x0A1C10),
        KI(0x3F9BFF, 0x7CFFE6, 0x081626),
        SAGA(0xFF5A4A, 0xFFD35A, 0x200C0C),
        SHENRON(0x2FBF71, 0xFFC857, 0x08180F);

        /**
         * accent and second feed the gradients and frames. tint is mixed into the glass body
         * colour of panels, panes, plates and banners.
         */
        public final int accent, second, tint;
        Theme(int accent, int second, int tint) {
            this.accent = accent; this.second = second; this.tint = tint;
        }
    }

    /**
     * Look selects one of the fixed face and frame colour sets in button. NORMAL is handled by
     * that switch's default branch and is the only look that gets the glowing underline.
     */
    public enum Look { NORMAL, SELECTED, ACCENT, DANGER, DISABLED }

    /**
     * Palette holds the colours actually drawn with. It is kept apart from theme so that colours
     * can install a custom accent pair while theme() still reports the last Theme stored.
     */
    private record Palette(int accent, int second, int tint) {}
    /**
     * theme and palette are static and shared by every caller, so any call that changes them
     * affects all later drawing until something changes them again.
     */
    private static Theme theme = Theme.ULTRA;
    private static Palette palette = new Palette(Theme.ULTRA.accent, Theme.ULTRA.second,
            Theme.ULTRA.tint);

    /**
     * No instances; all state is static.
     */
    private UltraUi() {}

    /**
     * A null argument falls back to ULTRA. The palette is rebuilt from the chosen Theme, which
     * discards any custom pair set through colours.
     */
    public static void theme(Theme next) {
        theme = next == null ? Theme.ULTRA : next;
        palette = new Palette(theme.accent, theme.second, theme.tint);
    }

    /** Apply a user-defined accent pair. */
    public static void colours(int accent, int second) {
        // The alpha bytes of both arguments are dropped, and theme is left unchanged. The tint is
        // derived rather than passed in: mix moves 86% of the way from the accent toward a fixed
        // base colour. For example, an accent red channel of 255 against a base red of 10 gives
        // (int) (255 - 245 * 0.86) = 44.
        palette = new Palette(accent & 0xFFFFFF, second & 0xFFFFFF,
                mix(accent, 0x0A0E18, 0.86f));
    }

    /**
     * Returns the last Theme stored by theme, panel, plate or popPalette, even if colours has
     * since replaced the palette.
     */
    public static Theme theme() {
        return theme;
    }

    // Geometry primitives
    private static int batching;
    /**
     * GLASS_TOP and GLASS_BOTTOM are the fixed ends of the glass body gradient. The top end is
     * usually passed through mix with the tint, which keeps only its RGB, so callers OR a new
     * alpha back on.
     */
    private static final int GLASS_TOP = 0xF4101624;
    private static final int GLASS_BOTTOM = 0xF406080E;

    /**
     * Alpha is clamped to 0..255, and the alpha byte already in rgb is discarded. So argb(300,
     * 0x80123456) gives 0xFF123456, and any negative alpha gives a fully transparent colour.
     */
    public static int argb(int alpha, int rgb) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Interpolates each RGB channel linearly, with amount clamped to 0..1. Each channel is
     * truncated toward zero, and the result carries no alpha byte, so callers must add one.
     * Example: mix(0x000000, 0xFFFFFF, 0.5f) gives 127 per channel (127.5 truncated), that is
     * 0x7F7F7F.
     */
    public static int mix(int from, int to, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int r = (int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Works like mix but also interpolates alpha. The >>> shift keeps alpha unsigned, so an alpha
     * of 0xF4 reads as 244 rather than a negative number. Example: blend(0x30000000, 0x58000000,
     * 0.5f) gives alpha 48 + (88 - 48) * 0.5 = 68.
     */
    private static int blend(int top, int bottom, float position) {
        float r = Math.max(0f, Math.min(1f, position));
        int alpha = (int) ((top >>> 24) + ((bottom >>> 24) - (top >>> 24)) * r);
        return (alpha << 24) | mix(top, bottom, r);
    }

    /** Maps the cyan and light-grey text colours to readable theme ink. */
    public static int ink(int colour) {
        // Only exact matches are remapped. CYAN becomes the current accent moved 30% toward white
        // at full alpha; any other value, including CYAN at a different alpha, passes through
        // unchanged.
        if (colour == CYAN) return 0xFF000000 | mix(palette.accent, 0xFFFFFF, 0.30f);
        if (colour == 0xFFD8E4D8) return BODY;
        return colour;
    }

    /** Group adjacent geometry into one managed draw. */
    public static void batch(GuiGraphics g, Runnable drawing) {
        // When a batch is already open, the drawing runs inline and the outer batch owns the
        // single managed draw. This is what lets public drawers call one another.
        if (batching > 0) { drawing.run(); return; }
        // The counter is raised before m_286007_ runs the drawing, so every done call inside the
        // drawing sees a non-zero count and skips its own m_280262_. The finally lowers the
        // counter again even if the drawing throws.
        batching++;
        try {
            g.m_286007_(drawing);
        } finally {
            batching--;
        }
    }

    /** Cross-widget variant for tight render loops; callers must pair it with endBatch. */
    public static void beginBatch(GuiGraphics g) {
        // Only the outermost begin issues m_280262_ and turns the accessor's managed flag on.
        // Nested begins just raise the counter.
        if (batching++ == 0) {
            g.m_280262_();
            ((GuiGraphicsAccessor) g).cysator$setManaged(true);
        }
    }

    public static void endBatch(GuiGraphics g) {
        // An end is ignored when the counter is already zero. Only the end that brings the counter
        // back to zero clears the managed flag and then calls m_280262_, in that order.
        if (batching <= 0 || --batching != 0) return;
        ((GuiGraphicsAccessor) g).cysator$setManaged(false);
        g.m_280262_();
    }

    /**
     * Every public drawer finishes with done. While batching is above zero it does nothing, so
     * geometry from many helpers builds up until the enclosing batch or endBatch completes.
     */
    private static void done(GuiGraphics g) {
        if (batching == 0) g.m_280262_();
    }

    /** A free quadrilateral whose vertices may have different colours. */
    private static void quad(GuiGraphics g, float x1, float y1, int c1,
                             float x2, float y2, int c2,
                             float x3, float y3, int c3,
                             float x4, float y4, int c4) {
        // The vertex order follows the winding, so clockwise and
        // counter-clockwise callers both produce a visible quad with
        // their colour mapping intact.
        float twiceArea = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1)
                + (x3 - x1) * (y4 - y1) - (x4 - x1) * (y3 - y1);
        // The pose matrix is read once here and handed to every vertex call of this quad, so all
        // four corners share the caller's current pose.
        var pose = g.m_280168_().m_85850_();
        var matrix = pose.m_252922_();
        // Every quad asks for the buffer of RenderType.m_285907_, so every shape in this class
        // shares that one render type.
        var buffer = g.m_280091_().m_6299_(RenderType.m_285907_());
        // twiceArea adds the cross products of triangles (1,2,3) and (1,3,4), which is twice the
        // signed area. For (0,0),(10,0),(10,10),(0,10) it is 100 + 100 = 200. That is positive, so
        // the corners go out in the order 4,3,2,1; a negative sum keeps 1,2,3,4.
        if (twiceArea < 0f) {
            vertex(buffer, matrix, x1, y1, c1);
            vertex(buffer, matrix, x2, y2, c2);
            vertex(buffer, matrix, x3, y3, c3);
            vertex(buffer, matrix, x4, y4, c4);
        } else {
            vertex(buffer, matrix, x4, y4, c4);
            vertex(buffer, matrix, x3, y3, c3);
            vertex(buffer, matrix, x2, y2, c2);
            vertex(buffer, matrix, x1, y1, c1);
        }
    }

    /**
     * Unpacks the ARGB int into separate red, green, blue and alpha values. The >>> 24 shift keeps
     * alpha in 0..255 for colours whose top bit is set.
     */
    private static void vertex(VertexConsumer buffer,
                               Matrix4f matrix, float x, float y, int argb) {
        buffer.m_252986_(matrix, x, y, 0f)
                .m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24)
                .m_5752_();
    }

    /**
     * Corner colours run clockwise from the top-left: tl, tr, br, bl. vertical and horizontal are
     * simply particular assignments of these four colours.
     */
    private static void rect(GuiGraphics g, float x, float y, float w, float h,
                             int tl, int tr, int br, int bl) {
        quad(g, x, y, tl, x + w, y, tr, x + w, y + h, br, x, y + h, bl);
    }

    /** Vertical gradient rectangle (top colour -> bottom colour). */
    public static void vertical(GuiGraphics g, float x, float y, float w, float h, int top, int bottom) {
        rect(g, x, y, w, h, top, top, bottom, bottom);
        done(g);
    }

    /** Horizontal gradient rectangle (left colour -> right colour). */
    public static void horizontal(GuiGraphics g, float x, float y, float w, float h, int left, int right) {
        rect(g, x, y, w, h, left, right, right, left);
        done(g);
    }

    /** Quad-backed line with gradient endpoints. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1,
                            float width, int from, int to) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length line is skipped because the normal computed next divides by length.
        if (length < 1.0e-4f) return;
        // (ox, oy) is the unit normal scaled to half the width, so the quad straddles the centre
        // line. A horizontal line from (0,0) to (10,0) with width 2 gives ox 0 and oy 1, covering
        // y from -1 to 1.
        float ox = -dy / length * width * 0.5f, oy = dx / length * width * 0.5f;
        quad(g, x0 + ox, y0 + oy, from, x1 + ox, y1 + oy, to,
                x1 - ox, y1 - oy, to, x0 - ox, y0 - oy, from);
        done(g);
    }

    /** Annular wedge. Angles are radians; outer/inner colours describe the band. */
    public static void arc(GuiGraphics g, float cx, float cy, float rx0, float ry0,
                           float rx1, float ry1, double from, double to, int inner, int outer) {
        // The segment count grows with arc length measured at the larger outer radius, roughly one
        // segment per 5 units, with a floor of 6. A full turn at radius 10 gives (int) (6.283 * 10
        // / 5) = 12; at radius 2 it gives 2, which is raised to 6.
        int segments = Math.max(6, (int) (Math.abs(to - from) * Math.max(rx1, ry1) / 5.0));
        for (int i = 0; i < segments; i++) {
            double a0 = from + (to - from) * i / segments;
            double a1 = from + (to - from) * (i + 1) / segments;
            float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            // Each segment spans the inner radii (rx0, ry0) out to the outer radii (rx1, ry1)
            // between two angles. Separate x and y radii allow ellipses, and zero inner radii
            // collapse the inner edge to the centre, which fills the wedge.
            quad(g, cx + cos0 * rx0, cy + sin0 * ry0, inner,
                    cx + cos1 * rx0, cy + sin1 * ry0, inner,
                    cx + cos1 * rx1, cy + sin1 * ry1, outer,
                    cx + cos0 * rx1, cy + sin0 * ry1, outer);
        }
        done(g);
    }

    public static void ring(GuiGraphics g, float cx, float cy, float r0, float r1,
                            int inner, int outer) {
        // A ring is a full-turn arc with equal x and y radii on each edge.
        arc(g, cx, cy, r0, r0, r1, r1, 0, Math.PI * 2, inner, outer);
    }

    /** Soft radial glow from an opaque centre colour to a transparent edge. */
    public static void glow(GuiGraphics g, float cx, float cy, float radius, int colour) {
        // An inner radius of zero gives a filled disc. The edge colour is the centre colour with
        // its alpha cleared, so the glow fades to transparent at radius.
        arc(g, cx, cy, 0, 0, radius, radius, 0, Math.PI * 2, colour, colour & 0x00FFFFFF);
    }

    /** Fill with 45-degree cut corners and a vertical gradient. */
    private static void cut(GuiGraphics g, float x, float y, float w, float h, float c,
                            int top, int bottom) {
        // The cut is clamped to between 0 and half the shorter side, so the top and bottom
        // chamfers never cross. A 20x10 fill asked for c = 8 gets c = 5.
        c = Math.max(0f, Math.min(c, Math.min(w, h) / 2f));
        // upper and lower are the gradient colours at the depths where the chamfers end, so the
        // top trapezoid, middle rectangle and bottom trapezoid join without a colour step. With c
        // = 5 and h = 10, both sit at position 0.5 and the middle band has zero height.
        int upper = blend(top, bottom, c / h);
        int lower = blend(top, bottom, 1f - c / h);
        quad(g, x + c, y, top, x + w - c, y, top, x + w, y + c, upper, x, y + c, upper);
        rect(g, x, y + c, w, h - 2f * c, upper, upper, lower, lower);
        quad(g, x, y + h - c, lower, x + w, y + h - c, lower,
                x + w - c, y + h, bottom, x + c, y + h, bottom);
    }

    /** Top wash inside a cut frame that fades to clear at {@code depth}. */
    private static void topLight(GuiGraphics g, float x, float y, float w, float c, float depth,
                                 int left, int right, int alphaLeft, int alphaRight) {
        // Washes that are too shallow or too narrow are skipped. That check, plus the clamp after
        // it, keeps depth - 1 and span positive for the divisions below.
        if (depth <= 1.5f || w <= 2f) return;
        c = Math.max(1f, Math.min(c, Math.min(depth, w / 2f)));
        float span = w - 2f;
        // kept is the share of alpha left at the chamfer's lower edge; alpha falls linearly from
        // full at y + 1 to zero at depth. in is how far the chamfer's top edge is indented along
        // the span, and it pulls the top corners' colour and alpha toward each other. Example:
        // depth 36, c 8, w 100 gives kept = 28 / 35 = 0.8, so with alpha 88 the chamfer's lower
        // corners get round(70.4) = 70.
        float kept = (depth - c) / (depth - 1f);
        float in = (c - 1f) / span;
        int tl = argb(Math.round(alphaLeft + (alphaRight - alphaLeft) * in), mix(left, right, in));
        int tr = argb(Math.round(alphaRight + (alphaLeft - alphaRight) * in), mix(left, right, 1f - in));
        int ml = argb(Math.round(alphaLeft * kept), left);
        int mr = argb(Math.round(alphaRight * kept), right);
        // The trapezoid beside the cut corners exists only when the cut is deeper than the
        // one-unit frame. Under it, the rectangle fades from ml and mr to fully clear at depth.
        if (c > 1f) {
            quad(g, x + c, y + 1f, tl, x + w - c, y + 1f, tr,
                    x + w - 1f, y + c, mr, x + 1f, y + c, ml);
        }
        if (depth > c) {
            rect(g, x + 1f, y + c, span, depth - c, ml, mr, argb(0, right), argb(0, left));
        }
    }

    /** One-pixel outline following the cut corners of {@link #cut}. */
    private static void cutFrame(GuiGraphics g, float x, float y, float w, float h, float c,
                                 int top, int bottom) {
        // The outline is one unit thick. Straight strips run between the cuts on all four sides,
        // then four corner quads fill the diagonals with the same upper and lower colours that cut
        // uses.
        float t = 1f;
        int upper = blend(top, bottom, c / h);
        int lower = blend(top, bottom, 1f - c / h);
        rect(g, x + c, y, w - 2f * c, t, top, top, top, top);
        rect(g, x + c, y + h - t, w - 2f * c, t, bottom, bottom, bottom, bottom);
        rect(g, x, y + c, t, h - 2f * c, upper, upper, lower, lower);
        rect(g, x + w - t, y + c, t, h - 2f * c, upper, upper, lower, lower);
        // d sets how far the inner edge of each diagonal corner strip is inset along the x and y
        // axes.
        float d = 1.42f;
        quad(g, x + c, y, top, x + c, y + d, top, x + d, y + c, upper, x, y + c, upper);
        quad(g, x + w - c, y, top, x + w, y + c, upper, x + w - d, y + c, upper, x + w - c, y + d, top);
        quad(g, x, y + h - c, lower, x + d, y + h - c, lower, x + c, y + h - d, bottom, x + c, y + h, bottom);
        quad(g, x + w, y + h - c, lower, x + w - c, y + h, bottom,
                x + w - c, y + h - d, bottom, x + w - d, y + h - c, lower);
    }

    /**
     * Passes the current theme to the overload. That overload calls theme(look), so any custom
     * pair set through colours is replaced by that theme's palette.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        panel(g, theme, x, y, w, h);
    }

    public static void panel(GuiGraphics g, Theme look, int x, int y, int w, int h) {
        // Setting the theme here is a lasting side effect: widgets drawn after this panel use its
        // palette.
        theme(look);
        Theme t = theme;
        batch(g, () -> {
            float c = 8f;
            // Layers are painted back to front: a drop shadow taller than the panel, a translucent
            // accent halo, a solid rim one unit out, then the glass body. Each outer layer's cut
            // grows with its margin so the chamfers stay parallel.
            cut(g, x - 4, y - 2, w + 8, h + 9, c + 3, 0x30000000, 0x58000000);
            cut(g, x - 2, y - 2, w + 4, h + 4, c + 1.5f,
                    argb(60, t.accent), argb(48, t.second));
            cut(g, x - 1, y - 1, w + 2, h + 2, c + .5f, 0xFF04050A, 0xFF04050A);
            cut(g, x, y, w, h, c, 0xF4000000 | mix(GLASS_TOP, t.tint, .55f), GLASS_BOTTOM);
            // wash sets the depth of the top light, and also the y of the centre rule and the top
            // of the area handed to motif.
            float wash = 36f;
            topLight(g, x, y, w, c, wash, t.accent, t.second, 88, 88);
            done(g);
            // The glow is clipped to one unit inside the frame so it stays within the chamfered
            // border. Each scissor call is closed with m_280618_ before the next region is set.
            scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
            glow(g, x + w / 2f, y + 6, Math.min(150f, w * .36f), argb(48, mix(t.accent, 0xFFFFFF, .4f)));
            done(g);
            g.m_280618_();
            scissor(g, x + 1, y + (int) wash, x + w - 1, y + h - 1);
            // motif receives only the area below the rule, so the background artwork never
            // overlaps the header band.
            motif(g, t, x + 1, y + (int) wash, w - 2, h - (int) wash - 1);
            g.m_280618_();
            float mid = x + w / 2f;
            float ly = y + wash;
            // The rule is two halves meeting at mid, each fading from transparent at its outer end
            // to alpha 224 at the centre. The quad after them is a small diamond at that centre
            // point.
            rect(g, x + 10, ly, mid - x - 10, 1, argb(0, t.accent), argb(224, t.accent),
                    argb(224, t.accent), argb(0, t.accent));
            rect(g, mid, ly, x + w - 10 - mid, 1, argb(224, t.accent), argb(0, t.second),
                    argb(0, t.second), argb(224, t.accent));
            quad(g, mid, ly - 2.5f, WHITE, mid + 3, ly + .5f, argb(255, t.accent),
                    mid, ly + 3.5f, argb(255, t.second), mid - 3, ly + .5f, argb(255, t.accent));
            // The frame, corner brackets and both emblems come last so they sit on top of the
            // glass, the wash and the motif.
            cutFrame(g, x, y, w, h, c, argb(216, mix(t.accent, 0xFFFFFF, .25f)),
                    argb(168, t.second));
            brackets(g, x, y, w, h, c, (0xFF000000 | mix(t.accent, 0xFFFFFF, .65f)));
            emblem(g, t, x + 20, y + 18f, 9f, 224);
            emblem(g, t, x + w - 20, y + 18f, 9f, 224);
            done(g);
        });
    }

    /** Clean recessed callout. */
    public static void pane(GuiGraphics g, int x, int y, int w, int h) {
        Palette t = palette;
        batch(g, () -> {
            // The corner cut scales with size: min(w, h) / 9 clamped to 3..8, the same formula
            // that paneCorner exposes. A 180x90 pane computes 10, which is clamped to 8.
            float c = Math.max(3f, Math.min(8f, Math.min(w, h) / 9f));
            cut(g, x - 3, y - 1, w + 6, h + 7, c + 2.5f, 0x28000000, 0x50000000);
            cut(g, x - 2, y - 2, w + 4, h + 4, c + 1.5f, argb(52, t.accent), argb(40, t.second));
            cut(g, x - 1, y - 1, w + 2, h + 2, c + .5f, 0xFF04050A, 0xFF04050A);
            cut(g, x, y, w, h, c, 0xF4000000 | mix(GLASS_TOP, t.tint, .55f), GLASS_BOTTOM);
            // The wash reaches the cut plus 30% of the height, with that extra capped at 30. Its
            // alpha is raised to make up for the part the chamfer takes, capped at 80. For a
            // 180x90 pane, wash = 8 + 27 = 35 and washTop = round(48 * 34 / 27) = 60.
            float wash = c + Math.min(30f, h * .3f);
            int washTop = Math.min(80, Math.round(48f * (wash - 1f) / Math.max(1f, wash - c)));
            topLight(g, x, y, w, c, wash, t.accent, t.second, washTop, washTop);
            cutFrame(g, x, y, w, h, c, argb(216, mix(t.accent, 0xFFFFFF, .25f)),
                    argb(160, t.second));
            brackets(g, x, y, w, h, c, 0xFF000000 | mix(t.accent, 0xFFFFFF, .65f));
            done(g);
        });
    }

    private static void brackets(GuiGraphics g, float x, float y, float w, float h,
                                 float c, int colour) {
        // Arms are at most 14 long and shrink to a quarter of the shorter side on small boxes.
        float arm = Math.min(14f, Math.min(w, h) / 4f);
        int faded = colour & 0x00FFFFFF;
        float d = 1.42f;
        // Bit 0 of corner picks the right side and bit 1 the lower side. The signs sx and sy
        // mirror the same three quads into each corner: a diagonal along the cut, then a
        // horizontal and a vertical arm that fade to the colour with its alpha cleared.
        for (int corner = 0; corner < 4; corner++) {
            boolean right = (corner & 1) != 0, low = (corner & 2) != 0;
            float sx = right ? -1 : 1, sy = low ? -1 : 1;
            float ox = right ? x + w : x, oy = low ? y + h : y;
            quad(g, ox + sx * c, oy, colour, ox + sx * c, oy + sy * d, colour,
                    ox + sx * d, oy + sy * c, colour, ox, oy + sy * c, colour);
            quad(g, ox + sx * c, oy, colour, ox + sx * (c + arm), oy, faded,
                    ox + sx * (c + arm), oy + sy, faded, ox + sx * c, oy + sy, colour);
            quad(g, ox, oy + sy * c, colour, ox + sx, oy + sy * c, colour,
                    ox + sx, oy + sy * (c + arm), faded, ox, oy + sy * (c + arm), faded);
        }
    }

    /** Tiny theme-specific heraldic mark, always mathematically generated. */
    public static void emblem(GuiGraphics g, Theme t, float cx, float cy, float s, int alpha) {
        // a and b are the two fills shared by every mark, and soft is a quarter-alpha accent.
        // Every coordinate below is a multiple of s around (cx, cy).
        int a = argb(alpha, mix(t.accent, 0xFFFFFF, .35f));
        int b = argb(alpha, t.second);
        int soft = argb(alpha / 4, t.accent);
        // A filled halo of radius 1.7 s that fades to clear is drawn under every mark.
        arc(g, cx, cy, 0, 0, s * 1.7f, s * 1.7f, 0, Math.PI * 2, soft, soft & 0x00FFFFFF);
        // Every Theme except ULTRA has its own case. ULTRA falls through to the default
        // four-pointed star.
        switch (t) {
            case ANGEL -> {
                arc(g, cx, cy - s * .55f, s * .62f, s * .2f, s * .95f, s * .38f,
                        0, Math.PI * 2, a, b);
                quad(g, cx, cy - s * .15f, a, cx + s * .42f, cy + s * .38f, b,
                        cx, cy + s * .95f, b, cx - s * .42f, cy + s * .38f, a);
            }
            case DIVINE -> {
                quad(g, cx, cy - s, a, cx + s * .42f, cy + s * .2f, b,
                        cx, cy + s * .9f, b, cx - s * .42f, cy + s * .2f, a);
                quad(g, cx - s * .62f, cy - s * .3f, a, cx - s * .3f, cy + s * .45f, b,
                        cx - s * .55f, cy + s * .9f, b, cx - s * .9f, cy + s * .4f, a);
                quad(g, cx + s * .62f, cy - s * .3f, a, cx + s * .9f, cy + s * .4f, a,
                        cx + s * .55f, cy + s * .9f, b, cx + s * .3f, cy + s * .45f, b);
            }
            case TIME -> {
                rect(g, cx - s * .7f, cy - s, s * 1.4f, s * .16f, a, a, a, a);
                rect(g, cx - s * .7f, cy + s * .84f, s * 1.4f, s * .16f, b, b, b, b);
                quad(g, cx - s * .55f, cy - s * .78f, a, cx + s * .55f, cy - s * .78f, a,
                        cx + s * .08f, cy, b, cx - s * .08f, cy, b);
                quad(g, cx - s * .08f, cy, a, cx + s * .08f, cy, a,
                        cx + s * .55f, cy + s * .78f, b, cx - s * .55f, cy + s * .78f, b);
            }
            case MULTIVERSE -> {
                // Twelve small diamonds sit on a circle of radius 0.9 s. They start at the top
                // (angle -π/2) and alternate between a and b around a ring inside them.
                for (int i = 0; i < 12; i++) {
                    double angle = Math.PI * 2 * i / 12 - Math.PI / 2;
                    float px = cx + (float) Math.cos(angle) * s * .9f;
                    float py = cy + (float) Math.sin(angle) * s * .9f;
                    float r = s * .14f;
                    int colour = i % 2 == 0 ? a : b;
                    quad(g, px, py - r, colour, px + r, py, colour,
                            px, py + r, colour, px - r, py, colour);
                }
                arc(g, cx, cy, s * .28f, s * .28f, s * .44f, s * .44f,
                        0, Math.PI * 2, b, a);
            }
            case FORGE -> {
                arc(g, cx, cy, s * .36f, s * .36f, s * .7f, s * .7f,
                        0, Math.PI * 2, b, a);
                // Eight tapered teeth radiate from 0.62 s out to s. (px, py) is the perpendicular
                // used for tooth width, narrowed to 70% at the outer end.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * 2 * i / 8;
                    float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                    float px = -dy * s * .16f, py = dx * s * .16f;
                    quad(g, cx + dx * s * .62f + px, cy + dy * s * .62f + py, a,
                            cx + dx * s + px * .7f, cy + dy * s + py * .7f, a,
                            cx + dx * s - px * .7f, cy + dy * s - py * .7f, a,
                            cx + dx * s * .62f - px, cy + dy * s * .62f - py, a);
                }
            }
            case JOURNAL -> {
                float base = cy + s * .3f;
                // The half disc covers angles π to 2π, where sine is negative, so it sits above
                // base because y grows downward. Five rays are spaced evenly across the same half
                // turn.
                arc(g, cx, base, 0, 0, s * .52f, s * .52f,
                        Math.PI, Math.PI * 2, a, b);
                for (int i = 0; i < 5; i++) {
                    double angle = Math.PI + Math.PI * (i + .5) / 5;
                    float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                    lineRaw(g, cx + dx * s * .68f, base + dy * s * .68f,
                            cx + dx * s * 1.02f, base + dy * s * 1.02f, 1.2f, a, a);
                }
                rect(g, cx - s, base + s * .08f, s * 2f, s * .14f, b, b, b, b);
            }
            case PARTY -> {
                // Three corner points form a triangle. They are joined by lines, and then a disc
                // is drawn on each point.
                float[][] at = {{0, -.7f}, {-.72f, .55f}, {.72f, .55f}};
                for (int i = 0; i < 3; i++) {
                    float[] p = at[i], q = at[(i + 1) % 3];
                    lineRaw(g, cx + p[0] * s, cy + p[1] * s,
                            cx + q[0] * s, cy + q[1] * s, 1.0f, b, b);
                }
                for (float[] p : at) arc(g, cx + p[0] * s, cy + p[1] * s, 0, 0, s * .3f, s * .3f,
                        0, Math.PI * 2, a, a);
            }
            case SCOUTER -> {
                // A small ring on the left and a four-sided lens with a translucent fill and four
                // outline strokes. A pointed shape and two short bars are drawn inside the lens.
                circle(g, cx - s * .62f, cy + s * .05f, s * .14f, s * .36f, a, b);
                // The lens fill uses two fifths and one fifth of the emblem alpha, so it stays
                // fainter than its outline.
                int glassTop = argb(alpha * 2 / 5, mix(t.accent, 0xFFFFFF, .35f));
                int glassLow = argb(alpha / 5, t.second);
                quad(g, cx - s * .22f, cy - s * .62f, glassTop, cx + s * .98f, cy - s * .44f, glassTop,
                        cx + s * .80f, cy + s * .50f, glassLow, cx - s * .22f, cy + s * .62f, glassLow);
                lineRaw(g, cx - s * .22f, cy - s * .62f, cx + s * .98f, cy - s * .44f, s * .14f, a, a);
                lineRaw(g, cx + s * .98f, cy - s * .44f, cx + s * .80f, cy + s * .50f, s * .14f, a, b);
                lineRaw(g, cx + s * .80f, cy + s * .50f, cx - s * .22f, cy + s * .62f, s * .14f, b, b);
                lineRaw(g, cx - s * .22f, cy + s * .62f, cx - s * .22f, cy - s * .62f, s * .14f, b, a);
                quad(g, cx + s * .02f, cy - s * .20f, a, cx + s * .30f, cy, a,
                        cx + s * .02f, cy + s * .20f, a, cx + s * .02f, cy, a);
                rect(g, cx + s * .40f, cy - s * .16f, s * .30f, s * .10f, b, b, b, b);
                rect(g, cx + s * .40f, cy + s * .06f, s * .20f, s * .10f, b, b, b, b);
            }
            case KI -> {
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * 2 * i / 8 + Math.PI / 8;
                    float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                    float reach = i % 2 == 0 ? 1f : .82f;
                    float px = -dy * s * .09f, py = dx * s * .09f;
                    // Each ray quad repeats its tip vertex, so it renders as a triangle from a
                    // base at 0.56 s to a point. The rays alternate between full reach and 0.82
                    // reach.
                    quad(g, cx + dx * s * .56f + px, cy + dy * s * .56f + py, b,
                            cx + dx * s * reach, cy + dy * s * reach, a,
                            cx + dx * s * reach, cy + dy * s * reach, a,
                            cx + dx * s * .56f - px, cy + dy * s * .56f - py, b);
                }
                // With r0 = 0 the first circle is a filled disc shading from white to a; the band
                // outside it spans 0.44 s to 0.54 s.
                circle(g, cx, cy, 0, s * .44f, argb(alpha, WHITE), a);
                circle(g, cx, cy, s * .44f, s * .54f, a, b);
            }
            case SAGA -> {
                // One bright kernel inside an eccentric aura, with four
                // four-point stars.
                int core = argb(alpha, mix(t.second, WHITE, .45f));
                circle(g, cx, cy, 0, s * .90f, b, b);
                circle(g, cx - s * .12f, cy - s * .14f, 0, s * .72f, core, b);
                circle(g, cx, cy, s * .78f, s * .90f, b,
                        argb(alpha, mix(t.second, t.accent, .55f)));
                int star = argb(alpha, mix(t.accent, 0x7A1008, .35f));
                // Each star is four kite quads meeting at the star's centre, with points at r =
                // 0.2 s and waist corners at w = 0.36 r.
                float[][] at = {{-.30f, -.28f}, {.30f, -.28f}, {-.30f, .30f}, {.30f, .30f}};
                for (float[] p : at) {
                    float px = cx + p[0] * s, py = cy + p[1] * s;
                    float r = s * .20f;
                    float w = r * .36f;
                    quad(g, px, py - r, star, px + w, py - w, star, px, py, star, px - w, py - w, star);
                    quad(g, px + r, py, star, px + w, py + w, star, px, py, star, px + w, py - w, star);
                    quad(g, px, py + r, star, px - w, py + w, star, px, py, star, px + w, py + w, star);
                    quad(g, px - r, py, star, px - w, py - w, star, px, py, star, px - w, py + w, star);
                }
            }
            case SHENRON -> {
                // Compact invocation ring plus serpent coils, generated from curves.
                circle(g, cx, cy, 0, s * .34f, argb(alpha, mix(t.second, WHITE, .50f)), b);
                // The coil sweeps 2.7π radians starting at 0.35π. Over its 14 segments the radius
                // grows from 0.5 s toward 0.96 s and the thickness from 0.1 s toward 0.2 s, so the
                // band spirals outward.
                int coils = 14;
                double from = Math.PI * .35, sweep = Math.PI * 2.7;
                for (int i = 0; i < coils; i++) {
                    double a0 = from + sweep * i / coils, a1 = from + sweep * (i + 1) / coils;
                    float r0 = s * (.50f + .46f * i / coils), r1 = s * (.50f + .46f * (i + 1) / coils);
                    float thick = s * (.10f + .10f * i / coils);
                    quad(g, cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0, a,
                            cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1, a,
                            cx + (float) Math.cos(a1) * (r1 + thick), cy + (float) Math.sin(a1) * (r1 + thick), a,
                            cx + (float) Math.cos(a0) * (r0 + thick), cy + (float) Math.sin(a0) * (r0 + thick), a);
                }
                double end = from + sweep;
                // The head sits at 1.05 s along the coil's end angle. (tx, ty) is the tangent at
                // that angle, and the head quad points along it with a white tip.
                float hx = cx + (float) Math.cos(end) * s * 1.05f, hy = cy + (float) Math.sin(end) * s * 1.05f;
                float tx = (float) -Math.sin(end), ty = (float) Math.cos(end);
                quad(g, hx - tx * s * .10f + ty * s * .20f, hy - ty * s * .10f - tx * s * .20f, a,
                        hx + tx * s * .36f, hy + ty * s * .36f, argb(alpha, WHITE),
                        hx - tx * s * .10f - ty * s * .20f, hy - ty * s * .10f + tx * s * .20f, a,
                        hx - tx * s * .16f, hy - ty * s * .16f, a);
            }
            default -> {
                // Four kites share a centre vertex coloured b. Each points along one axis to
                // distance s, with its waist at 0.2 s.
                float waist = s * .2f;
                quad(g, cx, cy - s, a, cx + waist, cy - waist, a, cx, cy, b, cx - waist, cy - waist, a);
                quad(g, cx + s, cy, a, cx + waist, cy + waist, a, cx, cy, b, cx + waist, cy - waist, a);
                quad(g, cx, cy + s, a, cx - waist, cy + waist, a, cx, cy, b, cx + waist, cy + waist, a);
                quad(g, cx - s, cy, a, cx - waist, cy - waist, a, cx, cy, b, cx - waist, cy + waist, a);
            }
        }
        done(g);
    }

    /**
     * Same geometry as line but without done, for use inside drawers that end with their own done
     * call.
     */
    private static void lineRaw(GuiGraphics g, float x0, float y0, float x1, float y1,
                                float width, int from, int to) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 1e-4f) return;
        float ox = -dy / length * width * .5f, oy = dx / length * width * .5f;
        quad(g, x0 + ox, y0 + oy, from, x1 + ox, y1 + oy, to,
                x1 - ox, y1 - oy, to, x0 - ox, y0 - oy, from);
    }

    /** Large, faint, generated theme artwork. */
    private static void motif(GuiGraphics g, Theme t, int x, int y, int w, int h) {
        // strong and second are faint fills. weak is the accent at zero alpha and serves as the
        // transparent end of fades.
        int strong = argb(30, t.accent);
        int weak = argb(0, t.accent);
        int second = argb(24, t.second);
        switch (t) {
            case ANGEL -> {
                float cx = x + w / 2f;
                for (int i = 0; i < 4; i++) {
                    // Four flattened arcs of growing radius open over the half turn 0..π, centred
                    // slightly above the top edge. Their alpha falls 38, 32, 26, 20.
                    float r = w * (.20f + i * .16f);
                    arc(g, cx, y - r * .25f, r, r * .62f, r + 1.2f, r * .62f + 1.2f,
                            0, Math.PI, argb(38 - i * 6, t.accent), argb(38 - i * 6, t.second));
                }
                glow(g, cx, y, w * .40f, argb(18, t.accent));
            }
            case DIVINE -> {
                // Thirteen rays fan out from a base 12 below the area, in 0.2-radian steps either
                // side of straight up. Each tip is a repeated vertex, so every ray is a triangle.
                // The centre ray has half-width 11 and reach 1.05 h; the outermost rays have
                // half-width 5 and reach 0.69 h.
                float cx = x + w / 2f, base = y + h + 12;
                for (int i = -6; i <= 6; i++) {
                    double angle = -Math.PI / 2 + i * .2;
                    float reach = h * (1.05f - Math.abs(i) * .06f);
                    float ex = cx + (float) Math.cos(angle) * reach * 1.6f;
                    float ey = base + (float) Math.sin(angle) * reach;
                    float half = 5f + (6 - Math.abs(i));
                    quad(g, cx - half, base, i % 2 == 0 ? strong : second,
                            cx + half, base, i % 2 == 0 ? strong : second,
                            ex, ey, weak, ex, ey, weak);
                }
                glow(g, cx, base, h * .75f, argb(26, t.second));
            }
            case TIME -> {
                // A clock face is centred 18 in from the right edge: two rings, 60 ticks with
                // every fifth longer and thicker, and two hands.
                float cx = x + w - 18f, cy = y + h * .55f, r = h * .62f;
                ring(g, cx, cy, r, r + 1.2f, strong, strong);
                ring(g, cx, cy, r * .72f, r * .72f + .8f, second, second);
                for (int i = 0; i < 60; i++) {
                    double angle = Math.PI * 2 * i / 60;
                    float inner = i % 5 == 0 ? r * .86f : r * .94f;
                    lineRaw(g, cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                            cx + (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r,
                            i % 5 == 0 ? 1.4f : .7f, strong, strong);
                }
                lineRaw(g, cx, cy, cx - r * .50f, cy - r * .38f, 1.4f, second, strong);
                lineRaw(g, cx, cy, cx - r * .10f, cy - r * .80f, 1.0f, second, strong);
            }
            case MULTIVERSE -> {
                // The generator is re-seeded with the same constant on every call, so the 70 star
                // positions are identical each frame. (seed >>> 33) % 1000 maps each step to one
                // of 1000 positions across the width or height.
                long seed = 0x9E3779B97F4A7C15L;
                for (int i = 0; i < 70; i++) {
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    float px = x + ((seed >>> 33) % 1000) / 1000f * w;
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    float py = y + ((seed >>> 33) % 1000) / 1000f * h;
                    // Every ninth star is larger and brighter, and every fourth uses the secondary
                    // colour.
                    float size = i % 9 == 0 ? 1.4f : .7f;
                    int colour = argb(i % 9 == 0 ? 112 : 56, i % 4 == 0 ? t.second : mix(t.accent, 0xFFFFFF, .5f));
                    rect(g, px, py, size, size, colour, colour, colour, colour);
                }
                float cx = x + w * .5f, cy = y + h * .5f;
                arc(g, cx, cy, w * .46f, h * .20f, w * .46f + 1, h * .20f + 1, 0, Math.PI * 2, strong, strong);
                arc(g, cx, cy, w * .30f, h * .42f, w * .30f + 1, h * .42f + 1, 0, Math.PI * 2, second, second);
            }
            case FORGE -> {
                int fine = argb(12, t.accent), bold = argb(26, t.accent);
                for (int gx = x + 6, n = 0; gx < x + w; gx += 8, n++) {
                    int colour = n % 5 == 0 ? bold : fine;
                    rect(g, gx, y, .6f, h, colour, colour, colour, colour);
                }
                for (int gy = y + 6, n = 0; gy < y + h; gy += 8, n++) {
                    int colour = n % 5 == 0 ? bold : fine;
                    rect(g, x, gy, w, .6f, colour, colour, colour, colour);
                }
            }
            case PARTY -> {
                // Three overlapping rings of radius 0.34 of the shorter side sit in a triangle
                // arrangement, alternating strong and second.
                float r = Math.min(w, h) * .34f, cx = x + w * .5f, cy = y + h * .56f;
                ring(g, cx, cy - r * .5f, r, r + 1.2f, strong, strong);
                ring(g, cx - r * .55f, cy + r * .4f, r, r + 1.2f, second, second);
                ring(g, cx + r * .55f, cy + r * .4f, r, r + 1.2f, strong, strong);
            }
            case SCOUTER -> {
                int scan = argb(10, t.accent);
                // Scan lines run every 6 units. Then six concentric rings spaced by step lose 4
                // alpha per ring down to a floor of 8.
                for (int gy = y + 3; gy < y + h; gy += 6) rect(g, x, gy, w, .6f, scan, scan, scan, scan);
                float cx = x + w * .70f, cy = y + h * .66f,
                        step = Math.max(14f, Math.min(w, h) * .17f);
                for (int i = 1; i <= 6; i++) {
                    int ringColour = argb(Math.max(8, 32 - i * 4),
                            i % 2 == 0 ? t.second : t.accent);
                    ring(g, cx, cy, step * i - .5f, step * i + .5f, ringColour, ringColour);
                }
                rect(g, x, cy - .3f, w, .6f, weak, strong, strong, weak);
                rect(g, cx - .3f, y, .6f, h, weak, weak, strong, strong);
                // ping is a 0..1 phase that repeats every 4200 of Util.m_137550_. The sweep ring
                // grows to the sixth ring's radius while its alpha falls from 48 to 0. At ping 0.5
                // it sits at radius 3 step with alpha 24.
                float ping = ((Util.m_137550_() % 4200) / 4200f);
                float reach = step * 6f * ping;
                int lit = argb((int) (48f * (1f - ping)), mix(t.accent, 0xFFFFFF, .3f));
                ring(g, cx, cy, Math.max(0, reach - 4), reach, lit & 0x00FFFFFF, lit);
                glow(g, cx, cy, step * .9f, argb(36, t.accent));
            }
            case KI -> {
                // time is Util.m_137550_ taken modulo 600000 and divided by 1000, so it wraps back
                // to zero periodically.
                float time = (Util.m_137550_() % 600000L) / 1000f;
                long seed = 0x2545F4914F6CDD1DL;
                // There is one streak per 9 units of width, with at least 8. Each streak takes
                // three generator steps: x, a length of 24..70 and a speed of 7..20.
                int streaks = Math.max(8, w / 9);
                for (int i = 0; i < streaks; i++) {
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    float px = x + ((seed >>> 33) % 1000) / 1000f * w;
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    float length = 24f + ((seed >>> 33) % 1000) / 1000f * 46f;
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    float speed = 7f + ((seed >>> 33) % 1000) / 1000f * 13f;
                    float travel = h + length;
                    // head rises at speed per unit of time, offset by 37 per streak so the streaks
                    // start staggered. It wraps after travelling h + length, so a streak fully
                    // leaves the top before it reappears at the bottom.
                    float head = y + h - ((time * speed + i * 37f) % travel);
                    int bright = argb(i % 3 == 0 ? 52 : 32, i % 2 == 0 ? t.accent : t.second);
                    // Each streak is two stacked rectangles: a head over 30% of its length that
                    // fades in, and a tail over 70% that fades out.
                    rect(g, px, head, 1.1f, length * .30f, weak, weak, bright, bright);
                    rect(g, px, head + length * .30f, 1.1f, length * .70f, bright, bright, weak, weak);
                }
                glow(g, x + w / 2f, y + h + 6, Math.max(w, h) * .55f, argb(32, t.accent));
            }
            case SAGA -> {
                // Seven fractional points form a zigzag from the lower left to the upper right,
                // joined by lines with alternating colours. The last point gets a larger, brighter
                // marker and a glow.
                float[][] steps = {{.10f, .90f}, {.34f, .74f}, {.20f, .54f}, {.52f, .44f},
                        {.78f, .56f}, {.70f, .28f}, {.92f, .12f}};
                for (int i = 0; i + 1 < steps.length; i++) {
                    lineRaw(g, x + steps[i][0] * w, y + steps[i][1] * h,
                            x + steps[i + 1][0] * w, y + steps[i + 1][1] * h,
                            1.2f, i % 2 == 0 ? strong : second,
                            i % 2 == 0 ? second : strong);
                }
                for (int i = 0; i < steps.length; i++) {
                    float px = x + steps[i][0] * w, py = y + steps[i][1] * h;
                    float r = i == steps.length - 1 ? 6f : 3.6f;
                    int colour = argb(i == steps.length - 1 ? 52 : 38,
                            i % 2 == 0 ? t.second : t.accent);
                    quad(g, px, py - r, colour, px + r, py, colour,
                            px, py + r, colour, px - r, py, colour);
                    // The halo ring keeps each marker's RGB but replaces its alpha with 0x14.
                    ring(g, px, py, r + 2f, r + 2.8f, (colour & 0x00FFFFFF) | 0x14000000,
                            (colour & 0x00FFFFFF) | 0x14000000);
                }
                glow(g, x + .92f * w, y + .12f * h, Math.min(w, h) * .36f, argb(28, t.second));
            }
            case SHENRON -> {
                float cx = x + w * .5f;
                glow(g, cx, y + h * .30f, Math.min(w, h) * .50f, argb(30, t.second));
                // Four half-ellipse arcs are stacked span = h / 3 apart and alternate their
                // opening side. Their starting angles alternate between -π/2 and π/2, so together
                // they form a winding line. Each has a 3.2-wide band fading outward and a 1-unit
                // band fading inward.
                float span = h / 3f;
                for (int i = 0; i < 4; i++) {
                    float cy = y + span * (i - .10f) + span * .5f;
                    boolean rightward = i % 2 == 0;
                    float rx = w * .42f, ry = span * .5f;
                    double from = rightward ? -Math.PI / 2 : Math.PI / 2;
                    int colour = argb(34 - i * 3, i % 2 == 0 ? t.accent : mix(t.accent, t.second, .5f));
                    arc(g, cx, cy, rx, ry, rx + 3.2f, ry + 3.2f,
                            from, from + Math.PI, colour, colour & 0x00FFFFFF);
                    arc(g, cx, cy, rx - 1, ry - 1, rx, ry,
                            from, from + Math.PI, colour & 0x00FFFFFF, colour);
                }
            }
            default -> {
                // Diagonal lines run every 16 units, starting at -h so the sweep also covers the
                // left corner. A large faint emblem sits in the lower right. ULTRA and JOURNAL
                // both land here.
                for (int i = -h; i < w; i += 16) {
                    lineRaw(g, x + i, y + h, x + i + h, y, .7f,
                            argb(18, t.accent), argb(0, t.second));
                }
                emblem(g, t, x + w - 34f, y + h - 30f, 46f, 22);
            }
        }
        done(g);
    }

    /** Dark glass backing for a slot grid. */
    public static void grid(GuiGraphics g, int x, int y, int w, int h) {
        Palette t = palette;
        batch(g, () -> {
            // Only a glass fill with a fixed cut of 3 and no frame.
            cut(g, x, y, w, h, 3, 0xE8000000 | mix(GLASS_TOP, t.tint, .5f), 0xE806080E);
        done(g);});
    }

    /**
     * Setting the theme is a lasting side effect, as in panel.
     */
    public static void plate(GuiGraphics g, Theme look, int x, int y, int w, int h) {
        theme(look);
        plate(g, x, y, w, h);
    }

    public static void plate(GuiGraphics g, int x, int y, int w, int h) {
        Palette t = palette;
        batch(g, () -> {
            cut(g, x - 1, y - 1, w + 2, h + 2, 4.5f, 0x70000000, 0x70000000);
            cut(g, x, y, w, h, 4f, 0xD8000000 | mix(GLASS_TOP, t.tint, .55f), 0xD806080E);
            // The top light fades from alpha 70 on the left to 20 on the right and reaches at most
            // 16 deep, or h - 1 on short plates.
            topLight(g, x, y, w, 4f, Math.min(16f, h - 1), t.accent, t.second, 70, 20);
            cutFrame(g, x, y, w, h, 4f, argb(192, mix(t.accent, 0xFFFFFF, .2f)),
                    argb(128, t.second));
            // A two-unit strip inset one unit from the left edge, running from accent to second,
            // spans all but 4 units at each end.
            rect(g, x + 1, y + 4, 2, h - 8, argb(255, t.accent), argb(255, t.accent),
                    argb(255, t.second), argb(255, t.second));
            done(g);
        });
    }

    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        Palette t = palette;
        batch(g, () -> {
            cut(g, x, y, w, h, 3, 0xD406080E, 0xD40A0E18);
            // A three-unit shade under the top edge fades to clear. The frame colours are pulled
            // 45% and 55% toward a fixed base, which keeps them dimmer than a plate's frame.
            rect(g, x + 1, y + 1, w - 2, 3, 0x50000000, 0x50000000, 0x00000000, 0x00000000);
            cutFrame(g, x, y, w, h, 3, argb(156, mix(t.accent, 0x1A2030, .45f)),
                    argb(112, mix(t.second, 0x1A2030, .55f)));
        done(g);});
    }

    public static void divider(GuiGraphics g, int x, int y, int w) {
        Palette t = palette;
        batch(g, () -> {
            // The bright accent on the left fades to near-clear secondary on the right, with a
            // one-unit shade line beneath it.
            rect(g, x, y, w, 1, argb(224, t.accent), argb(16, t.second),
                    argb(16, t.second), argb(224, t.accent));
            rect(g, x, y + 1, w, 1, 0x60000000, 0, 0, 0x60000000);
        done(g);});
    }

    /** Framed button face; see {@link #labelColour} for its text colour. */
    public static void button(GuiGraphics g, int x, int y, int w, int h,
                              Look look, boolean hovered) {
        Palette t = palette;
        batch(g, () -> {
        // The corner cut is h / 4 capped at 4, so a 20-tall button gets 4 and a 12-tall one gets
        // 3.
        float c = Math.min(4f, h / 4f);
        int top, bottom, frameTop, frameBottom;
        switch (look) {
            // hovered selects a lighter face in every look except DISABLED, which has no hover
            // variant.
            case SELECTED -> {
                top = 0xFF000000 | mix(t.accent, 0xFFFFFF, hovered ? .30f : .12f);
                bottom = 0xFF000000 | mix(t.accent, t.second, .55f);
                frameTop = 0xFFFFFFFF; frameBottom = 0xFF000000 | mix(t.second, 0, .25f);
            }
            case ACCENT -> {
                top = hovered ? 0xFFFFF0A8 : 0xFFFFE07A;
                bottom = hovered ? 0xFFF7B733 : 0xFFE39A16;
                frameTop = 0xFFFFF7D6; frameBottom = 0xFF8A5A08;
            }
            case DISABLED -> {
                top = 0xFF161A22; bottom = 0xFF10131A;
                frameTop = 0xFF2C3340; frameBottom = 0xFF222834;
            }
            case DANGER -> {
                top = hovered ? 0xFFF46A6E : 0xFFDD454A;
                bottom = hovered ? 0xFFB02A31 : 0xFF86171E;
                frameTop = 0xFFFFB4B6; frameBottom = 0xFF4A0B10;
            }
            default -> {
                top = 0xFF000000 | (hovered ? mix(0x1B2334, t.accent, .38f) : 0x1B2334);
                bottom = 0xFF000000 | (hovered ? mix(0x0C1019, t.second, .22f) : 0x0C1019);
                frameTop = 0xFF000000 | (hovered ? mix(t.accent, 0xFFFFFF, .45f)
                        : mix(t.accent, 0x222A3A, .50f));
                frameBottom = 0xFF000000 | (hovered ? t.second : mix(t.second, 0x1A2030, .62f));
            }
        }
        // The steps are: a shade copy one unit lower, the face, a sheen over the top 42% of the
        // height, and then the frame.
        cut(g, x, y + 1, w, h, c, 0x50000000, 0x50000000);
        cut(g, x, y, w, h, c, top, bottom);
        rect(g, x + c, y + 1, w - 2 * c, h * .42f, 0x26FFFFFF, 0x26FFFFFF,
                0x00FFFFFF, 0x00FFFFFF);
        cutFrame(g, x, y, w, h, c, frameTop, frameBottom);
        // NORMAL buttons get an underline 2 above the bottom that is bright at the centre and
        // clear at the ends. Hovering raises its alpha from 144 to 255.
        if (look == Look.NORMAL) {
            int glow = argb(hovered ? 255 : 144, t.accent);
            float mid = x + w / 2f;
            rect(g, x + c, y + h - 2, mid - x - c, 1, glow & 0x00FFFFFF, glow, glow,
                    glow & 0x00FFFFFF);
            rect(g, mid, y + h - 2, x + w - c - mid, 1, glow, glow & 0x00FFFFFF,
                    glow & 0x00FFFFFF, glow);
        }
        done(g);});
    }

    /** Label colour matching each button look. */
    public static int labelColour(Look look, boolean hovered) {
        // Pairs with button: dark text on the bright SELECTED and ACCENT faces, WHITE on NORMAL
        // and DANGER, and LOCKED on DISABLED.
        return switch (look) {
            case NORMAL, DANGER -> WHITE;
            case ACCENT, SELECTED -> DARK_TEXT;
            case DISABLED -> LOCKED;
        };
    }

    public static void row(GuiGraphics g, int x, int y, int w, int h,
                           boolean selected, boolean hovered) {
        // A row that is neither selected nor hovered draws nothing.
        if (!selected && !hovered) return;
        Palette t = palette;
        batch(g, () -> {
        if (selected) {
            rect(g, x, y, w, h, argb(200, mix(t.accent, 0x10141E, .45f)),
                    argb(48, t.second), argb(48, t.second),
                    argb(200, mix(t.accent, 0x10141E, .55f)));
            // A two-unit left marker running from white to the accent, and a fading bottom rule,
            // mark the selected row.
            rect(g, x, y, 2, h, WHITE, WHITE, argb(255, t.accent), argb(255, t.accent));
            rect(g, x, y + h - 1, w, 1, argb(192, t.accent), argb(0, t.second),
                    argb(0, t.second), argb(192, t.accent));
        } else {
            rect(g, x, y, w, h, argb(56, t.accent), argb(8, t.second),
                    argb(8, t.second), argb(56, t.accent));
        }
        done(g);});
    }

    /** Scroll rail with its handle. */
    public static void scrollbar(GuiGraphics g, int x, int y, int h,
                                 int handleY, int handleH) {
        Palette t = palette;
        batch(g, () -> {
        // The rail and the handle are both 3 wide. handleY and handleH are absolute, so the caller
        // computes the handle's position and size.
        rect(g, x, y, 3, h, 0xA0000000, 0xA0000000, 0xA0000000, 0xA0000000);
        rect(g, x, handleY, 3, handleH, argb(255, mix(t.accent, 0xFFFFFF, .20f)),
                argb(255, t.accent), argb(255, t.second), argb(255, t.second));
        done(g);});
    }

    /** Framed bevelled progress bar. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int colour) {
        Palette t = palette;
        batch(g, () -> {
        rect(g, x, y, w, h, 0xFF05070C, 0xFF05070C, 0xFF05070C, 0xFF05070C);
        rect(g, x + 1, y + 1, w - 2, h - 2, 0xFF10141E, 0xFF10141E, 0xFF0A0D14, 0xFF0A0D14);
        // fraction is clamped to 0..1 and scaled to the inner width: w = 102 with fraction 0.5
        // fills 50 units. At 0, only the well and the frame are drawn.
        float filled = (w - 2) * Math.max(0, Math.min(1, fraction));
        if (filled > 0) {
            int rgb = colour & 0x00FFFFFF;
            int dark = 0xFF000000 | mix(rgb, 0, .45f);
            int bright = 0xFF000000 | mix(rgb, 0xFFFFFF, .15f);
            // The fill runs from a 45% darkened colour at the left to a slightly brightened one at
            // the right. A sheen covers the top 40% of the height (at least 1 unit), and a bright
            // tip up to 2 wide marks the fill's leading edge.
            rect(g, x + 1, y + 1, filled, h - 2, dark, bright, bright, dark);
            rect(g, x + 1, y + 1, filled, Math.max(1, (h - 2) * .4f),
                    0x50FFFFFF, 0x70FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
            rect(g, x + 1 + Math.max(0, filled - 2), y + 1, Math.min(2, filled), h - 2,
                    0x00FFFFFF, 0xD0FFFFFF, 0xD0FFFFFF, 0x00FFFFFF);
        }
        // The frame is drawn last, as four separate 1-unit strips, so it covers the fill's edges.
        int frame = argb(176, mix(t.accent, 0x2A3140, .55f));
        rect(g, x, y, w, 1, frame, frame, frame, frame);
        rect(g, x, y + h - 1, w, 1, frame, frame, frame, frame);
        rect(g, x, y, 1, h, frame, frame, frame, frame);
        rect(g, x + w - 1, y, 1, h, frame, frame, frame, frame);
        done(g);});
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // A half-open test: the left and top edges count as inside and the right and bottom edges
        // do not, so adjacent boxes never both claim a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Enable a scissor over the given UI rectangle after applying the current pose. */
    public static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Both corners go through the current pose before use, so the clip follows any translation
        // or scale. The first corner is floored and the second ceiled, so fractional results widen
        // the clip rather than cut into the area.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        Vector4f a = pose.transform(new Vector4f(x1, y1, 0f, 1f));
        Vector4f b = pose.transform(new Vector4f(x2, y2, 0f, 1f));
        g.m_280588_((int) Math.floor(a.x()), (int) Math.floor(a.y()),
                (int) Math.ceil(b.x()), (int) Math.ceil(b.y()));
    }

    // Text
    /** Text styled with the DragonMineZ font. */
    public static MutableComponent dmz(String text) {
        // Every text helper goes through one of these two overloads, so drawn and measured text
        // use the same font.
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
    }

    public static MutableComponent dmz(Component text) {
        return text.m_6881_().m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // The colour passes through ink, so CYAN text follows the current accent.
        TextUtil.drawStringWithBorder(g, font, dmz(text), x, y, ink(color));
    }

    public static void centered(GuiGraphics g, Font font, Component text, int centreX, int y, int color) {
        TextUtil.drawCenteredStringWithBorder(g, font, dmz(text), centreX, y, ink(color));
    }

    /** Unbordered text; the colour is mapped through {@link #ink}. */
    public static void plain(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.m_280614_(font, dmz(text), x, y, ink(color), false);
    }

    public static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        // Widths under 10 are raised to 10.
        return font.m_92923_(dmz(text), Math.max(10, width));
    }

    /** Wrap and render a paragraph, returning the y below its last line. */
    public static int paragraph(GuiGraphics g, Font font, Component text, int x, int y,
                                int width, int maxY, int color) {
        // Lines advance by 10, and a line is drawn only if y + 9 is at most maxY; the rest is
        // dropped. Example: y = 100 and maxY = 118 draw one line (109 <= 118), then stop at 110
        // because 119 > 118, and 110 is returned.
        int shown = ink(color);
        for (FormattedCharSequence line : wrap(font, text, width)) {
            if (y + 9 > maxY) break;
            g.m_280649_(font, line, x, y, shown, false);
            y += 10;
        }
        return y;
    }

    public static int width(Font font, Component text) {
        return font.m_92852_(dmz(text));
    }

    public static Component fit(Font font, Component text, int maxWidth) {
        // Text that already fits comes back unchanged, with its style. Otherwise characters are
        // removed from the end until the text plus ".." fits or one character is left. Trailing
        // spaces are then stripped, and a plain literal is returned without the original style.
        if (width(font, text) <= maxWidth) return text;
        String s = text.getString();
        // Each candidate is measured through dmz, so the width matches how the text helpers draw
        // it.
        while (s.length() > 1 && font.m_92852_(dmz(s + "..")) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return Component.m_237113_(s.stripTrailing() + "..");
    }

    /** Stack of saved themes and palettes; pushes beyond its size are counted
     *  but not restored. */
    private static final Theme[] SAVED_THEMES = new Theme[8];
    /**
     * saved also counts pushes past the eighth, so pushes and pops stay paired. After 10 pushes,
     * the first two pops only decrement, and the third restores slot 7.
     */
    private static final Palette[] SAVED_PALETTES = new Palette[8];
    private static int saved;

    public static void pushPalette() {
        // Theme and palette are saved together, so a custom pair set through colours is restored
        // exactly.
        if (saved < SAVED_THEMES.length) {
            SAVED_THEMES[saved] = theme;
            SAVED_PALETTES[saved] = palette;
        }
        saved++;
    }

    public static void popPalette() {
        // Pops with nothing saved are ignored.
        if (saved <= 0) return;
        saved--;
        if (saved < SAVED_THEMES.length) {
            theme = SAVED_THEMES[saved];
            palette = SAVED_PALETTES[saved];
        }
    }

    /**
     * Both read the palette, so they reflect any colours override, and both return RGB without an
     * alpha byte.
     */
    public static int accent()  { return palette.accent; }
    public static int second()  { return palette.second; }

    /** Smoothstep easing. */
    public static float ease(float t) {
        // Clamped smoothstep: 0.5 maps to 0.5, and 0.25 maps to 0.0625 * 2.5 = 0.15625.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Ease-out cubic. */
    public static float easeOut(float t) {
        // With the input clamped, t = 0.5 gives 1 - 0.125 = 0.875, so progress comes early in the
        // range.
        t = 1 - Math.max(0, Math.min(1, t));
        return 1 - t * t * t;
    }

    /** Public quad hook (see {@link #quad}). */
    public static void shape(GuiGraphics g, float x1, float y1, int c1,
                             float x2, float y2, int c2, float x3, float y3, int c3,
                             float x4, float y4, int c4) {
        // Unlike quad, this ends with done, so it works outside a batch as well.
        quad(g, x1, y1, c1, x2, y2, c2, x3, y3, c3, x4, y4, c4);
        done(g);
    }

    /** Low-alpha themed artwork clipped to the given area. */
    public static void backdrop(GuiGraphics g, Theme look, int x, int y, int w, int h) {
        // A null theme, or an area smaller than 8 on either side, draws nothing.
        if (look == null || w < 8 || h < 8) return;
        final int left = x, top = y, width = w, height = h;
        batch(g, () -> {
            // The scissor covers exactly the given area and is closed with m_280618_ inside the
            // same batch.
            scissor(g, left, top, left + width, top + height);
            motif(g, look, left, top, width, height);
            g.m_280618_();
        });
    }

    /** Translucent glass fill with a theme frame. */
    public static void glass(GuiGraphics g, int x, int y, int w, int h,
                             float corner, int alpha) {
        Palette t = palette;
        batch(g, () -> {
            // Only the fill takes the caller's alpha. The frame always uses the fixed alphas 192
            // and 128.
            cut(g, x, y, w, h, corner, argb(alpha, mix(GLASS_TOP, t.tint, .55f)),
                    argb(alpha, 0x06080E));
            cutFrame(g, x, y, w, h, corner, argb(192, mix(t.accent, 0xFFFFFF, .20f)),
                    argb(128, t.second));
            done(g);
        });
    }

    /** Title placard: dark glass, theme frame, tapered rules and optional
     *  emblems at both ends. */
    public static void titlePlate(GuiGraphics g, Theme mark, int x, int y, int w, int h) {
        Palette t = palette;
        batch(g, () -> {
            // The corner cut is h / 5 clamped to 2..4.
            float c = Math.max(2f, Math.min(4f, h / 5f));
            float mid = x + w / 2f;
            cut(g, x, y + 1, w, h, c, 0x50000000, 0x50000000);
            // The body colour is the tinted glass moved a further 16% toward the accent.
            cut(g, x, y, w, h, c, 0xF2000000 | mix(mix(GLASS_TOP, t.tint, .55f), t.accent, .16f),
                    0xF206080E);
            // A top light in two halves, brightest at the centre line, fades downward over 62% of
            // the height.
            float lit = h * .62f;
            rect(g, x + c, y + 1, mid - x - c, lit, argb(20, t.accent), argb(96, t.accent),
                    argb(0, t.accent), argb(0, t.accent));
            rect(g, mid, y + 1, x + w - c - mid, lit, argb(96, t.accent), argb(20, t.second),
                    argb(0, t.second), argb(0, t.accent));
            cutFrame(g, x, y, w, h, c, argb(216, mix(t.accent, 0xFFFFFF, .25f)), argb(160, t.second));
            float ly = y + h - 3f;
            rect(g, x + 5, ly, mid - x - 5, 1, argb(0, t.accent), argb(224, t.accent), argb(224, t.accent), argb(0, t.accent));
            rect(g, mid, ly, x + w - 5 - mid, 1, argb(224, t.accent), argb(0, t.second), argb(0, t.second), argb(224, t.accent));
            quad(g, mid, ly - 1.8f, WHITE, mid + 2.2f, ly + .5f, argb(255, t.accent),
                    mid, ly + 2.8f, argb(255, t.second), mid - 2.2f, ly + .5f, argb(255, t.accent));
            // Emblems are skipped when mark is null or the plate is narrower than 60. Their size
            // is 26% of the height, capped at 5.
            if (mark != null && w >= 60) {
                float size = Math.min(5f, h * .26f);
                emblem(g, mark, x + 4f + size * 1.4f, y + h / 2f - .5f, size, 200);
                emblem(g, mark, x + w - 4f - size * 1.4f, y + h / 2f - .5f, size, 200);
            }
            done(g);
        });
    }

    /** Clean active/inactive theme button. Selected state is a full accent face. */
    public static void chip(GuiGraphics g, int x, int y, int w, int h,
                            boolean lit, boolean chosen) {
        Palette t = palette;
        batch(g, () -> {
        // The corner cut is a quarter of the shorter side clamped to 1.5..3.5. chosen uses the
        // filled accent face, and lit brightens either state.
        float c = Math.max(1.5f, Math.min(3.5f, Math.min(w, h) / 4f));
        int top, bottom, frameTop, frameBottom;
        if (chosen) {
            top = 0xFF000000 | mix(t.accent, 0xFFFFFF, lit ? .30f : .12f);
            bottom = 0xFF000000 | mix(t.accent, t.second, .55f);
            frameTop = WHITE; frameBottom = 0xFF000000 | mix(t.second, 0, .25f);
        } else {
            top = 0xFF000000 | (lit ? mix(0x1B2334, t.accent, .42f) : 0x1B2334);
            bottom = 0xFF000000 | (lit ? mix(0x0C1019, t.second, .26f) : 0x0C1019);
            frameTop = 0xFF000000 | (lit ? mix(t.accent, 0xFFFFFF, .45f)
                    : mix(t.accent, 0x222A3A, .42f));
            frameBottom = 0xFF000000 | (lit ? t.second : mix(t.second, 0x1A2030, .58f));
        }
        cut(g, x, y + 1, w, h, c, 0x50000000, 0x50000000);
        cut(g, x, y, w, h, c, top, bottom);
        rect(g, x + c, y + 1, w - 2 * c, h * .42f, 0x24FFFFFF, 0x24FFFFFF,
                0x00FFFFFF, 0x00FFFFFF);
        cutFrame(g, x, y, w, h, c, frameTop, frameBottom);
        done(g);});
    }

    /** Switch with a theme-coloured track when on and a sliding knob. */
    public static void toggle(GuiGraphics g, int x, int y, int w, int h,
                              boolean on, boolean hovered) {
        Palette t = palette;
        batch(g, () -> {
        // The corner cut is 40% of the height, capped at 4.
        float c = Math.min(h * .40f, 4f);
        cut(g, x, y + 1, w, h, c, 0x50000000, 0x50000000);
        if (on) cut(g, x, y, w, h, c, 0xFF000000 | mix(t.accent, 0x0C1019, .45f),
                0xFF000000 | mix(t.second, 0x0C1019, .64f));
        else cut(g, x, y, w, h, c, 0xFF10141D, 0xFF0A0D14);
        int frameTop = on ? mix(t.accent, 0xFFFFFF, hovered ? .6f : .3f)
                : hovered ? 0x5A6578 : 0x363F50;
        cutFrame(g, x, y, w, h, c, 0xFF000000 | frameTop, 0xFF000000 | (on ? t.second : 0x242B38));
        // The knob is square with side h - 4. It sits 2 in from the left edge when off and from
        // the right edge when on; for example h = 12 and w = 28 when on give a knob of 8 at x +
        // 18.
        float knob = h - 4f;
        float kx = on ? x + w - 2f - knob : x + 2f;
        if (on) {
            int trail = argb(208, mix(t.accent, 0xFFFFFF, .5f));
            // The trail runs from x + 3 to one unit before the knob and fades out at both ends.
            // Math.max keeps its width from going negative on a very short track.
            rect(g, x + 3f, y + h / 2f - .5f, Math.max(0, kx - x - 4f), 1f,
                    trail & 0x00FFFFFF, trail, trail, trail & 0x00FFFFFF);
        }
        cut(g, kx, y + 2f, knob, knob, Math.min(1.5f, knob / 4f), on ? WHITE : 0xFF8A93A6,
                on ? 0xFF000000 | mix(t.accent, 0xFFFFFF, .55f) : 0xFF596275);
        done(g);
        });
    }

    /**
     * Selects the mark drawn by seal; seal treats null as INFO.
     */
    public enum Seal { COMPLETE, OBJECTIVE, STARTED, FAILED, INVITE, REFUSED, INFO }

    /** Toast notice: translucent plate, theme frame, remaining-time bar and
     *  an entrance glint. */
    public static void notice(GuiGraphics g, int x, int y, int w, int h,
                              float remaining, long ageMs) {
        Palette t = palette;
        batch(g, () -> {
            float c = 4f;
            cut(g, x, y + 1, w, h, c + .5f, 0x60000000, 0x60000000);
            cut(g, x, y, w, h, c, 0xF2000000 | mix(GLASS_TOP, t.tint, .60f), 0xF206080E);
            // The left accent wash reaches at most 110 across. Its three pieces follow the top
            // cut, the middle and the bottom cut, with the corner alphas lowered by how far the
            // cut indents them.
            float reach = Math.min(w - 2f, 110f);
            float end = x + 1f + reach;
            int inTop = argb(Math.round(70f * (1f - (c - 1f) / reach)), t.accent);
            int inFoot = argb(Math.round(48f * (1f - (c - 1f) / reach)), t.second);
            quad(g, x + c, y + 1f, inTop, end, y + 1f, argb(0, t.accent),
                    end, y + c, argb(0, t.accent), x + 1f, y + c, argb(70, t.accent));
            rect(g, x + 1, y + c, reach, h - 2f * c, argb(70, t.accent), argb(0, t.accent),
                    argb(0, t.second), argb(48, t.second));
            quad(g, x + 1f, y + h - c, argb(48, t.second), end, y + h - c, argb(0, t.second),
                    end, y + h - 1f, argb(0, t.second), x + c, y + h - 1f, inFoot);
            topLight(g, x, y, w, c, 6f, t.accent, t.second, 48, 16);
            // The glint shows only while ageMs is between 0 and 700 and the notice is wider than
            // 60. It slides right and fades: at 350, p = 0.5, the alpha is 44 and its top-left
            // corner sits at x + 10 + (w - 34) / 2.
            if (ageMs >= 0 && ageMs < 700 && w > 60) {
                float p = ageMs / 700f;
                float gx = x + 10f + (w - 34f) * p;
                int glint = argb((int) (88f * (1f - p)), 0xFFFFFF);
                quad(g, gx, y + 1f, glint & 0x00FFFFFF, gx + 14f, y + 1f, glint,
                        gx + 6f, y + h - 1f, glint, gx - 8f, y + h - 1f, glint & 0x00FFFFFF);
            }
            cutFrame(g, x, y, w, h, c, argb(230, mix(t.accent, 0xFFFFFF, .40f)),
                    argb(176, t.accent));
            brackets(g, x, y, w, h, c, 0xFF000000 | mix(t.accent, 0xFFFFFF, .70f));
            // The remaining-time track lies between the corners, 3 above the bottom. remaining is
            // clamped to 0..1, and a bright tip up to 2 wide marks the end of the part left.
            float span = w - 2f * c - 4f;
            float lx = x + c + 2f;
            float ly = y + h - 3f;
            rect(g, lx, ly, span, 1f, 0x70000000, 0x70000000, 0x70000000, 0x70000000);
            float left = span * Math.max(0f, Math.min(1f, remaining));
            if (left > 0f) {
                int bright = argb(255, mix(t.accent, 0xFFFFFF, .50f));
                rect(g, lx, ly, left, 1f, argb(255, t.accent), bright, bright, argb(255, t.accent));
                rect(g, lx + Math.max(0f, left - 2f), ly - .5f, Math.min(2f, left), 2f,
                        0x00FFFFFF, WHITE, WHITE, 0x00FFFFFF);
            }
            done(g);
        });
    }

    /** Filled ring between two radii. */
    public static void round(GuiGraphics g, float cx, float cy, float r0, float r1,
                             int innerArgb, int outerArgb) {
        // Public wrapper around circle that adds done.
        circle(g, cx, cy, r0, r1, innerArgb, outerArgb);
        done(g);
    }

    private static void circle(GuiGraphics g, float cx, float cy, float r0, float r1,
                               int innerArgb, int outerArgb) {
        // Always 28 sides, whatever the radius. With r0 = 0 the ring becomes a filled disc shaded
        // from the inner colour to the outer.
        int sides = 28;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quad(g, cx + c0 * r0, cy + s0 * r0, innerArgb, cx + c1 * r0, cy + s1 * r0, innerArgb,
                    cx + c1 * r1, cy + s1 * r1, outerArgb, cx + c0 * r1, cy + s0 * r1, outerArgb);
        }
    }

    /** Quest/event seal: dark disc, outer aura, rotating crown and a
     *  generated symbolic mark. */
    public static void seal(GuiGraphics g, Seal kind, float cx, float cy, float r, long ageMs) {
        Palette t = palette;
        // light and accent are fully opaque and are shared by the crown, the ring and every mark.
        int light = 0xFF000000 | mix(t.accent, 0xFFFFFF, .55f);
        int accent = argb(255, t.accent);
        batch(g, () -> {
            glow(g, cx, cy, r * 1.7f, argb(56, t.accent));
            circle(g, cx, cy, 0, r * .90f, 0xF0141B2A, 0xF006080E);
            circle(g, cx, cy, r * .84f, r, light, accent);
            // turn makes one full revolution every 6000 of ageMs, and negative ages count as 0; at
            // 1500 it is π/2. Four arcs 0.48 radians wide sit a quarter turn apart, each fading
            // along its sweep.
            double turn = (Math.max(0, ageMs) % 6000L) / 6000.0 * Math.PI * 2;
            for (int i = 0; i < 4; i++) {
                double at = turn + i * Math.PI / 2;
                arc(g, cx, cy, r * 1.12f, r * 1.12f, r * 1.26f, r * 1.26f,
                        at - .24, at + .24, accent, accent & 0x00FFFFFF);
            }
            float s = r * .50f;
            // Mark strokes are 24% of r but at least 1.2 wide, and s = r / 2 scales every mark.
            float stroke = Math.max(1.2f, r * .24f);
            switch (kind == null ? Seal.INFO : kind) {
                case COMPLETE -> {
                    // Two strokes meet at the joint (jx, jy), and a small diamond fills the gap
                    // where they overlap.
                    float jx = cx - s * .28f, jy = cy + s * .72f;
                    lineRaw(g, cx - s * .98f, cy + s * .02f, jx, jy, stroke, light, light);
                    lineRaw(g, jx, jy, cx + s * 1.00f, cy - s * .74f, stroke, light, WHITE);
                    quad(g, jx, jy - stroke * .7f, light, jx + stroke * .7f, jy, light,
                            jx, jy + stroke * .7f, light, jx - stroke * .7f, jy, light);
                }
                case OBJECTIVE -> quad(g, cx, cy - s * 1.05f, WHITE, cx + s * .90f, cy, light,
                        cx, cy + s * 1.05f, accent, cx - s * .90f, cy, light);
                case STARTED -> {
                    rect(g, cx - s * .80f, cy - s * 1.05f, stroke * .7f, s * 2.1f, light, light, light, light);
                    quad(g, cx - s * .6f, cy - s, WHITE, cx + s * 1.05f, cy - s * .42f, accent,
                            cx - s * .6f, cy + s * .16f, light, cx - s * .6f, cy - s * .42f, light);
                }
                case FAILED -> {
                    lineRaw(g, cx - s * .8f, cy - s * .8f, cx + s * .8f, cy + s * .8f, stroke, light, light);
                    lineRaw(g, cx + s * .8f, cy - s * .8f, cx - s * .8f, cy + s * .8f, stroke, light, light);
                }
                case INVITE -> {
                    // Two figures, one on each side, each a head disc with a half-ellipse body
                    // below it. The left body uses accent and the right uses light.
                    for (int side = -1; side <= 1; side += 2) {
                        float px = cx + side * s * .62f;
                        int body = side < 0 ? accent : light;
                        circle(g, px, cy - s * .45f, 0, s * .42f, light, light);
                        arc(g, px, cy + s * 1.00f, 0, 0, s * .60f, s * .80f,
                                Math.PI, Math.PI * 2, body, body);
                    }
                }
                case REFUSED -> {
                    circle(g, cx, cy, s * .82f, s * 1.10f, light, light);
                    lineRaw(g, cx - s * .68f, cy - s * .68f, cx + s * .68f, cy + s * .68f, stroke * .9f, light, light);
                }
                // INFO, and any null kind, gets a dot above an upright bar.
                default -> {
                    circle(g, cx, cy - s * .85f, 0, s * .28f, light, light);
                    rect(g, cx - s * .22f, cy - s * .35f, s * .44f, s * 1.35f, light, light, light, light);
                }
            }
            done(g);
        });
    }

    /** Notification banner geometry, faded by {@code alpha}. */
    public static void banner(GuiGraphics g, float x, float y, float w, float h, int alpha) {
        Palette t = palette;
        // Nothing is drawn when alpha is under 6 or either side is under 12, and alpha above 255
        // is capped. Every layer's full-strength alpha is then scaled by a / 255 with integer
        // division: a = 128 turns 60 into 7680 / 255 = 30.
        if (alpha < 6 || w < 12 || h < 12) return;
        alpha = Math.min(255, alpha);
        // a is a separate variable because alpha is reassigned above and the lambda can only
        // capture an effectively final local.
        int a = alpha;
        batch(g, () -> {
            float c = Math.min(7f, Math.min(w, h) / 5f);
            float mid = x + w / 2f;
            cut(g, x - 3, y - 1, w + 6, h + 7, c + 2.5f, argb(40 * a / 255, 0x000000),
                    argb(88 * a / 255, 0x000000));
            cut(g, x - 2, y - 2, w + 4, h + 4, c + 1.5f, argb(60 * a / 255, t.accent),
                    argb(48 * a / 255, t.second));
            cut(g, x - 1, y - 1, w + 2, h + 2, c + .5f, argb(a, 0x04050A), argb(a, 0x04050A));
            cut(g, x, y, w, h, c, argb(242 * a / 255, mix(GLASS_TOP, t.tint, .60f)),
                    argb(242 * a / 255, 0x06080E));
            // Same wash rule as pane, with an extra of up to 26 or half the height, a base of 58
            // and a cap of 96; the result is then scaled by a.
            float wash = c + Math.min(26f, h * .5f);
            int washTop = Math.min(96, Math.round(58f * (wash - 1f)
                    / Math.max(1f, wash - c))) * a / 255;
            topLight(g, x, y, w, c, wash, t.accent, t.second, washTop, washTop);
            cutFrame(g, x, y, w, h, c, argb(224 * a / 255, mix(t.accent, 0xFFFFFF, .30f)),
                    argb(176 * a / 255, t.second));
            brackets(g, x, y, w, h, c, argb(a, mix(t.accent, 0xFFFFFF, .70f)));

            // A one-unit highlight under the top edge is brightest at the centre. Below, a
            // two-unit foot rule runs from quarter alpha at the ends to full alpha at the centre.
            int lit = argb(a, mix(t.second, 0xFFFFFF, .4f));
            int unlit = lit & 0x00FFFFFF;
            rect(g, x + c + 2, y + 1, mid - x - c - 2, 1, unlit, lit, lit, unlit);
            rect(g, mid, y + 1, x + w - c - 2 - mid, 1, lit, unlit, unlit, lit);

            int foot = argb(a, t.accent);
            int footEnd = argb(a / 4, t.accent);
            rect(g, x + c, y + h - 3, mid - x - c, 2, footEnd, foot, foot, footEnd);
            rect(g, mid, y + h - 3, x + w - c - mid, 2, foot, footEnd, footEnd, foot);
            done(g);
        });
    }

    /** Corner cut that {@link #pane} uses for the given size. */
    public static float paneCorner(int w, int h) {
        // Must stay equal to the formula inside pane so that headerLight lines up with the pane's
        // chamfer.
        return Math.max(3f, Math.min(8f, Math.min(w, h) / 9f));
    }

    /** Pane-style header wash that fades out at {@code depth}. */
    public static void headerLight(GuiGraphics g, int x, int y, int w, int h,
                                   float depth, int alpha) {
        Palette t = palette;
        float c = paneCorner(w, h);
        batch(g, () -> {
            // depth is raised to at least c + 1 so the fading strip below the chamfer always has
            // some height.
            topLight(g, x, y, w, c, Math.max(c + 1f, depth), t.accent, t.second, alpha, alpha);
            done(g);
        });
    }
}
