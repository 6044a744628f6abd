/*
 * Draws one restyled look for the Noea Bosses screens, all through static state on UltraUi. There
 * are two groups. Drawing helpers such as panel, chart, body and course are called directly to
 * paint parts of a page. Hooks take the screens' own fills, gradients, outlines, sprites and
 * widgets, and return true when they drew a replacement, false to leave the vanilla draw alone.
 * The hooks share one recorded pane. beginScreen clears it and picks the accent. The first big
 * dark fill or gradient, or backPane, records it, and later hooks compare their rectangles against
 * it.
 */
package com.cysator.client;

import com.butterjaffa.noeabosses.client.FittedScreen;
import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One design for the Noea Bosses menus when "Restyle Noea menus" is on.
 *
 * Each screen gets one accent from {@link #accentOf}; its panes, buttons and
 * auxiliary views all read that. Fills, gradients, outlines and sprites the
 * screens draw are passed here and either restyled (returning {@code true})
 * or left to the vanilla pass (returning {@code false}).
 */
@OnlyIn(Dist.CLIENT)
public final class NoeaLook {
    /**
     * Only static members exist; the private constructor stops instances.
     */
    private NoeaLook() {}

    /**
     * Every screen-pipeline hook returns early through this check. The page-local drawing helpers
     * above the pipeline section do not call it.
     */
    public static boolean on() {
        return UltraClientConfig.restyleNoeaMenus();
    }

    /** One clock for every animation here, wrapped each hour to keep float precision. */
    private static float seconds() {
        // The clock value is reduced modulo 3,600,000 and then divided by 1000, so t runs from 0
        // up to just under 3600. All animations here feed it into sin/cos or a modulo.
        return (Util.m_137550_() % 3_600_000L) / 1000.0f;
    }

    // ── Page-local helpers (panels inside larger screens) ────────────

    private static final int VIOLET = 0x8A5CFF;
    /**
     * Also the fallback accent of accentOf. The sprite map tests for it to swap in its own cyan.
     */
    private static final int CYAN = 0x70E8DD;

    /**
     * The palette's second colour is the accent mixed with VIOLET at weight 0.45. The header
     * band's right end repeats this exact mix, so band and pane agree.
     */
    private static int second(int accent) {
        return UltraUi.mix(accent, VIOLET, 0.45f);
    }

    /** A flat instrument pane in the page's accent colours. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        // The palette on UltraUi is shared and every caller overwrites it, so it is set again
        // right before each pane or button is drawn.
        UltraUi.colours(accent, second(accent));
        UltraUi.pane(g, x, y, w, h);
    }

    /** One button; the label is trimmed to the button's width. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              int accent, boolean hovered, boolean on, String label) {
        // An inactive button is drawn DISABLED, and a hover only lights it while it is active.
        UltraUi.colours(accent, second(accent));
        UltraUi.button(g, x, y, w, h, on ? UltraUi.Look.NORMAL : UltraUi.Look.DISABLED, hovered && on);
        // The trimmed text is 10 px narrower than the button, leaving about 5 px each side.
        String text = font.m_92834_(label, w - 10);
        // The label is centred on x + w/2, with its top at y + (h − 8)/2 for an 8 px line: h = 20
        // gives y + 6. Its colour is grey when inactive, white on hover, pale otherwise.
        g.m_280137_(font, text, x + w / 2, y + (h - 8) / 2,
                !on ? 0xFF6C7587 : hovered ? 0xFFFFFFFF : 0xFFE4ECF6);
    }

    /** The shared translucent sky that sits between a view and the world. */
    public static void dim(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Callers pass corners (x1, y1, x2, y2), while UltraUi.vertical takes a width and a
        // height, hence the subtraction.
        UltraUi.vertical(g, x1, y1, x2 - x1, y2 - y1, 0xE603050B, 0xF0020308);
    }

    /** The universe atlas pane, with a hairline under its header. */
    public static void atlasPane(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // The MULTIVERSE theme is set here and is not reset in this method.
        UltraUi.theme(UltraUi.Theme.MULTIVERSE);
        UltraUi.colours(0x70E8DD, 0x5FA8FF);
        UltraUi.pane(g, x1, y1, x2 - x1, y2 - y1);
        // The span under the header, so the title does not sit over the stars.
        UltraUi.horizontal(g, x1 + 20, y1 + 40, 230f, 1.0f, 0xC070E8DD, 0x70E8DD);
    }

    /**
     * A chart's window: a clipped sky of drifting clusters and twinkling stars,
     * reading rings with a radar sweep around the cursor point, and a darkened
     * border. The star field is seeded, so it is the same every frame.
     */
    public static void chart(GuiGraphics g, int x1, int y1, int x2, int y2,
                             float cursorX, float cursorY, float cell) {
        // t and the sizes are computed before the batch callback so the lambda captures fixed
        // values for this frame.
        final int w = x2 - x1, h = y2 - y1;
        final float t = seconds();
        // The clip, sky, clusters, stars, rings and border are all issued inside one UltraUi.batch
        // callback.
        UltraUi.batch(g, () -> {
            // The clip is the chart window itself, so glows and rings near the cursor are cut at
            // x1..x2, y1..y2.
            UltraUi.scissor(g, x1, y1, x2, y2);
            UltraUi.vertical(g, x1, y1, w, h, 0xFF050A18, 0xFF02040C);
            // Diffuse clusters, so the sky has brightness to read against.
            long seed = 5903417615764616050L;
            for (int i = 0; i < 6; i++) {
                // A fixed seed stepped by a linear congruential update gives the same sequence
                // every frame. The same seed variable runs on into the star loop, so cluster and
                // star positions are tied together.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // (seed >>> 33) % 1000 / 1000 gives a fraction from 0 to 0.999 across the width.
                // The sine adds a slow drift of up to ±9 px horizontally, and the cosine below ±7
                // px vertically.
                float cx = x1 + ((seed >>> 33) % 1000) / 1000f * w + (float) Math.sin(t * 0.03 + i) * 9f;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float cy = y1 + ((seed >>> 33) % 1000) / 1000f * h + (float) Math.cos(t * 0.025 + i * 2.0) * 7f;
                // Colours cycle with i % 3, so each colour appears twice among the six clusters.
                int colour = switch (i % 3) {
                    case 0 -> 0x2A3F8F;
                    case 1 -> 0x5A2A8F;
                    default -> 0x1F6F8A;
                };
                // Radii are 90, 130 or 170 px by i % 3, all at alpha 44.
                UltraUi.glow(g, cx, cy, 90f + (i % 3) * 40f, UltraUi.argb(44, colour));
            }
            // The star field; every eleventh star is bright and twinkles.
            for (int i = 0; i < 220; i++) {
                // Stars use a 10,000-step fraction instead of 1000, so they sit on a finer grid
                // than the clusters.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float sx = x1 + ((seed >>> 33) % 10_000) / 10_000f * w;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float sy = y1 + ((seed >>> 33) % 10_000) / 10_000f * h;
                // i % 11 == 0 picks 20 of the 220 stars (i = 0, 11, …, 209).
                boolean bright = i % 11 == 0;
                // The twinkle ranges from 0.2 to 1.0, so a bright star's alpha swings between
                // about 41 and 208. Adding i to the phase keeps them out of step.
                float twinkle = bright ? 0.6f + 0.4f * (float) Math.sin(t * 1.7 + i) : 1f;
                int a = (int) ((bright ? 208 : 88) * twinkle);
                // i % 5 is tested first, so i = 35 is warm rather than blue. About a fifth of the
                // stars are warm, fewer are blue, and the rest are white.
                int rgb = i % 5 == 0 ? 0xFFE9B8 : i % 7 == 0 ? 0xB8D4FF : 0xFFFFFF;
                float size = bright ? 1.4f : 0.8f;
                // Each star is a tiny square made from a horizontal gradient with equal ends: 1.4
                // px when bright, 0.8 px otherwise.
                UltraUi.horizontal(g, sx, sy, size, size, UltraUi.argb(a, rgb), UltraUi.argb(a, rgb));
                if (bright) UltraUi.glow(g, sx + 0.7f, sy + 0.7f, 4.5f, UltraUi.argb((int) (80 * twinkle), rgb));
            }

            // Reading rings, and a radar sweep through the point you are on,
            // only while that point is near the view and the rings are wide enough.
            if (cursorX >= x1 - 400 && cursorX <= x2 + 400 && cursorY >= y1 - 400 && cursorY <= y2 + 400
                    && cell > 6f) {
                // The rings draw only while the cursor is within 400 px of the window and the cell
                // exceeds 6 px. With cell = 10, six rings sit at 10 to 60 px, each 0.8 px thick.
                for (int ring = 1; ring <= 6; ring++) {
                    float r = cell * ring;
                    // Alpha falls by 8 per ring: 64 for ring 1 down to 24 for ring 6.
                    int a = Math.max(16, 72 - ring * 8);
                    UltraUi.ring(g, cursorX, cursorY, r - 0.4f, r + 0.4f,
                            UltraUi.argb(a, CYAN), UltraUi.argb(a, CYAN));
                }
                // The sweep angle advances 0.7 radians per second of t.
                double sweep = t * 0.7;
                for (int i = 0; i < 10; i++) {
                    // Ten slices cover the 0.55 radians trailing the sweep angle. Slice i spans
                    // from 0.055·(i+1) to 0.055·i behind the leading edge.
                    double a0 = sweep - 0.55 * (i + 1) / 10;
                    double a1 = sweep - 0.55 * i / 10;
                    // Alpha goes from 48 on the leading slice down to 4 on the last (48 × 0.1 =
                    // 4.8, truncated). Each arc fades to alpha 0 along its radius.
                    int a = (int) (48 * (1.0 - i / 10.0));
                    UltraUi.arc(g, cursorX, cursorY, 0, 0, cell * 6f, cell * 6f, a0, a1,
                            UltraUi.argb(a, CYAN), UltraUi.argb(0, CYAN));
                }
            }

            // The window darkens towards its border, strictly inside the clip.
            final int edge = 26;
            // Four 26 px gradients run from alpha 0x90 at the edge to 0 inward. They are drawn
            // before the final call of the batch, so they stay inside the window.
            UltraUi.vertical(g, x1, y1, w, edge, 0x90000000, 0x00000000);
            UltraUi.vertical(g, x1, y2 - edge, w, edge, 0x00000000, 0x90000000);
            UltraUi.horizontal(g, x1, y1, edge, h, 0x90000000, 0x00000000);
            UltraUi.horizontal(g, x2 - edge, y1, edge, h, 0x00000000, 0x90000000);
            g.m_280618_();
        });
    }

    /** One line of the chart's grid, faintly. */
    public static void gridLine(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Colours are fixed, so grid lines ignore the page accent.
        g.m_280509_(x1, y1, x2, y2, 0x243C68A8);
    }

    /** An outline around the chart with bright corner ticks. */
    public static void chartFrame(GuiGraphics g, int x, int y, int w, int h) {
        UltraUi.colours(0x70E8DD, 0x5FA8FF);
        // The palette call sets UltraUi colours, but the outline and ticks here use literal
        // colours.
        g.m_280637_(x, y, w, h, 0xC0356C8C);
        // Two segments per corner read as a bracket.
        int c = 0xFF9AF2E8;
        // Each pair is a 12×1 and a 1×12 rectangle meeting at one corner, giving eight fills for
        // the four brackets.
        g.m_280509_(x, y, x + 12, y + 1, c);
        g.m_280509_(x, y, x + 1, y + 12, c);
        g.m_280509_(x + w - 12, y, x + w, y + 1, c);
        g.m_280509_(x + w - 1, y, x + w, y + 12, c);
        g.m_280509_(x, y + h - 1, x + 12, y + h, c);
        g.m_280509_(x, y + h - 12, x + 1, y + h, c);
        g.m_280509_(x + w - 12, y + h - 1, x + w, y + h, c);
        g.m_280509_(x + w - 1, y + h - 12, x + w, y + h, c);
    }

    /**
     * A detail view's sidebar: an inset plus a hairline, sharing
     * {@link #atlasPane}'s palette.
     */
    public static void side(GuiGraphics g, int x1, int y1, int x2, int y2) {
        UltraUi.colours(0x70E8DD, 0x5FA8FF);
        UltraUi.inset(g, x1, y1, x2 - x1, y2 - y1);
        // The detail's span, under its header.
        UltraUi.horizontal(g, x1 + 12, y1 + 24, x2 - x1 - 24, 1.0f, 0xA070E8DD, 0x70E8DD);
    }

    /** A planet body: one special colour gets a black hole, radius 5 and up a pulsing star, the rest a lit globe. */
    public static void body(GuiGraphics g, int x, int y, int r, int argb) {
        // The alpha is dropped here, and each draw below supplies its own through UltraUi.argb.
        int rgb = argb & 0xFFFFFF;
        final float t = seconds();
        UltraUi.batch(g, () -> {
        // The exact colour is compared first, so it gets the black-hole look whatever r is.
        if (argb == 0xFFBC83ED) {
            // A void with a corona and a tilted ring.
            UltraUi.glow(g, x, y, 12f, 0x58B46BFF);
            UltraUi.arc(g, x, y, 4.6f, 1.7f, 8.5f, 3.2f, 0, Math.PI * 2, 0xFFFFD9A0, 0x00FF8A3D);
            UltraUi.ring(g, x, y, 0, 3.3f, 0xFF000000, 0xFF000000);
            UltraUi.ring(g, x, y, 3.2f, 4.0f, 0xFFFFE9C8, 0x60FFB060);
        } else if (r >= 5) {
            // The pulse ranges from 0.88 to 1.12. Adding x·0.37 to the phase puts bodies at
            // different x out of step.
            float pulse = 1 + 0.12f * (float) Math.sin(t * 2.2 + x * 0.37);
            UltraUi.glow(g, x, y, 17 * pulse, UltraUi.argb(112, rgb));
            UltraUi.line(g, x - 11 * pulse, y, x + 11 * pulse, y, 1.0f, UltraUi.argb(176, rgb), UltraUi.argb(176, rgb));
            UltraUi.line(g, x, y - 11 * pulse, x, y + 11 * pulse, 1.0f, UltraUi.argb(176, rgb), UltraUi.argb(176, rgb));
            // The core is a fixed 5 px disc, white at the centre, shading to the body colour
            // lightened by the 0.25 mix.
            UltraUi.ring(g, x, y, 0, 5f, 0xFFFFFFFF, UltraUi.argb(255, UltraUi.mix(rgb, 0xFFFFFF, 0.25f)));
        } else {
            // A halo, a shaded disc, a highlight off-centre, then a soft rim.
            float bodyR = r + 0.6f;
            // bodyR is r + 0.6: r = 3 gives 3.6, a halo of 9.36 px, and a highlight offset 1.26 px
            // up and left.
            UltraUi.glow(g, x, y, bodyR * 2.6f, UltraUi.argb(72, rgb));
            UltraUi.ring(g, x, y, 0, bodyR, UltraUi.argb(255, UltraUi.mix(rgb, 0, 0.15f)),
                    UltraUi.argb(255, UltraUi.mix(rgb, 0, 0.55f)));
            UltraUi.glow(g, x - bodyR * 0.35f, y - bodyR * 0.35f, bodyR * 0.95f,
                    UltraUi.argb(224, UltraUi.mix(rgb, 0xFFFFFF, 0.55f)));
            UltraUi.ring(g, x, y, bodyR, bodyR + 0.6f, UltraUi.argb(144, UltraUi.mix(rgb, 0xFFFFFF, 0.5f)),
                    UltraUi.argb(0, rgb));
        }
        });
    }

    /** A tilted ring around the centre of the given box. */
    public static void planetRing(GuiGraphics g, int x, int y, int w, int h) {
        // The ring is centred in the box, so the caller passes the body's bounds rather than its
        // centre.
        float cx = x + w / 2f, cy = y + h / 2f;
        UltraUi.arc(g, cx, cy, 6f, 1.8f, 8.5f, 2.9f, 0, Math.PI * 2, 0xD0D8C8A0, 0x40B8A888);
    }

    /**
     * Corner ticks around a box; while locked they pulse outward, turn bright
     * and add a glow.
     */
    public static void reticle(GuiGraphics g, int x, int y, int w, int h, boolean locked) {
        final float t = seconds();
        // While locked, the pad swings from 0 to 3 px at 4 radians per second. Unlocked, the ticks
        // sit exactly on the box edges.
        final float pad = locked ? 1.5f + 1.5f * (float) Math.sin(t * 4.0) : 0f;
        final float x0 = x - pad, y0 = y - pad, x1 = x + w + pad, y1 = y + h + pad;
        final int c = locked ? 0xFF9AF2E8 : 0xD0C8D0E0;
        final float len = 5f;
        UltraUi.batch(g, () -> {
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks the right edge and bit 1 the bottom, so corner 3 is the
            // bottom-right (x1, y1).
            float cx = (corner & 1) == 0 ? x0 : x1, cy = (corner & 2) == 0 ? y0 : y1;
            // The signs point each 5 px tick inward. At corner 3 both are −1, so its ticks run
            // left and up.
            float sx = (corner & 1) == 0 ? 1 : -1, sy = (corner & 2) == 0 ? 1 : -1;
            UltraUi.line(g, cx, cy, cx + sx * len, cy, 1.2f, c, c);
            UltraUi.line(g, cx, cy, cx, cy + sy * len, 1.2f, c, c);
        }
        // The glow radius follows the box width (1.3 × w), not its height.
        if (locked) UltraUi.glow(g, x + w / 2f, y + h / 2f, w * 1.3f, 0x3070E8DD);
        });
    }

    /**
     * The committed course: a wide faint line, a thin bright one, and glowing
     * dots travelling along it at a fixed speed.
     */
    public static void course(GuiGraphics g, double ax, double ay, double bx, double by) {
        final float t = seconds();
        // len is the straight distance from a to b, used both to place dots and to stop them at b.
        final double dx = bx - ax, dy = by - ay, len = Math.sqrt(dx * dx + dy * dy);
        // Courses shorter than 2 px draw nothing. This also keeps the division by len in the dot
        // loop away from zero.
        if (len < 2) return;
        UltraUi.batch(g, () -> {
        UltraUi.line(g, (float) ax, (float) ay, (float) bx, (float) by, 3f, 0x2870E8DD, 0x28FFD187);
        UltraUi.line(g, (float) ax, (float) ay, (float) bx, (float) by, 1f, 0xD070E8DD, 0xD0FFD187);
        // The offset slides 46 px per second modulo the 34 px spacing, so the dots appear to
        // travel. With len 100 and offset 10, dots sit at 10, 44 and 78.
        final double step = 34, offset = (t * 46.0) % step;
        for (double d = offset; d < len; d += step) {
            // Each dot is placed by linear interpolation at distance d along a to b.
            float fx = (float) (ax + dx * d / len), fy = (float) (ay + dy * d / len);
            UltraUi.glow(g, fx, fy, 4.5f, 0xE0FFFFFF);
        }
        });
    }

    /** One capsule pod on the course: an expanding ring and a glow on the first. */
    public static void pod(GuiGraphics g, double ax, double ay, double bx, double by, boolean first) {
        // Only the first pod animates. Every pod, first or not, draws the bright segment below.
        if (first) {
            final float cx = (float) ax + 5, cy = (float) ay - 5, t = seconds();
            // One expansion lasts 1.25 s. Over it the ring grows from radius 6 to 20 and its alpha
            // falls from 192 to 0.
            final float phase = (t * 0.8f) % 1f;   // expansion tied to real time
            UltraUi.batch(g, () -> {
            // The ring and glow are centred 5 px right of and 5 px above the pod's start point a.
            UltraUi.ring(g, cx, cy, 6 + phase * 14f, 7 + phase * 14f,
                    UltraUi.argb((int) (192 * (1 - phase)), CYAN), UltraUi.argb((int) (192 * (1 - phase)), CYAN));
            UltraUi.glow(g, cx, cy, 13f, 0x6070E8DD);
            });
        }
        // The segment is drawn outside the batch and after the first pod's ring and glow.
        UltraUi.line(g, (float) ax, (float) ay, (float) bx, (float) by, 1.6f, 0xFFC8FFF8, 0xFFC8FFF8);
    }

    // ── Whole-screen helpers ───────────────────────────────────────────

    /** Per screen class: whether it belongs to the Noea Bosses mod. */
    private static final Map<Class<?>, Boolean> NOEA_SCREENS =
            new IdentityHashMap<>();

    public static boolean noeaScreenOpen() {
        // The screen is read from f_91080_ on the Minecraft instance. With none open, there is
        // nothing to match.
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return false;
        // The answer is cached per exact class in an identity map, so the superclass walk runs
        // once per screen class.
        Boolean cached = NOEA_SCREENS.get(screen.getClass());
        if (cached == null) {
            cached = Boolean.FALSE;
            // The walk checks the class and its superclasses below Screen for the Noea Bosses
            // package prefix. A subclass defined elsewhere still counts if one of its ancestors is
            // in that package.
            for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
                if (c.getName().startsWith("com.butterjaffa.noeabosses.")) {
                    cached = Boolean.TRUE;
                    break;
                }
            }
            // Non-matching classes are cached as FALSE too, so repeat lookups skip the walk.
            NOEA_SCREENS.put(screen.getClass(), cached);
        }
        return cached;
    }

    /** Pane extents for the screens that draw no backdrop of their own. */
    private static final Map<String, int[]> EXTENTS = Map.of(
            // top and bottom offset from the vertical centre, half-width around the horizontal centre (px)
            "CommunityLinksScreen",  new int[]{-65,   0, 130},
            "FusionRenameScreen",    new int[]{-45,   0, 170},
            "UniverseEffectsScreen", new int[]{-88,  92, 130},
            "FusionDanceScreen",     new int[]{-62,  36, 150});

    // ── The whole-screen pipeline ──────────────────────────────────────────
    //
    // The first large dark panel a screen draws becomes the screen's one pane.
    // Later dark panels inside it are recessed as glass, thin strips near the
    // pane's top become a header band or are swallowed, and fills covering the
    // whole screen are left to vanilla.

    private static boolean paneSeen;
    /**
     * These hold the recorded pane's rectangle. They are written only by drawPane and read by
     * isPane and by the glass and header clamps.
     */
    private static int paneX, paneY, paneW, paneH;
    /**
     * This is reset by beginScreen. The pipeline hooks draw in it, while the button and sprite
     * helpers look the accent up again from the open screen.
     */
    private static int paneAccent = CYAN;

    /** The open screen's one accent. */
    public static int accentOf(Screen screen) {
        // The accent is matched by simple class name, so same-named classes in any package share
        // an accent. A null screen becomes "" and falls to CYAN.
        return switch (screen == null ? "" : screen.getClass().getSimpleName()) {
            case "TournamentBracketScreen", "SuperShenronWishScreen" -> 0xFFC83D;
            case "AlienFeaturesScreen" -> 0x7DDCC3;
            case "ArmBandFusionRequestScreen", "FusionDanceScreen", "FusionRenameScreen" -> 0x9C63FF;
            case "BodyWishScreen" -> 0xC285AC;
            case "FormAnatomyScreen", "FormColorPickerScreen", "FormCreatorScreen", "NoeaBossConfigScreen" -> 0x55E6E0;
            case "UniverseSenseScreen", "UniverseEffectsScreen" -> 0x8FD8FF;
            case "TournamentOfPowerRosterScreen", "FusionAttachmentEditorScreen", "FusionExpertScreen" -> 0x62E4FF;
            default -> CYAN;
        };
    }

    /** Sets the UI palette from an accent. */
    private static void palette(int accent) {
        // Every pipeline draw calls this first, because UltraUi's palette is shared and any helper
        // may have changed it.
        UltraUi.colours(accent, second(accent));
    }

    public static void beginScreen(Screen screen) {
        // The pane state is cleared only here. Until this runs, hooks still see the previous
        // screen's pane and would treat new dark panels as glass.
        paneSeen = false;
        paneAccent = accentOf(screen);
    }

    private static boolean dark(int argb) {
        // Luminance is weighted 3:6:1 for red, green and blue, out of 10. For 0xC0101820 that is
        // (48 + 144 + 32) / 10 = 22, and alpha 0xC0 ≥ 0x80, so the colour is dark. Any alpha below
        // 0x80 is never dark.
        int lum = ((argb >> 16 & 0xFF) * 3 + (argb >> 8 & 0xFF) * 6 + (argb & 0xFF)) / 10;
        return (argb >>> 24) >= 0x80 && lum < 64;
    }

    /**
     * The pane is drawn and recorded in one step, so isPane always compares against what was
     * actually painted.
     */
    private static void drawPane(GuiGraphics g, int x, int y, int w, int h) {
        palette(paneAccent);
        UltraUi.pane(g, x, y, w, h);
        paneSeen = true;
        paneX = x; paneY = y; paneW = w; paneH = h;
    }

    private static boolean isPane(int x, int y, int w, int h) {
        // Position may drift 2 px and size 4 px, so a border or panel a pixel off the pane still
        // counts as it.
        return paneSeen
                && Math.abs(x - paneX) <= 2 && Math.abs(y - paneY) <= 2
                && Math.abs(w - paneW) <= 4 && Math.abs(h - paneH) <= 4;
    }

    /** A solid fill through the chokepoint. See the section comment for the rules. */
    public static boolean screenFill(Screen screen, GuiGraphics g, int x1, int y1, int x2, int y2, int argb) {
        // A false return leaves the fill to the vanilla pass.
        if (!on() || screen == null) return false;
        int x = Math.min(x1, x2), y = Math.min(y1, y2);
        int w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
        // FittedScreen instances skip the full-screen test below, so their screen-sized dark fill
        // can become the pane.
        boolean fitted = screen instanceof FittedScreen;
        // Coordinates are normalised first, so a fill given with reversed corners is measured the
        // same way.
        if (!fitted && x <= 0 && y <= 0 && w >= screen.f_96543_ && h >= screen.f_96544_) {
            return false;   // the full screen's backdrop stays vanilla
        }
        // A big dark panel DEFINES the screen: adopt it as the pane.
        if (dark(argb) && w >= 180 && h >= 90) {
            // The first dark fill of at least 180×90 becomes the pane. A later fill matching it is
            // passed through rather than drawn twice.
            if (!paneSeen) { drawPane(g, x, y, w, h); return true; }
            if (isPane(x, y, w, h)) return false;   // our own pane: pass through
            // A further dark panel is recessed as glass, kept inside the pane's edges.
            int ex1 = x <= paneX + 2 ? paneX + 4 : x;
            int ey1 = y <= paneY + 2 ? paneY + 4 : y;
            int ex2 = x + w >= paneX + paneW - 2 ? paneX + paneW - 4 : x + w;
            int ey2 = y + h >= paneY + paneH - 2 ? paneY + paneH - 4 : y + h;
            palette(paneAccent);
            UltraUi.glass(g, ex1, ey1, ex2 - ex1, ey2 - ey1, 3f, 0xF4);
            return true;
        }
        // A wide fill at the top of the pane: a sliver is swallowed, a header strip becomes a band.
        if (paneSeen && w >= 120 && x >= paneX - 1 && x + w <= paneX + paneW + 1
                && y >= paneY - 1 && y <= paneY + 8) {
            // Strips of 3 px or less that touch the pane top are swallowed: true is returned with
            // nothing drawn.
            if (h <= 3) return true;
            // Only 12 to 40 px tall strips become a band. Heights 4 to 11 and over 40 fall through
            // to vanilla.
            if (h >= 12 && h <= 40) {
                int line = UltraUi.argb(0x58, paneAccent);
                // The underline meets at the strip's centre. It fades in from the left to alpha
                // 0xE0 there, then fades out towards the violet-mixed colour on the right.
                float junction = x + w / 2f;
                UltraUi.batch(g, () -> {
                // The band is inset 2 px on each side and fades from alpha 0x58 at the top to
                // transparent.
                UltraUi.vertical(g, x + 2, y, w - 4, h, line, line & 0xFFFFFF);
                UltraUi.horizontal(g, x + 4, y + h - 1, junction - x - 4f, 1f,
                        UltraUi.argb(0x00, paneAccent), UltraUi.argb(0xE0, paneAccent));
                UltraUi.horizontal(g, junction, y + h - 1, x + w - 4 - junction, 1f,
                        UltraUi.argb(0xE0, paneAccent), UltraUi.argb(0x00, UltraUi.mix(paneAccent, VIOLET, 0.45f)));
                });
                return true;
            }
        }
        // Anything not dark, not large and not a pane-top strip is left to vanilla.
        return false;
    }

    /** A gradient fill: a big dark one becomes the screen's pane. */
    public static boolean screenGradient(Screen screen, GuiGraphics g, int x1, int y1, int x2, int y2, int top, int bottom) {
        // Gradients only create a pane. Once one exists, every gradient is left to vanilla.
        if (!on() || screen == null || paneSeen) return false;
        int x = Math.min(x1, x2), y = Math.min(y1, y2);
        int w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
        // Both ends must pass dark() and the size must reach 180×90, the same threshold as
        // screenFill.
        if (!dark(top) || !dark(bottom) || w < 180 || h < 90) return false;
        boolean fitted = screen instanceof FittedScreen;
        // The full-screen test matches screenFill: a FittedScreen never counts as full screen.
        boolean fullscreen = !fitted && x <= 0 && y <= 0 && w >= screen.f_96543_ && h >= screen.f_96544_;
        if (fullscreen) {
            // A full-screen gradient is dimmed, with the pane inset by 5 px.
            dim(g, x, y, x + w, y + h);
            // A full-screen gradient is replaced by the dim sky plus a pane 5 px in from each
            // edge. On a 400×240 screen the pane is (5, 5, 390, 230).
            drawPane(g, x + 5, y + 5, w - 10, h - 10);
            return true;
        }
        drawPane(g, x, y, w, h);
        return true;
    }

    /** A border outline matching the pane is skipped; the pane draws its own edge. */
    public static boolean screenOutline(Screen screen, GuiGraphics g, int x, int y, int w, int h, int argb) {
        // True means skip the outline. It is only true when a pane is recorded and the outline
        // matches it within isPane's tolerance.
        return on() && screen != null && isPane(x, y, w, h);
    }

    /**
     * Screens without a backdrop get a pane built from {@link #EXTENTS} and
     * grown around their visible widgets, only if no pane was drawn yet.
     */
    public static void backPane(Screen screen, GuiGraphics g) {
        // This only runs when no fill or gradient has made a pane yet, so it must come after the
        // screen's own background draws.
        if (!on() || screen == null || paneSeen) return;
        // Screens not listed in EXTENTS get no backdrop.
        int[] ex = EXTENTS.get(screen.getClass().getSimpleName());
        if (ex == null) return;
        // The base box comes from the table. On a 400×240 screen, FusionRenameScreen gives x 70 to
        // 330 and y 59 to 136 (120 − 45 − 16 to 120 + 0 + 16).
        int cx = screen.f_96543_ / 2, cy = screen.f_96544_ / 2;
        int x1 = cx - ex[2], x2 = cx + ex[2];
        int y1 = cy + ex[0] - 16, y2 = cy + ex[1] + 16;
        for (GuiEventListener child : screen.m_6702_()) {
            // Only AbstractWidget children with f_93624_ set widen the box: 14 px of margin on
            // each side and 12 px above and below.
            if (child instanceof AbstractWidget w && w.f_93624_) {
                x1 = Math.min(x1, w.m_252754_() - 14);
                x2 = Math.max(x2, w.m_252754_() + w.m_5711_() + 14);
                y1 = Math.min(y1, w.m_252907_() - 12);
                y2 = Math.max(y2, w.m_252907_() + w.m_93694_() + 12);
            }
        }
        // The box is clamped 4 px inside the screen.
        x1 = Math.max(4, x1); y1 = Math.max(4, y1);
        x2 = Math.min(screen.f_96543_ - 4, x2); y2 = Math.min(screen.f_96544_ - 4, y2);
        // If the clamped box is under 80×50, no pane is drawn and paneSeen stays false.
        if (x2 - x1 < 80 || y2 - y1 < 50) return;
        drawPane(g, x1, y1, x2 - x1, y2 - y1);
    }

    /** A vanilla button painted in the open screen's accent, with its own label. */
    public static void vanillaButton(GuiGraphics g, AbstractButton b) {
        // The accent is looked up afresh from the open screen, because this can run outside the
        // screen pipeline.
        Minecraft mc = Minecraft.m_91087_();
        palette(accentOf(mc.f_91080_));
        // Highlighting needs both flags, f_93623_ and m_198029_(). An inactive button never lights
        // up.
        boolean on = b.f_93623_ && b.m_198029_();
        UltraUi.button(g, b.m_252754_(), b.m_252907_(), b.m_5711_(), b.m_93694_(),
                b.f_93623_ ? UltraUi.Look.NORMAL : UltraUi.Look.DISABLED, on);
        // The button draws its own label here, in grey when inactive, white when lit and pale
        // otherwise.
        b.m_280139_(g, mc.f_91062_, b.f_93623_ ? (on ? 0xFFFFFFFF : 0xFFE4ECF6) : 0xFF6C7587);
    }

    /**
     * A widget painted as a button in the open screen's accent, optionally
     * selected, with its message scaled down to fit.
     */
    public static void ownButton(GuiGraphics g, AbstractWidget b, boolean chosen) {
        // The palette comes from the open screen, as in vanillaButton.
        Minecraft mc = Minecraft.m_91087_();
        palette(accentOf(mc.f_91080_));
        // The SELECTED look applies only when the widget is active. An inactive chosen widget
        // still draws DISABLED.
        boolean lit = b.f_93623_ && b.m_198029_();
        int x = b.m_252754_(), y = b.m_252907_(), w = b.m_5711_(), h = b.m_93694_();
        UltraUi.button(g, x, y, w, h,
                !b.f_93623_ ? UltraUi.Look.DISABLED : chosen ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, lit);
        Font font = mc.f_91062_;
        // The width has a floor of 1 so an empty message cannot divide by zero in the scale below.
        int wide = Math.max(1, font.m_92852_(b.m_6035_()));
        // The scale is clamped between 0.5 and 1. With w = 60 and a message 80 px wide, (60 − 8) /
        // 80 gives 0.65.
        float scale = Math.min(1f, Math.max(0.5f, (w - 8f) / wide));
        // Dark text is used on a chosen widget. The final argument to the text draw turns its
        // shadow off there and on inactive widgets.
        int colour = !b.f_93623_ ? 0xFF6C7587 : chosen ? 0xFF11141D : lit ? 0xFFFFFFFF : 0xFFE4ECF6;
        g.m_280168_().m_85836_();
        // The offset places the text's horizontal centre at the widget's centre and its scaled 8
        // px line in the middle: h = 20 at scale 0.65 gives y + 7.4.
        g.m_280168_().m_252880_(x + w / 2f, y + (h - 8f * scale) / 2f, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // The text is drawn at x = −wide/2 in the offset and scaled space, which centres it on
        // that point.
        g.m_280614_(font, b.m_6035_(), -wide / 2, 0, colour, !chosen && b.f_93623_);
        g.m_280168_().m_85849_();
    }

    /**
     * An edit box's fill on a Noea screen: the white and grey borders are
     * skipped, the black field becomes an inset with an underline while focused.
     */
    public static boolean editBoxFill(GuiGraphics g, int x1, int y1, int x2, int y2, int argb, boolean focused) {
        // The check covers any Noea screen, found through the class walk in noeaScreenOpen, not
        // only the pipeline's screens.
        if (!on() || !noeaScreenOpen()) return false;
        // These exact border colours are swallowed: true with nothing drawn.
        if (argb == 0xFFFFFFFF || argb == 0xFFA0A0A0) return true;
        // Any other colour except pure opaque black is left to vanilla.
        if (argb != 0xFF000000) return false;
        int accent = accentOf(Minecraft.m_91087_().f_91080_);
        palette(accent);
        // The inset is grown 1 px on every side to cover the space the skipped borders held.
        UltraUi.inset(g, x1 - 1, y1 - 1, x2 - x1 + 2, y2 - y1 + 2);
        if (focused) {
            int bright = UltraUi.argb(255, UltraUi.mix(accent, 0xFFFFFF, 0.35f));
            float mid = (x1 + x2) / 2f;
            // The underline sits on the field's bottom edge. Each half brightens from transparent
            // at the side to full at the middle.
            UltraUi.horizontal(g, x1 + 2, y2, mid - x1 - 2f, 1f, bright & 0xFFFFFF, bright);
            UltraUi.horizontal(g, mid, y2, x2 - 2 - mid, 1f, bright, bright & 0xFFFFFF);
        }
        return true;
    }

    // ── The sprite map ────────────────────────────────────────────────
    //
    // The tournament selector's textures are replaced by our own panes,
    // glass and buttons, chosen by the texture's path.

    /**
     * Paints a tournament selector sprite in our style, chosen by the
     * texture's file name. Returns {@code false} for sprites left as they are.
     */
    public static boolean sprite(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h) {
        // Sprites smaller than 8×8 are left as they are.
        if (!on() || tex == null || w < 8 || h < 8) return false;
        String p = tex.m_135815_();
        // Only paths under the tournament selector folder are considered. Within it, the file-name
        // suffix picks the replacement.
        if (!p.startsWith("textures/gui/tournament/selector/")) return false;
        int accent = accentOf(Minecraft.m_91087_().f_91080_);
        if (p.endsWith("/backing_panel.png")) {
            // When the open screen falls to the default CYAN, the selector uses 0x62E4FF, so the
            // tournament pieces share one accent.
            palette(accent == CYAN ? 0x62E4FF : accent);
            UltraUi.pane(g, x, y, w, h);
            return true;
        }
        if (p.endsWith("/character_panel_ffa.png") || p.endsWith("/character_panel_team.png")) {
            palette(accent == CYAN ? 0x62E4FF : accent);
            UltraUi.glass(g, x, y, w, h, 3f, 0xE6);
            return true;
        }
        if (p.endsWith("/namebar.png")) {
            palette(0xFFD45C);
            // The glass fills the lower half, inset by w/16 on each side and raised 2 px, with a
            // title plate over the upper half.
            UltraUi.glass(g, x + w / 16, y + h / 2 - 2, w - w / 8, h - h / 2, 3f, 0xE6);
            UltraUi.titlePlate(g, null, x, y, w, h / 2);
            return true;
        }
        if (p.endsWith("/team_button_blank.png") || p.endsWith("/mode_value_blank.png")) {
            palette(accent == CYAN ? 0x62E4FF : accent);
            UltraUi.button(g, x, y, w, h, UltraUi.Look.NORMAL, false);
            return true;
        }
        if (p.endsWith("/gamemode_button_ffa.png") || p.endsWith("/gamemode_button_team_battle.png")) {
            palette(accent == CYAN ? 0x62E4FF : accent);
            // The sprite splits into two buttons with a gap between. With w = 200, leftW is 98 and
            // the right button starts at x + 103 and is 97 wide.
            int leftW = Math.round(w * 0.488f);
            int rightX = x + Math.round(w * 0.514f);
            UltraUi.button(g, x, y, leftW, h, UltraUi.Look.NORMAL, false);
            UltraUi.button(g, rightX, y, x + w - rightX, h, UltraUi.Look.NORMAL, false);
            Font font = Minecraft.m_91087_().f_91062_;
            Component label = UltraUi.dmz(
                    Component.m_237115_("gui.cysator.noea.gamemode"));
            Component value = UltraUi.dmz(
                    Component.m_237115_(p.endsWith("ffa.png")
                            ? "gui.cysator.noea.gamemode.ffa" : "gui.cysator.noea.gamemode.team"));
            // The label starts 3.5% in from the left and fits 33% of the width, left-aligned. The
            // value is centred in the right button.
            words(g, font, label, x + w * 0.035f, y, w * 0.33f, h, false);
            words(g, font, value, rightX, y, x + w - rightX, h, true);
            return true;
        }
        return false;
    }

    private static void words(GuiGraphics g, Font font, Component text,
                              float x, float y, float region, float height, boolean centered) {
        // The native width has a floor of 1 px so an empty text cannot divide by zero.
        float native_ = Math.max(1f, font.m_92852_(text));
        float maxScale = height / 15f;
        // The scale is capped by height / 15 and by the fit within region − 4, with a floor of
        // 0.3. Height 20, region 66 and native 100 give min(1.33, 0.62) = 0.62. The floor wins
        // even when the cap is lower.
        float scale = Math.max(0.3f, Math.min(maxScale, (region - 4f) / native_));
        g.m_280168_().m_85836_();
        // When centred, the offset point is the middle of the region, and the text is drawn from
        // minus half its native width.
        g.m_280168_().m_252880_(centered ? x + region / 2f : x, y + (height - 8f * scale) / 2f, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, text, centered ? -Math.round(native_) / 2 : 0, 0, 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
    }

    /**
     * The sparring screen's board texture is replaced by three panes: a
     * 345×94 header and two 169×178 cells below it.
     */
    public static boolean sparringBoard(GuiGraphics g, ResourceLocation tex,
                                        int x, int y, int w, int h) {
        // The file name must match and the drawn size must be at least 300×200. The panes below
        // use fixed sizes, not w and h.
        if (!on() || tex == null || !tex.m_135815_().endsWith("gui/sparring/menunpc.png") || w < 300 || h < 200) return false;
        palette(0xFFD45C);
        UltraUi.pane(g, x, y, 345, 94);
        // The two cells start 95 px down. They sit at x + 2 and x + 174, leaving a 3 px gap
        // between 171 and 174.
        UltraUi.pane(g, x + 2, y + 95, 169, 178);
        UltraUi.pane(g, x + 174, y + 95, 169, 178);
        return true;
    }
}
