/*
 * Draws console text so that it stays inside a given size, either as one line shrunk to a width or
 * as wrapped lines stacked at a 10px pitch. Shrinking works by scaling the pose around the draw,
 * and text is drawn at 0,0 inside that scale, then the pose is restored. The wrap-based methods
 * return the next free y, so callers can stack paragraphs and blocks one under another.
 */
package com.cysator.client.testconsole;

import com.cysator.client.ui.UltraUi;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Text primitives for the {@code /cysator test} console:
 *
 * <ul>
 *   <li>{@link #line(GuiGraphics, Font, Component, int, int, int, int, boolean)} — ONE short
 *       line <em>fitted</em> to a pixel budget. Draws as-is when it already fits; otherwise
 *       shrinks the glyphs (to a readable floor) so its right end stays inside the budget.</li>
 *   <li>{@link #paragraph(GuiGraphics, Font, Component, int, int, int, int)} — MANY lines
 *       <em>wrapped</em> ({@link UltraUi#wrap}) to a width; returns the y it drew to so
 *       callers can stack further content below.</li>
 * </ul>
 *
 * <p>All are plain {@link GuiGraphics} calls.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ConsoleText {

    private ConsoleText() {}

    /** Floor on the shrink — below this the text is unreadable, so it stops there and may
     *  still overrun the budget. */
    private static final float MIN_SCALE = 0.5f;

    /**
     * Draw one short line at ({@code x}, {@code y}) fitted to {@code maxWidth}. If the line
     * already fits it is drawn at scale 1. Otherwise it is shrunk uniformly (to
     * {@link #MIN_SCALE} at worst) and shifted down so it stays about the original line's
     * vertical middle.
     *
     * @return the scale actually applied (1f = untouched).
     */
    public static float line(GuiGraphics g, Font font, Component text, int x, int y,
                             int maxWidth, int colour, boolean shadow) {
        Component shown = UltraUi.dmz(text);
        // Width is measured on the same transformed component that is drawn, so the fit matches
        // what appears.
        int natural = font.m_92852_(shown);
        // Example: natural 200 in a 150 budget gives 0.75; natural 400 gives 0.375, raised to 0.5,
        // so it is drawn 200 wide and overruns. The natural == 0 case keeps the scale at 1 even
        // for a negative budget, which also avoids dividing by zero.
        float scale = natural <= maxWidth || natural == 0
                ? 1f
                : Math.max(MIN_SCALE, (float) maxWidth / (float) natural);
        if (scale >= 1f) {
            g.m_280614_(font, shown, x, y, UltraUi.ink(colour), shadow);
        } else {
            // Shift down by the height lost to the shrink so the smaller line stays centred.
            g.m_280168_().m_85836_();
            // 4 is about half the 9px line height: at scale 0.75 the line drops 1px.
            g.m_280168_().m_252880_(x, y + 4f * (1f - scale), 0f);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280614_(font, shown, 0, 0, UltraUi.ink(colour), shadow);
            g.m_280168_().m_85849_();
        }
        return scale;
    }

    /**
     * Draw a single-line label fitted to {@code maxWidth} whose centre lands at
     * {@code centreX} — {@link #line} only fits/shrinks, this adds the centring.
     */
    public static void centred(GuiGraphics g, Font font, Component text, int centreX, int y,
                               int maxWidth, int colour, boolean shadow) {
        int natural = font.m_92852_(UltraUi.dmz(text));
        // Centres on the width actually occupied, capped at the budget since longer text is shrunk
        // to it: centreX 100 with natural 80 gives x 60.
        int drawn = Math.min(maxWidth, Math.max(natural, 1));
        int x = centreX - drawn / 2;
        line(g, font, text, x, y, maxWidth, colour, shadow);
    }

    /** Vertical space (px) a wrapped body of {@link UltraUi#wrap} lines occupies at
     *  {@code width} — 10px per line. */
    public static int height(Font font, Component text, int width) {
        // Matches paragraph, which draws at scale 1; a shrunk block takes less.
        return UltraUi.wrap(font, text, width).size() * 10;
    }

    /** Wrap a component to a width and draw every line (10px leading, ink colour) downward.
     *  @return the y just below the last line drawn. */
    public static int paragraph(GuiGraphics g, Font font, Component text, int x, int y,
                                int width, int colour) {
        int ink = UltraUi.ink(colour);
        // The y parameter is reused as the running cursor, one 10px step per wrapped line.
        for (FormattedCharSequence seq : UltraUi.wrap(font, text, width)) {
            g.m_280649_(font, seq, x, y, ink, false);
            y += 10;
        }
        return y;
    }

    /**
     * Body text that fits a line budget: wrapped to {@code width} like {@link #paragraph}, but
     * if it would take more than {@code maxLines} lines the glyphs are shrunk in 0.1 steps and
     * rewrapped at the wider footprint the smaller glyphs allow (floor {@link #MIN_SCALE}).
     * At the floor a long paragraph may still exceed the budget.
     *
     * @return the y just below the last line drawn.
     */
    public static int block(GuiGraphics g, Font font, Component text, int x, int y,
                            int width, int maxLines, int colour) {
        float scale = 1f;
        List<FormattedCharSequence> lines = UltraUi.wrap(font, text, width);
        // Each pass drops the scale by 0.1 and rewraps at width/scale, since smaller glyphs fit
        // more per line.
        while (lines.size() > maxLines && scale > MIN_SCALE) {
            float next = scale - 0.1f;
            scale = next;
            lines = UltraUi.wrap(font, text, Math.round(width / next)); // wider footprint at the smaller scale
            // The check compares the scaled height, in lines, with the budget. Example: width 180,
            // maxLines 4, 6 lines; at 0.9 it wraps at 200 to 5 lines, and 4.5 > 4 so it goes on;
            // at 0.8 it wraps at 225 to 4 lines, 3.2 fits, and it stops.
            if (lines.size() * scale <= maxLines) break;               // fits now — stop shrinking
        }
        int ink = UltraUi.ink(colour);
        if (scale >= 1f) {
            for (FormattedCharSequence seq : lines) {
                g.m_280649_(font, seq, x, y, ink, false);
                y += 10;
            }
            return y;
        }
        // Draw scaled from the top: the first line stays at y and the rest flow down.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        int ly = 0;
        for (FormattedCharSequence seq : lines) {
            g.m_280649_(font, seq, 0, ly, ink, false);
            ly += 10;
        }
        g.m_280168_().m_85849_();
        // The return converts the scaled height back to screen pixels: 4 lines at 0.8 gives ly 40
        // and y + 32.
        return y + (int) Math.ceil(ly * scale);
    }
}
