/*
 * Gives the arena screens a shared look. Every drawing helper first installs ACCENT and SECOND
 * into UltraUi through colours(), then builds its frames, streaks, emblems and slants from UltraUi
 * primitives. Strings are turned into dictionary keys by key() and looked up by words(). The
 * lazily built font() runs every drawn or measured string through words(), so widths always match
 * what is drawn. Labels are scaled down to fit their room rather than cut, and the key cache and
 * font are static state shared by all callers.
 */
package com.cysator.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared look for the arena screens: colours, frames, speed streaks, emblems and fitted labels.
 *
 * <p>Text is drawn through a {@link Font} that passes every drawn or measured string through
 * {@link #words(String)}, so screens get the arena dictionary without changing their calls.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ArenaLook {
    /**
     * ACCENT and SECOND are bare RGB values that get their alpha from UltraUi.argb; GOLD is SECOND
     * with an opaque alpha byte, for direct text and outline draws.
     */
    public static final int ACCENT = 0xFF8A2A;
    public static final int SECOND = 0xFFD35A;
    public static final int GOLD = 0xFFFFD35A;

    /**
     * Every dictionary key starts with this prefix, and words() compares lengths against it to
     * spot phrases that have no key characters.
     */
    private static final String WORDS = "gui.cysator.arena.w.";
    /**
     * Caches phrase-to-key results; key() stops adding entries once it holds 4096.
     */
    private static final Map<String, String> KEYS = new HashMap<>();
    /**
     * Built on the first call to font() and reused from then on.
     */
    private static net.minecraft.client.gui.Font font;

    private ArenaLook() {}

    /**
     * Builds the arena dictionary key for a phrase: lowercase words joined by underscores, '%' written
     * as 'x', and a "_caps" suffix for all-caps phrases. Results are cached.
     */
    public static String key(String original) {
        // Worked example: "ROUND %d" gives "round_xd_caps". The space adds one underscore, '%'
        // becomes 'x', and the 'd' after it does not count as lowercase, so only uppercase letters
        // were seen.
        String cached = KEYS.get(original);
        if (cached != null) return cached;
        StringBuilder out = new StringBuilder(original.length());
        boolean separator = false;
        boolean sawLowercase = false;
        boolean sawUppercase = false;
        // Characters other than ASCII letters, digits and '%' only mark a word break. Leading and
        // trailing breaks never produce underscores, because an underscore is written only before
        // the next kept character when the output is not empty.
        for (int i = 0; i < original.length(); i++) {
            char raw = original.charAt(i);
            // A letter right after '%' is a format conversion and does not count towards the case.
            boolean placeholder = i > 0 && original.charAt(i - 1) == '%';
            sawLowercase |= !placeholder && raw >= 'a' && raw <= 'z';
            sawUppercase |= !placeholder && raw >= 'A' && raw <= 'Z';
            char c = Character.toLowerCase(raw);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '%') {
                // Join split rows such as "Cloth\nBar" into the single identifier "cloth_bar".
                if (separator && out.length() > 0) out.append('_');
                out.append(c == '%' ? 'x' : c);
                separator = false;
            } else {
                separator = true;
            }
        }
        // The "_caps" suffix needs at least one kept character, so the bare prefix is returned
        // only when nothing was kept, for example for "!!!".
        String translated = WORDS + out + (sawUppercase && !sawLowercase && out.length() > 0 ? "_caps" : "");
        // Once the cache is full, later phrases are still computed each time but are no longer
        // stored.
        if (KEYS.size() < 4096) KEYS.put(original, translated);
        return translated;
    }

    /** Returns the arena translation of a phrase, or the phrase itself when there is none. */
    public static String words(String original) {
        // Null, empty and longer-than-96-character strings skip the lookup and come back
        // unchanged.
        if (original == null || original.isEmpty() || original.length() > 96) return original;
        String translation = key(original);
        // A key no longer than the prefix means the phrase had no letters or digits, so there is
        // nothing to look up.
        if (translation.length() <= WORDS.length()) return original;
        // The phrase is translated only when the I18n check on the key passes; otherwise the
        // caller's text is shown as written.
        return net.minecraft.client.resources.language.I18n.m_118936_(translation)
                ? net.minecraft.client.resources.language.I18n.m_118938_(translation) : original;
    }

    /** Formats a short template through its arena key; falls back to the template on bad formats. */
    public static String words(String original, Object... arguments) {
        // Unlike the one-argument form, there is no length or emptiness guard here.
        String translation = key(original);
        // Without a dictionary entry the template is formatted directly with Locale.ROOT. A
        // RuntimeException from either path, such as a mismatched format, makes the method return
        // the raw template.
        try {
            return net.minecraft.client.resources.language.I18n.m_118936_(translation)
                    ? net.minecraft.client.resources.language.I18n.m_118938_(translation, arguments)
                    : String.format(java.util.Locale.ROOT, original, arguments);
        } catch (RuntimeException fallback) { return original; }
    }

    public static Font font() {
        // Drawing and width measuring both call words(), so a label measured through m_92895_ has
        // the same width that m_272078_ draws.
        if (font == null) {
            // Reuses the client's loaded DMZ font set; every drawn or measured string goes through words().
            font = new net.minecraft.client.gui.Font(
                    location -> ((com.cysator.mixin.client.FontSetAccessor) Minecraft.m_91087_().f_91062_).cysator$fontSet(com.cysator.client.ui.UltraUi.DMZ_FONT), false) {
                @Override public int m_272078_(String s, float x, float y, int colour, boolean shadow,
                                                 org.joml.Matrix4f matrix, net.minecraft.client.renderer.MultiBufferSource buffers,
                                                 DisplayMode mode, int background, int light, boolean rtl) {
                    return super.m_272078_(words(s), x, y, colour, shadow, matrix, buffers, mode, background, light, rtl);
                }
                @Override public int m_92895_(String s) { return super.m_92895_(words(s)); }
            };
        }
        return font;
    }


    /** Installs arena/accent colours into the shared UI primitives. */
    public static void colours() { com.cysator.client.ui.UltraUi.colours(ACCENT, SECOND); }

    /** True when red clearly outweighs blue. */
    private static boolean warm(int rgb) {
        // Only the red and blue bytes are read, so alpha and green never affect the result.
        // Example: ACCENT has red 255 and blue 42, so it is warm; 0x3050A0 has red 48 and blue
        // 160, so it is not.
        int r = rgb >> 16 & 255, b = rgb & 255;
        return r > b + 40;
    }

    /** Tints cool, mostly opaque fills towards dark glass; warm or faint colours pass through. */
    public static int glass(int argb) {
        // Warm colours and colours with alpha below 96 are returned unchanged.
        if (warm(argb) || argb >>> 24 < 96) return argb;
        // Luminance weights red, green and blue 3:6:1 over 10. For 0xC0305070 it is
        // (144+480+112)/10 = 73.
        int luminance = ((argb >> 16 & 255) * 3 + (argb >> 8 & 255) * 6 + (argb & 255)) / 10;
        // The mix factor reaches 1 at luminance 70 and above, so 0xC0305070 uses the full factor.
        int charcoal = com.cysator.client.ui.UltraUi.mix(0x0A0E18, 0x1E2638, Math.min(1, luminance / 70f));
        // The input alpha byte is kept; only the RGB part is replaced by the mix of charcoal and
        // the original colour at 0.14.
        return argb & 0xFF000000 | com.cysator.client.ui.UltraUi.mix(charcoal, argb & 0xFFFFFF, 0.14f);
    }

    /** Keeps warm borders; other borders become a muted accent edge. */
    public static int edge(int argb) { return warm(argb) ? argb : com.cysator.client.ui.UltraUi.argb(Math.max(112, argb >>> 24), com.cysator.client.ui.UltraUi.mix(ACCENT, 0x1A2030, .5f)); }

    /** Diagonal speed streaks across the whole box. */
    public static void speedLines(net.minecraft.client.gui.GuiGraphics g, float x, float y, float w, float h, int alpha) {
        // With a zero radius, cut becomes -1,000,000, so no streak is rejected or shortened.
        speedLines(g, x, y, w, h, alpha, x, y, w, h, 0);
    }
    /** Speed streaks clipped so they stay clear of the pane's rounded corners. */
    public static void speedLines(net.minecraft.client.gui.GuiGraphics g, float x, float y,
                                  float w, float h, int alpha, float paneX, float paneY, float paneW,
                                  float paneH, float roundRadius) {
        // Boxes narrower than 8 or shorter than 4, and non-positive alpha, draw nothing.
        if (w < 8 || h < 4 || alpha <= 0) return;
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            com.cysator.client.ui.UltraUi.scissor(g, (int) x, (int) y, (int) Math.ceil(x + w), (int) Math.ceil(y + h));
            // Each streak rises at 45 degrees from (start, y+h) to (start+h, y). The spacing is at
            // least 9, so h=36 gives 9 and h=180 gives 20. Streaks start at x-h so that those
            // entering from the left edge also cover the box.
            float pitch = Math.max(9, h / 9f), lean = h;
            // cut keeps streaks two units further in than the corner radius.
            float cut = roundRadius <= 0 ? -1_000_000 : roundRadius + 2;
            // A 45-degree streak keeps x+y constant along its length, so comparing the bottom
            // point's x+y with these bounds drops whole streaks near the top-left and bottom-right
            // corners.
            float minimumSlash = paneX + paneY + cut,
                    maximumSlash = paneX + paneW + paneY + paneH - cut;
            // Along a streak, x-y grows by 2h from bottom (t=0) to top (t=1). These bounds give t0
            // and t1 by solving for the top-right and bottom-left corners, trimming the streak's
            // ends.
            float minimumBack = paneX - (paneY + paneH) + cut,
                    maximumBack = paneX + paneW - paneY - cut;
            int index = 0;
            for (float start = x - lean; start < x + w; start += pitch, index++) {
                float slash = start + y + h;
                if (slash < minimumSlash || slash > maximumSlash) continue;
                float back = start - y - h;
                float t0 = Math.max(0f, (minimumBack - back) / (2f * h));
                float t1 = Math.min(1f, (maximumBack - back) / (2f * h));
                // Streaks trimmed to less than 2% of their length are skipped.
                if (t1 - t0 < .02f) continue;
                float strong = index % 4 == 0 ? 1.6f : .7f; // every fourth streak is drawn thicker
                int baseColour = index % 3 == 0 ? SECOND : ACCENT;
                // Alpha fades from alpha*(1-t0) at the lower end to alpha*(1-t1) at the upper end.
                // Every third streak stays SECOND, and the rest blend from ACCENT towards SECOND
                // by t1.
                com.cysator.client.ui.UltraUi.line(g, start + t0 * lean, y + h - t0 * lean,
                        start + t1 * lean, y + h - t1 * lean, strong,
                        com.cysator.client.ui.UltraUi.argb(Math.round(alpha * (1 - t0)), baseColour),
                        com.cysator.client.ui.UltraUi.argb(Math.round(alpha * (1 - t1)), index % 3 == 0 ? SECOND : com.cysator.client.ui.UltraUi.mix(ACCENT, SECOND, t1)));
            }
            g.m_280618_();
        });
    }

    /** Small vector sigil: a glowing ring with two crossed strokes ending in pointed tips. */
    public static void emblem(net.minecraft.client.gui.GuiGraphics g, float cx, float cy, float size, int alpha) {
        // Both colours take the caller's alpha; the outer glow uses a quarter of it.
        int warm = com.cysator.client.ui.UltraUi.argb(alpha, com.cysator.client.ui.UltraUi.mix(ACCENT, 0xFFFFFF, .35f));
        int gold = com.cysator.client.ui.UltraUi.argb(alpha, SECOND);
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            com.cysator.client.ui.UltraUi.glow(g, cx, cy, size * 1.7f, com.cysator.client.ui.UltraUi.argb(alpha / 4, ACCENT));
            com.cysator.client.ui.UltraUi.round(g, cx, cy, size * .88f, size, warm, gold);
            // side takes the values -1 and 1, mirroring one stroke and tip per half. Each stroke
            // runs from the lower outer side (cx-side*0.5*size) to the upper inner side
            // (cx+side*0.3*size), so the two strokes cross.
            for (int side = -1; side <= 1; side += 2) {
                float sx = cx - side * size * .5f, sy = cy + size * .52f, ex = cx + side * size * .3f, ey = cy - size * .3f;
                com.cysator.client.ui.UltraUi.line(g, sx, sy, ex, ey, size * .3f, gold, warm);
                float hx = cx + side * size * .38f, hy = cy - size * .4f, r = size * .27f;
                // The tip is a four-point quad around (hx, hy), with its upper corners warm and
                // its lower corners gold.
                com.cysator.client.ui.UltraUi.shape(g, hx - r, hy - r * .7f, warm, hx + r * .7f, hy - r, warm,
                        hx + r, hy + r * .7f, gold, hx - r * .7f, hy + r, gold);
            }
        });
    }

    /** Dialog frame with a header rule, speed streaks, corner emblems and a fitted title. */
    public static void panel(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font, int x, int y, int w, int h, Component title) {
        colours();
        // The pane comes first, and everything after it is painted over it in order: header light,
        // rule, streaks, emblems, title.
        com.cysator.client.ui.UltraUi.pane(g, x, y, w, h);
        com.cysator.client.ui.UltraUi.headerLight(g, x, y, w, h, 22, 88);
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            float mid = x + w / 2f;
            // The scissor is inset by one pixel so the glow cannot paint over the pane's border.
            com.cysator.client.ui.UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
            com.cysator.client.ui.UltraUi.glow(g, mid, y + 4f, Math.min(120f, w * .34f), com.cysator.client.ui.UltraUi.argb(48, com.cysator.client.ui.UltraUi.mix(ACCENT, 0xFFFFFF, .4f)));
            g.m_280618_();
            // Header rule fading in towards a centre diamond.
            com.cysator.client.ui.UltraUi.horizontal(g, x + 8, y + 21, mid - x - 8, 1, com.cysator.client.ui.UltraUi.argb(0, ACCENT), com.cysator.client.ui.UltraUi.argb(224, ACCENT));
            com.cysator.client.ui.UltraUi.horizontal(g, mid, y + 21, x + w - 8 - mid, 1, com.cysator.client.ui.UltraUi.argb(224, ACCENT), com.cysator.client.ui.UltraUi.argb(0, SECOND));
            // The diamond spans 3 units each side of (mid, y+21.5), so it sits on the rule drawn
            // at y+21.
            com.cysator.client.ui.UltraUi.shape(g, mid, y + 18.5f, -1, mid + 3, y + 21.5f, com.cysator.client.ui.UltraUi.argb(255, ACCENT), mid, y + 24.5f, com.cysator.client.ui.UltraUi.argb(255, SECOND), mid - 3, y + 21.5f, com.cysator.client.ui.UltraUi.argb(255, ACCENT));
        });
        // Keep motion out of the title band; streaks only run below the header.
        speedLines(g, x + 1, y + 23, w - 2, h - 24, 18, x, y, w, h, com.cysator.client.ui.UltraUi.paneCorner(w, h));
        // Emblems need a width of at least 120, and the title room is reduced by 52 instead of 12
        // to leave them space.
        if (w >= 120) { emblem(g, x + 14, y + 11, 6.5f, 224); emblem(g, x + w - 14, y + 11, 6.5f, 224); }
        if (title != null) {
            // Titles go through the arena dictionary too and are scaled down to fit.
            var arenaFont = font(); String staticTitle = words(title.getString());
            int room = w - (w >= 120 ? 52 : 12);
            // The title scale has no lower bound, unlike label(). Example: w=200 gives room 148,
            // and a 185-wide title scales by 0.8.
            float titleScale = Math.min(1f, (float) room / Math.max(1, arenaFont.m_92895_(staticTitle)));
            // Shifting down by (1-scale)*4 keeps the shrunken 8-pixel line centred on the unscaled
            // line. At 0.8 the shift is 0.8.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(mid(x, w), y + 7f + (1f - titleScale) * 4f, 0); g.m_280168_().m_85841_(titleScale, titleScale, 1f);
            // Drawing at minus half the measured width centres the title on mid.
            g.m_280056_(arenaFont, staticTitle, -arenaFont.m_92895_(staticTitle) / 2, 0, GOLD, true);
            g.m_280168_().m_85849_();
        }
    }
    private static float mid(int x, int w) { return x + w / 2f; }

    /** Quiet corner motion for screens which do not render an opaque title header. */
    public static void backdrop(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h) {
        colours();
        com.cysator.client.ui.UltraUi.pane(g, x, y, w, h);
        speedLines(g, x + 1, y + 1, w - 2, h - 2, 16, x, y, w, h, com.cysator.client.ui.UltraUi.paneCorner(w, h));
        // The emblem size is a fifth of the shorter side; it sits 1.9 sizes in from the
        // bottom-right corner at alpha 20.
        float e = Math.min(w, h) * .2f;
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            com.cysator.client.ui.UltraUi.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
            emblem(g, x + w - e * 1.9f, y + h - e * 1.9f, e, 20);
            g.m_280618_();
        });
    }

    /** Inset field or slot; skipped when smaller than 4 pixels either way. */
    public static void box(net.minecraft.client.gui.GuiGraphics g, int x0, int y0, int x1, int y1) {
        if (x1 - x0 < 4 || y1 - y0 < 4) return;
        colours();
        com.cysator.client.ui.UltraUi.inset(g, x0, y0, x1 - x0, y1 - y0);
    }

    /** Title plate with a centred, fitted label. */
    public static void nameBar(net.minecraft.client.gui.GuiGraphics g, int x0, int y0, int x1, int height, String text) {
        colours();
        com.cysator.client.ui.UltraUi.titlePlate(g, null, x0, y0, x1 - x0, height);
        // A vertical offset of (height-8)/2 centres the 8-pixel text line, and the room leaves 4
        // pixels of padding on each side.
        label(g, text, (x0 + x1) / 2f, y0 + (height - 8) / 2f, x1 - x0 - 8, 0xFFFFFFFF, true);
    }

    /** Button drawn through the shared renderer's normal, selected and disabled looks. */
    public static void button(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean disabled, boolean hovered) {
        colours();
        // Disabled wins over selected, and hover is ignored on disabled buttons.
        com.cysator.client.ui.UltraUi.button(g, x, y, w, h, disabled ? com.cysator.client.ui.UltraUi.Look.DISABLED
                : selected ? com.cysator.client.ui.UltraUi.Look.SELECTED : com.cysator.client.ui.UltraUi.Look.NORMAL, hovered && !disabled);
    }

    /** Selectable card for large choices; selected cards get a gold outline. */
    public static void card(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        colours();
        // Hovered and selected cards share the highlighted chip; only selection adds the row
        // overlay and the GOLD outline.
        com.cysator.client.ui.UltraUi.chip(g, x, y, w, h, hovered || selected, false);
        if (selected) {
            com.cysator.client.ui.UltraUi.row(g, x + 1, y + 1, w - 2, h - 2, true, false);
            g.m_280637_(x, y, w, h, GOLD);
        }
    }

    /** Draws an empty-state mark with a heading and a wrapped explanation below it. */
    public static void empty(net.minecraft.client.gui.GuiGraphics g, int x0, int y0, int x1, int y1,
                             int mark, String heading, String detail) {
        net.minecraft.client.gui.Font font = font();
        int width = x1 - x0, height = y1 - y0;
        // Too small to hold the mark and text: draw nothing.
        if (width < 40 || height < 40) return;
        float cx = (x0 + x1) / 2f;

        // Wrapping width is the panel width minus 16, but never below 40.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(words(detail)), Math.max(40, width - 16));
        // The mark size is 17% of the shorter side, clamped to 8..22. A 200x120 area gives 20.4.
        float markSize = Math.max(8f, Math.min(22f, Math.min(width, height) * .17f));
        // The stack is the mark (two sizes), a 9 gap, a 13 heading and 10 per line. With a 20.4
        // mark and two lines that is 82.8, so at height 120 the top sits (120-82.8)/2 = 18.6 below
        // y0.
        float stack = markSize * 2f + 9 + 13 + lines.size() * 10f;
        float y = y0 + Math.max(3, (height - stack) / 2f);
        // The mark's centre is one size below y, so its top lines up with the stack's top.
        ArenaMarks.draw(g, mark, cx, y + markSize, markSize, false, 0);
        y += markSize * 2f + 9;

        label(g, heading, cx, y, width - 12, GOLD, true);
        y += 13;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            // Each wrapped line is centred by its own measured width and drawn at whole pixels.
            g.m_280649_(font, line, Math.round(cx - font.m_92724_(line) / 2f), Math.round(y), 0xFF8FA0B8, false);
            y += 10;
        }
    }

    /** Left-aligned label, scaled down (to half size at most) to fit its room. */
    public static void line(net.minecraft.client.gui.GuiGraphics g, String text, float x, float y, int room, int colour) {
        if (text == null || text.isEmpty()) return;
        Font font = font();
        String shown = words(text);
        int textWidth = Math.max(1, font.m_92895_(shown));
        // The scale is clamped to 0.5..1, so text needing less than half size can overrun its
        // room. A 100-wide text in room 60 scales by 0.6, but in room 40 it stays at 0.5 and is 50
        // wide.
        float scale = Math.min(1f, Math.max(.5f, (float) room / textWidth));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y + (1f - scale) * 4f, 0); g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(font, shown, 0, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    /** Like {@link #line} but right-aligned. */
    public static void lineRight(net.minecraft.client.gui.GuiGraphics g, String text, float rightX, float y, int room, int colour) {
        if (text == null || text.isEmpty()) return;
        Font font = font();
        String shown = words(text);
        int textWidth = Math.max(1, font.m_92895_(shown));
        float scale = Math.min(1f, Math.max(.5f, (float) room / textWidth));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rightX, y + (1f - scale) * 4f, 0); g.m_280168_().m_85841_(scale, scale, 1f);
        // Drawing at minus the unscaled width inside the scaled pose puts the text's right edge on
        // rightX.
        g.m_280056_(font, shown, -textWidth, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    /** Text color matching {@link #button}'s states (keeps labels legible on every plate tint). */
    public static int buttonText(boolean selected, boolean disabled) {
        return disabled ? 0xFF6C7587 : selected ? 0xFF11141D : 0xFFFFFFFF;
    }

    /** Centred, truncation-free dynamic label fitted inside its visual control. */
    public static void label(net.minecraft.client.gui.GuiGraphics g, String text, float cx, float y, int room, int colour, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        net.minecraft.client.gui.Font font = font();
        text = words(text);
        int width = Math.max(1, font.m_92895_(text));
        // Same 0.5..1 clamp as line(), so very long labels can exceed room.
        float scale = Math.min(1f, Math.max(.5f, (float) room / width));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y + (1f - scale) * 4f, 0); g.m_280168_().m_85841_(scale, scale, 1f);
        // Integer halving can move odd-width text half a unit to the left of cx.
        g.m_280056_(font, text, -width / 2, 0, colour, shadow);
        g.m_280168_().m_85849_();
    }

    /** Sheared quad with a drop shadow, a top sheen and lit edges. */
    public static void slant(net.minecraft.client.gui.GuiGraphics g, float x0, float y0, float x1, float y1,
                             float shear, int topColour, int bottomColour) {
        // Shapes under one unit in either direction are skipped.
        if (x1 - x0 < 1 || y1 - y0 < 1) return;
        // Warmth is judged on the raw top colour before glass() changes it, and the choice drives
        // the edge colours and the crest.
        boolean warmFill = warm(topColour);
        int top = glass(topColour), bottom = glass(bottomColour);
        // glass() keeps the alpha byte, so this is the caller's top alpha. Shadow, sheen and edges
        // scale from it.
        int alpha = top >>> 24;
        com.cysator.client.ui.UltraUi.batch(g, () -> {
            float height = y1 - y0;
            com.cysator.client.ui.UltraUi.shape(g, x0 + shear + 1, y0 + 1.5f, com.cysator.client.ui.UltraUi.argb(alpha * 80 / 255, 0), x1 + shear + 1, y0 + 1.5f, com.cysator.client.ui.UltraUi.argb(alpha * 80 / 255, 0),
                    x1 + 1, y1 + 1.5f, com.cysator.client.ui.UltraUi.argb(alpha * 80 / 255, 0), x0 + 1, y1 + 1.5f, com.cysator.client.ui.UltraUi.argb(alpha * 80 / 255, 0)); // soft drop shadow
            // The top edge is shifted right by shear while the bottom stays put, so a positive
            // shear leans the shape to the right.
            com.cysator.client.ui.UltraUi.shape(g, x0 + shear, y0, top, x1 + shear, y0, top, x1, y1, bottom, x0, y1, bottom);
            float split = .42f;
            int sheen = com.cysator.client.ui.UltraUi.argb(alpha * 38 / 255, 0xFFFFFF);
            // The sheen covers the top 42%, fading to zero alpha at the split. Its lower corners
            // move by shear*(1-split) so they stay on the slanted sides.
            com.cysator.client.ui.UltraUi.shape(g, x0 + shear, y0, sheen, x1 + shear, y0, sheen, x1 + shear * (1 - split), y0 + height * split, sheen & 0xFFFFFF,
                    x0 + shear * (1 - split), y0 + height * split, sheen & 0xFFFFFF);
            int lightEdge = warmFill ? com.cysator.client.ui.UltraUi.argb(alpha, 0xFFF3D0)
                    : com.cysator.client.ui.UltraUi.argb(alpha, com.cysator.client.ui.UltraUi.mix(ACCENT, 0x222A3A, .5f));
            int shadowEdge = warmFill ? com.cysator.client.ui.UltraUi.argb(alpha, com.cysator.client.ui.UltraUi.mix(ACCENT, 0x000000, .45f))
                    : com.cysator.client.ui.UltraUi.argb(alpha, com.cysator.client.ui.UltraUi.mix(SECOND, 0x1A2030, .62f));
            // A one-unit top band moves its lower x by shear/height, because the sides shift that
            // much per unit of height. The max(1, ...) guard keeps the divisor at least 1.
            com.cysator.client.ui.UltraUi.shape(g, x0 + shear, y0, lightEdge, x1 + shear, y0, lightEdge,
                    x1 + shear - shear / Math.max(1f, height), y0 + 1, lightEdge, x0 + shear - shear / Math.max(1f, height), y0 + 1, lightEdge);
            com.cysator.client.ui.UltraUi.shape(g, x0 + shear / Math.max(1f, height), y1 - 1, shadowEdge, x1 + shear / Math.max(1f, height), y1 - 1, shadowEdge, x1, y1, shadowEdge, x0, y1, shadowEdge);
            com.cysator.client.ui.UltraUi.line(g, x0 + shear, y0, x0, y1, 1, lightEdge, shadowEdge);
            com.cysator.client.ui.UltraUi.line(g, x1 + shear, y0, x1, y1, 1, lightEdge, shadowEdge);
            // Cool, tall and mostly opaque slants get an accent crest along the bottom.
            if (!warmFill && height >= 10 && alpha > 128) {
                int crest = com.cysator.client.ui.UltraUi.argb(144, ACCENT);
                // The rule lies at y1-2, where the sides have moved by shear*2/height, so mid is
                // the slanted centre at that height.
                float mid = (x0 + x1) / 2f + shear * 2 / height;
                // The two half rules fade from zero alpha at their outer ends to full crest at
                // mid.
                com.cysator.client.ui.UltraUi.horizontal(g, x0 + 3, y1 - 2, mid - x0 - 3, 1, crest & 0xFFFFFF, crest);
                com.cysator.client.ui.UltraUi.horizontal(g, mid, y1 - 2, x1 - 3 - mid, 1, crest, crest & 0xFFFFFF);
            }
        });
    }

}
