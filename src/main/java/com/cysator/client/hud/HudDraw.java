/*
 * Static drawing helpers that HUD overlays call with a GuiGraphics: scaled text, status marks,
 * step gauges, pills, a direction arrow, timer rows, notes, panels and bars. Most shapes and glass
 * come from UltraUi, coloured from UltraUi.accent and second. timer and note swap UltraUi's
 * palette for their tint and restore it in finally. The action bar pair share static state:
 * actionBarRise stores a rise with its time, and actionBarHead applies it only within 250 ms, so
 * callers must keep recording it. shade and alpha derive the colours used by panel and bar.
 */
package com.cysator.client.hud;

import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** Shared drawing helpers for the HUD: text, status marks, progress steps, pills, timers and panels. */
public final class HudDraw {
    /**
     * Mark kinds for mark; HINT, or any value not named in its switch, draws the default diamond.
     */
    public static final int MET = 0;
    public static final int MISSING = 1;
    public static final int CURRENT = 2;
    public static final int DONE = 3;
    public static final int WAITING = 4;
    public static final int HINT = 5;

    /**
     * Shared opaque ARGB colours; the DONE and WAITING marks use QUIET's value written inline.
     */
    public static final int GOOD = 0xFF74F5A2;
    public static final int BAD = 0xFFFF6B6B;
    public static final int PART = 0xFFFFD166;
    public static final int QUIET = 0xFF8794AA;
    public static final int BODY = 0xFFD5DCEC;

    /**
     * Pixels the action bar line is raised by, and the System.currentTimeMillis time it was
     * recorded; both are read only by actionBarHead.
     */
    private static int actionBarRise;
    private static long actionBarRiseAt;

    private HudDraw() {
    }

    public static boolean kit() {
        return UltraClientConfig.kitHud();
    }

    /**
     * Rounds the scaled width up, so 41 pixels at 0.75 gives ceil(30.75) = 31 and space sized by
     * it never clips the text.
     */
    public static int width(Font font, Component text, float scale) {
        return (int) Math.ceil(UltraUi.width(font, text) * scale);
    }

    /** Largest scale <= wanted that keeps text within room, bottoming out at least. */
    public static float fitScale(Font font, Component text, int room, float wanted, float least) {
        int natural = UltraUi.width(font, text);
        // Zero-width text also returns wanted, which keeps the division below away from zero.
        if (natural * wanted <= room || natural <= 0) return wanted;
        // E.g. 200-pixel text, 120 room, wanted 1: least 0.5 gives 0.6; least 0.7 gives 0.7 and
        // the text still overflows.
        return Math.max(least, room / (float) natural);
    }

    public static void text(GuiGraphics g, Font font, Component text, float x, float y, float scale, int argb) {
        // Colours with alpha below 5 are not drawn at all.
        if ((argb >>> 24) < 5) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(scale, scale, 1f);
        g.m_280614_(font, UltraUi.dmz(text), 0, 0, argb, false);
        pose.m_85849_();
    }

    public static void textRight(GuiGraphics g, Font font, Component text, float right, float y, float scale, int argb) {
        // Starts the scaled width left of right, e.g. 40-pixel text at 0.5 ending at 200 starts at
        // 180.
        text(g, font, text, right - UltraUi.width(font, text) * scale, y, scale, argb);
    }

    public static void textCentred(GuiGraphics g, Font font, Component text, float centre, float y, float scale, int argb) {
        // Starts half the scaled width left of centre, e.g. 40-pixel text at 0.5 around 100 starts
        // at 90.
        text(g, font, text, centre - UltraUi.width(font, text) * scale / 2f, y, scale, argb);
    }

    /** Scaled text centred on {@code centre}, drawn through UltraUi's centred renderer. */
    public static void outlinedCentred(GuiGraphics g, Font font, Component text, float centre, float y, float scale, int argb) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(centre, y, 0);
        pose.m_85841_(scale, scale, 1f);
        UltraUi.centered(g, font, text, 0, 0, argb);
        pose.m_85849_();
    }

    /** Word-wrapped lines for text drawn at the given scale, never narrower than 24 unscaled pixels. */
    public static List<FormattedCharSequence> wrap(Font font, Component text, int room, float scale) {
        // The room is divided by scale so wrapping happens in unscaled units: room 60 at scale 0.5
        // wraps at 120. The 24 floor stops a tiny room from wrapping to almost nothing.
        return font.m_92923_(UltraUi.dmz(text), Math.max(24, (int) (room / scale)));
    }

    public static void line(GuiGraphics g, Font font, FormattedCharSequence line, float x, float y, float scale, int argb) {
        // Same alpha cut-off as text.
        if ((argb >>> 24) < 5) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(scale, scale, 1f);
        g.m_280649_(font, line, 0, 0, argb, false);
        pose.m_85849_();
    }

    /** A line drawn with DragonMineZ's bordered text. */
    public static void titleLine(GuiGraphics g, Font font, FormattedCharSequence line, int x, int y, int argb) {
        TextUtil.drawStringWithBorder(g, font, line, x, y, argb);
    }

    /**
     * Draws a status mark of radius r centred on cx, cy. MET and MISSING draw a tinted disc with a
     * coloured rim and two strokes, a tick and a cross. CURRENT draws an accent four-point shape
     * with a glow 1.9 r wide. DONE draws a grey tick alone, WAITING a band between 0.42 r and 0.72
     * r, and every other kind a diamond of four lines.
     */
    public static void mark(GuiGraphics g, int kind, float cx, float cy, float r) {
        switch (kind) {
            case MET -> {
                UltraUi.round(g, cx, cy, 0, r, 0xD0123222, 0xD00A1C14);
                UltraUi.round(g, cx, cy, r - 0.9f, r, GOOD, 0xFF3FBF76);
                UltraUi.line(g, cx - r * 0.52f, cy + r * 0.04f, cx - r * 0.12f, cy + r * 0.44f, 1.1f, 0xFFFFFFFF, GOOD);
                UltraUi.line(g, cx - r * 0.12f, cy + r * 0.44f, cx + r * 0.56f, cy - r * 0.42f, 1.1f, GOOD, 0xFFFFFFFF);
            }
            case MISSING -> {
                UltraUi.round(g, cx, cy, 0, r, 0xD0341416, 0xD01C0A0C);
                UltraUi.round(g, cx, cy, r - 0.9f, r, BAD, 0xFFC23C44);
                UltraUi.line(g, cx - r * .4f, cy - r * .4f, cx + r * .4f, cy + r * .4f, 1.1f, 0xFFFFFFFF, BAD);
                UltraUi.line(g, cx + r * .4f, cy - r * .4f, cx - r * .4f, cy + r * .4f, 1.1f, 0xFFFFFFFF, BAD);
            }
            case CURRENT -> {
                int accent = UltraUi.argb(255, UltraUi.accent());
                int light = UltraUi.argb(255, UltraUi.mix(UltraUi.accent(), 0xFFFFFF, .7f));
                UltraUi.glow(g, cx, cy, r * 1.9f, UltraUi.argb(80, UltraUi.accent()));
                UltraUi.shape(g, cx - r * .62f, cy - r * .86f, accent, cx + r * .9f, cy, light,
                        cx - r * .62f, cy + r * .86f, accent, cx - r * .2f, cy, light);
            }
            case DONE -> {
                UltraUi.line(g, cx - r * .6f, cy + r * .04f, cx - r * .14f, cy + r * .5f, 1.1f, 0xFF8794AA, 0xFF8794AA);
                UltraUi.line(g, cx - r * .14f, cy + r * .5f, cx + r * .66f, cy - r * .5f, 1.1f, 0xFF8794AA, 0xFF8794AA);
            }
            case WAITING -> UltraUi.round(g, cx, cy, r * .42f, r * .72f, 0xFF8794AA, 0xFF5E6A80);
            default -> {
                int c = UltraUi.argb(224, UltraUi.mix(UltraUi.accent(), 0xFFFFFF, .45f));
                // Diamond corners sit 0.8 r from the centre on each axis.
                float s = r * 0.80f;
                UltraUi.line(g, cx, cy - s, cx + s, cy, 1f, c, c);
                UltraUi.line(g, cx + s, cy, cx, cy + s, 1f, c, c);
                UltraUi.line(g, cx, cy + s, cx - s, cy, 1f, c, c);
                UltraUi.line(g, cx - s, cy, cx, cy - s, 1f, c, c);
            }
        }
    }

    /** Progress as one two-pixel cell per step, or as a single gauge when there are many steps. */
    public static void steps(GuiGraphics g, int x, int y, int w, int done, int total) {
        // Nothing is drawn with no steps or a width under 8 pixels.
        if (total <= 0 || w < 8) return;
        int accent = UltraUi.accent();
        int second = UltraUi.second();
        int dark = 0xD02C364C;
        // pulse swings between 0 and 1 as a sine of the Util clock divided by 300, so one cycle
        // spans about 1885 units of that clock.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 300d);
        // More than sixteen steps draw as one filled gauge; fewer keep their individual cells.
        if (total > 16) {
            // Clamped, so done above total or below zero still fits the track; e.g. 10 of 40 fills
            // a quarter.
            float fraction = Math.max(0, Math.min(1f, done / (float) total));
            UltraUi.horizontal(g, x, y, w, 2f, dark, dark);
            UltraUi.horizontal(g, x, y, w * fraction, 2f, UltraUi.argb(255, accent),
                    UltraUi.argb(255, UltraUi.mix(accent, second, .6f)));
            int lit = UltraUi.argb(255, UltraUi.mix(second, 0xFFFFFF, .3f + .5f * pulse));
            // The lit marker at the fill's end is one step wide but at least 2 pixels, e.g. width
            // 60 with 40 steps gives 2.
            UltraUi.horizontal(g, x + w * fraction, y - .5f, Math.max(2f, w / (float) total), 3f, lit, lit);
            return;
        }
        float gap = 1f;
        // Cells share the width left after 1-pixel gaps, e.g. width 50 with 5 steps: (50 − 4) / 5
        // = 9.2 pixels each.
        float cell = (w - gap * (total - 1)) / total;
        for (int i = 0; i < total; i++) {
            float cx = x + i * (cell + gap);
            // Cells before done are filled and later ones dark; when done is at or past total, no
            // cell is drawn as current.
            if (i < done) {
                UltraUi.horizontal(g, cx, y, cell, 2f, UltraUi.argb(255, accent),
                        UltraUi.argb(255, UltraUi.mix(accent, second, .6f)));
            } else if (i == done) {
                // The current step is drawn taller and pulses with a glow.
                int lit = UltraUi.argb(255, UltraUi.mix(second, 0xFFFFFF, .3f + .5f * pulse));
                UltraUi.horizontal(g, cx, y - .5f, cell, 3f, lit, lit);
                UltraUi.glow(g, cx + cell / 2f, y + 1f, 4f + 2f * pulse, UltraUi.argb(96, second));
            } else {
                UltraUi.horizontal(g, cx, y, cell, 2f, dark, dark);
            }
        }
    }

    public static int pillWidth(Font font, Component text, float scale) {
        // Pill text gets 4 pixels of padding on each side.
        return width(font, text, scale) + 8;
    }

    public static int pill(GuiGraphics g, Font font, int x, int y, Component text, float scale, int textArgb) {
        int w = pillWidth(font, text, scale);
        UltraUi.glass(g, x, y, w, 10, 2.5f, 208);
        // y + 5 − 4·scale places the text within the 10-pixel pill: at scale 1 it starts at y + 1,
        // at 0.5 at y + 3.
        text(g, font, text, x + 4, y + 5f - 4f * scale, scale, textArgb);
        return w;
    }

    /** Width of the direction pill: the arrow plus the distance text. */
    public static int directionWidth(Font font, Component distance, float scale) {
        // 15 pixels before the text hold the arrow, and 4 pad the right end.
        return width(font, distance, scale) + 19;
    }

    /** {@code turn} is the angle from screen-up to the destination, clockwise, in radians; NaN draws a dot. */
    public static int direction(GuiGraphics g, Font font, int right, int y, float turn, Component distance, float scale) {
        int w = directionWidth(font, distance, scale);
        // The pill grows leftward from right, so its right edge stays fixed as the distance text
        // changes length.
        int x = right - w;
        UltraUi.glass(g, x, y, w, 10, 2.5f, 208);
        float cx = x + 7.5f;
        float cy = y + 5f;
        int accent = UltraUi.argb(255, UltraUi.accent());
        int light = UltraUi.argb(255, UltraUi.mix(UltraUi.accent(), 0xFFFFFF, .6f));
        UltraUi.round(g, cx, cy, 3.4f, 4.1f, light, accent);
        if (Float.isNaN(turn)) {
            UltraUi.round(g, cx, cy, 0, 1.1f, 0xFF8794AA, 0xFF8794AA);
        } else {
            // The heading is (sin, −cos) because screen y grows downward, so turn 0 points up and
            // π/2 points right. The tip lies 3.9 along it and the back point 1.0 behind the
            // centre. The two rear corners are 2.3 to each side and a further 1.6 back, giving a
            // four-point arrow.
            float sin = (float) Math.sin(turn);
            float cos = (float) Math.cos(turn);
            float tipX = cx + sin * 3.9f;
            float tipY = cy - cos * 3.9f;
            float backX = cx - sin * 1.0f;
            float backY = cy + cos * 1.0f;
            float sideX = cos * 2.3f;
            float sideY = sin * 2.3f;
            UltraUi.shape(g, backX + sideX - sin * 1.6f, backY + sideY + cos * 1.6f, light,
                    backX, backY, accent,
                    backX - sideX - sin * 1.6f, backY - sideY + cos * 1.6f, light,
                    tipX, tipY, 0xFFFFFFFF);
        }
        text(g, font, distance, x + 15, y + 5f - 4f * scale, scale, 0xFFFFFFFF);
        return w;
    }

    /** A timer row: optional label, a bar with an optional mark, optional value. {@code value} null hides the readout. */
    public static void timer(GuiGraphics g, Font font, int centreX, int y, int barWidth, float fraction, int rgb,
                             Component label, Component value, float mark) {
        float scale = .75f;
        int labelWidth = label == null ? 0 : width(font, label, scale);
        int valueWidth = value == null ? 0 : width(font, value, scale);
        // Width is 5 padding at each end plus the bar, with label and value and their 4-pixel gaps
        // only when present, e.g. label 30, bar 60, no value: 5 + 34 + 60 + 5 = 104.
        int w = 5 + (labelWidth > 0 ? labelWidth + 4 : 0) + barWidth + (valueWidth > 0 ? valueWidth + 4 : 0) + 5;
        int x = centreX - w / 2;
        // The palette is swapped for this tint and restored in finally, so a throw while drawing
        // cannot leave it changed.
        UltraUi.pushPalette();
        try {
            UltraUi.colours(rgb, UltraUi.mix(rgb, 0xFFFFFF, .45f));
            UltraUi.batch(g, () -> {
                UltraUi.glass(g, x, y, w, 12, 3f, 216);
                int bx = x + 5 + (labelWidth > 0 ? labelWidth + 4 : 0);
                UltraUi.bar(g, bx, y + 3, barWidth, 6, fraction, 0xFF000000 | rgb);
                if (mark >= 0 && mark <= 1) {
                    // A mark within 0..1 is placed across the bar's inner width, one pixel in from
                    // each end; any value outside that range, such as −1, draws no mark.
                    float mx = bx + 1 + (barWidth - 2) * mark;
                    UltraUi.vertical(g, mx - .5f, y + 2, 1, 8, 0xFFFFFFFF, 0xC0FFFFFF);
                }
                if (label != null) text(g, font, label, x + 5, y + 3f, scale, 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, .55f));
                if (value != null) textRight(g, font, value, x + w - 5, y + 3f, scale, 0xFFFFFFFF);
            });
        } finally {
            UltraUi.popPalette();
        }
    }

    /** A single line of text on a glass pill, tinted by {@code rgb}. */
    public static void note(GuiGraphics g, Font font, int centreX, int y, int rgb, Component text) {
        float scale = .75f;
        // The note text gets 6 pixels of padding on each side.
        int w = width(font, text, scale) + 12;
        int x = centreX - w / 2;
        UltraUi.pushPalette();
        try {
            UltraUi.colours(rgb, UltraUi.mix(rgb, 0xFFFFFF, .45f));
            UltraUi.batch(g, () -> {
                UltraUi.glass(g, x, y, w, 12, 3f, 192);
                text(g, font, text, x + 6, y + 3f, scale, 0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, .6f));
            });
        } finally {
            UltraUi.popPalette();
        }
    }

    /** Where the action bar's line sits, from {@link ForgeGui#leftHeight} and {@code rightHeight}: one row above
     *  whichever side has stacked higher, and never lower than the default. */
    public static int actionBarLine(int screenHeight) {
        int rows = 68;
        if (Minecraft.m_91087_().f_91065_ instanceof ForgeGui gui) {
            // E.g. leftHeight 59 and rightHeight 49 give max(68, 68) = 68; leftHeight 70 gives 79,
            // and the line sits at screenHeight − 83.
            rows = Math.max(Math.max(gui.leftHeight, gui.rightHeight) + 9, 68);
        }
        return screenHeight - rows - 4;
    }

    /** Record that the line is being raised, and by how much. */
    public static void actionBarRise(int pixels) {
        // Negative rises are stored as 0.
        actionBarRise = Math.max(0, pixels);
        actionBarRiseAt = System.currentTimeMillis();
    }

    /** The action bar line, raised by the last recorded rise if it was recorded within the last 250 ms. */
    public static int actionBarHead(int screenHeight) {
        // Uses the millisecond wall clock; a rise not recorded again within 250 ms stops applying.
        boolean shown = System.currentTimeMillis() - actionBarRiseAt < 250L;
        return actionBarLine(screenHeight) - (shown ? actionBarRise : 0);
    }

    private static int channel(float value) {
        // Rounds and clamps a channel to 0..255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Lightens towards white for positive amounts, darkens towards black for negative ones; alpha is kept. */
    static int shade(int argb, float amount) {
        // Alpha takes no part in the channel maths and is restored from argb at the end.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        if (amount >= 0) {
            // Moves each channel part-way to 255, e.g. 100 with amount 0.5 gives 100 + 155 × 0.5 =
            // 177.5, rounded to 178.
            r = channel(r + (255 - r) * amount);
            g = channel(g + (255 - g) * amount);
            b = channel(b + (255 - b) * amount);
        } else {
            // Scales each channel towards 0, e.g. 200 with −0.22 gives 156.
            r = channel(r * (1f + amount));
            g = channel(g * (1f + amount));
            b = channel(b * (1f + amount));
        }
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int alpha(int argb, int alpha) {
        // The clamped alpha replaces argb's top byte and the low 24 bits are kept.
        return Math.max(0, Math.min(255, alpha)) << 24 | argb & 0x00FFFFFF;
    }

    /** A gradient panel with chamfered corners and, when large enough, a top highlight and bottom shadow. */
    static void panel(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // Vertical gradient from 10% lighter at the top to 22% darker at the bottom.
        int top = shade(argb, .10f), bottom = shade(argb, -.22f);
        // A full-height centre column inset one pixel each side, plus two one-pixel side strips a
        // pixel shorter at top and bottom, leave the four corner pixels empty to form the chamfer.
        g.m_280024_(x + 1, y, x + w - 1, y + h, top, bottom);
        g.m_280024_(x, y + 1, x + 1, y + h - 1, top, bottom);
        g.m_280024_(x + w - 1, y + 1, x + w, y + h - 1, top, bottom);
        // Panels under 6 high or 12 wide skip the highlight and shadow.
        if (h < 6 || w < 12) return;
        int strength = argb >>> 24;
        // Highlight alpha is half the panel's plus 30 and the shadow is black at a third, e.g.
        // alpha 200 gives 130 and 66.
        g.m_280509_(x + 2, y, x + w - 2, y + 1, alpha(shade(argb, .55f), strength / 2 + 30));
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, alpha(0, strength / 3));
    }

    /** A progress bar: dark chamfered track, gradient fill with a top highlight and a bright cap at the fill's end. */
    static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int fillArgb) {
        // Fraction is clamped to 0..1.
        float f = Math.max(0, Math.min(1, fraction));
        g.m_280509_(x + 1, y, x + w - 1, y + h, 0xC0000000);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, 0xC0000000);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, 0xC0000000);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, 0x28FFFFFF);
        // Fill spans the inner width inside the 1-pixel borders, e.g. width 62 at 0.5 gives 30
        // pixels; a zero fill draws only the track.
        int filled = Math.round((w - 2) * f);
        if (filled <= 0) return;
        g.m_280024_(x + 1, y + 1, x + 1 + filled, y + h - 1, shade(fillArgb, .22f), shade(fillArgb, -.28f));
        g.m_280509_(x + 1, y + 1, x + 1 + filled, y + 2, 0x55FFFFFF);
        // The bright cap covers the fill's last pixel column, only while the bar is not full and
        // the fill is over 2 pixels.
        if (f < 1 && filled > 2) g.m_280509_(x + filled, y + 1, x + 1 + filled, y + h - 1, alpha(shade(fillArgb, .70f), 230));
    }

    static void drawScaledCentered(GuiGraphics g, Font font, Component text, int centerX, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centerX, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        // Unlike the other text helpers, the component skips UltraUi.dmz, is centred with the
        // font's integer width and is drawn with true where the others pass false.
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, color, true);
        g.m_280168_().m_85849_();
    }
}
