/*
 * Fits text to a box by shrinking it. scale and tooWide measure through UltraUi.width. line,
 * lineRight and centred draw one line, either directly at full size or shrunk in a shifted, scaled
 * space that is set up before drawing and undone after. block picks one shared scale for wrapped
 * text, and draw renders that Block. Line height is taken as 10 unscaled pixels throughout, so
 * Block.height, wrappedHeight and draw's row step all agree on it.
 */
package com.cysator.client.divine;

import com.cysator.client.ui.UltraUi;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws text so it fits its box instead of running past, shrinking it when the text is longer than the room available and reporting the actual drawn size so callers can lay out
 * beneath real text rather than the size one line would occupy.
 */
@OnlyIn(Dist.CLIENT)
public final class Fitting
{
    /** The scales tried in turn, from full size down to the readable floor. */
    private static final float[] STEPS = { 1.0F, 0.9F, 0.8F, 0.7F, 0.6F };

    /** Wrapped lines, the scale they were wrapped for, and whether all of the text fit. */
    public record Block(List<FormattedCharSequence> lines, float scale, boolean complete)
    {
        public int height()
        {
            // Scales the 10-pixel line height by the block's scale, e.g. 3 lines at 0.8 give
            // round(24.0) = 24.
            return Math.round(lines.size() * 10.0F * scale);
        }
    }

    private Fitting()
    {
    }

    /** The scale at or below 1 at which the text fits within maxWidth, never smaller than the floor. */
    public static float scale(Font font, Component text, int maxWidth, float floor)
    {
        int width = UltraUi.width(font, text);

        // Shrinks only when the text overflows, and never below floor: width 200 in maxWidth 150
        // gives 0.75, while width 400 gives 0.375, which is raised to a floor of 0.5. The width >
        // 0 test keeps the division off a zero width.
        return width > maxWidth && width > 0 ? Math.max(floor, (float) maxWidth / width) : 1.0F;
    }

    /**
     * Whether the text exceeds maxWidth even drawn at the smallest size permitted.
     */
    public static boolean tooWide(Font font, Component text, int maxWidth, float floor)
    {
        // Compares the width at the floor scale, e.g. 400 * 0.5 = 200 > 150 is too wide; line,
        // lineRight and centred use a floor of 0.5 and simply overrun past it.
        return UltraUi.width(font, text) * floor > maxWidth;
    }

    /** Draws one line from x, shrinking into maxWidth if necessary. */
    public static void line(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int colour)
    {
        float s = scale(font, text, maxWidth, 0.5F);

        // Full size needs no transform, so the text is drawn directly at x, y.
        if (s >= 1.0F)
        {
            UltraUi.plain(g, font, text, x, y, colour);
            return;
        }

        g.m_280168_().m_85836_();
        // Shifts down by (1 - s) * 4, e.g. 2 pixels at s = 0.5, so shrunk text sits lower within
        // the full line's height. After scaling, the text is drawn at 0, 0.
        g.m_280168_().m_252880_(x, y + (1.0F - s) * 4.0F, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);
        UltraUi.plain(g, font, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }

    /** Draws one line right-aligned to right, shrinking into maxWidth if necessary. */
    public static void lineRight(GuiGraphics g, Font font, Component text, int right, int y, int maxWidth, int colour)
    {
        float s = scale(font, text, maxWidth, 0.5F);
        // Uses the same scale that line will compute, so the drawn width is known beforehand:
        // width 200 at 0.75 is 150, so drawing starts 150 left of right and ends on it.
        int width = Math.round(UltraUi.width(font, text) * s);

        line(g, font, text, right - width, y, maxWidth, colour);
    }

    /** Draws one centred line, shrinking into maxWidth if necessary, outlined or plain. */
    public static void centred(GuiGraphics g, Font font, Component text, int centreX, int y, int maxWidth, int colour, boolean outlined)
    {
        float s = scale(font, text, maxWidth, 0.5F);

        if (s >= 1.0F)
        {
            if (outlined)
            {
                UltraUi.centered(g, font, text, centreX, y, colour);
            }

            else
            {
                // Plain text is centred by hand, subtracting half its unscaled width.
                UltraUi.plain(g, font, text, centreX - UltraUi.width(font, text) / 2, y, colour);
            }
            return;
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centreX, y + (1.0F - s) * 4.0F, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);

        if (outlined)
        {
            UltraUi.centered(g, font, text, 0, 0, colour);
        }

        else
        {
            // The half-width here is in unscaled units, and the scaling maps it back, so the text
            // still centres on centreX.
            UltraUi.plain(g, font, text, -UltraUi.width(font, text) / 2, 0, colour);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Wraps text into the available width and height, trying each step from full size down to the floor and keeping the largest at which every line fits. Only when text is too long
     * even at the floor does it fill the box whole and accept the clip at the bottom.
     */
    public static Block block(Font font, Component text, int maxWidth, int maxHeight)
    {
        // Reassigned on every step that fails, so after the loop it holds the clipped lines of the
        // last and smallest step; it is never null while STEPS is non-empty.
        Block smallest = null;

        for (float s : STEPS)
        {
            // Smaller text fits more per line, so wrap to the width as seen at this scale.
            List<FormattedCharSequence> lines = UltraUi.wrap(font, text, (int) (maxWidth / s));

            // Each line takes 10 pixels before scaling.
            int room = Math.max(1, (int) ((maxHeight + 1) / (10.0F * s)));

            // With maxHeight 40 at 0.8, room is 41 / 8 = 5 lines, and Math.max keeps at least one
            // line even in a tiny box. Text that wraps to no lines passes at full size.
            if (lines.size() <= room)
            {
                return new Block(lines, s, true);
            }

            // Doesn't fit at this size; keep what the box holds in case no smaller size does.
            smallest = new Block(lines.subList(0, room), s, false);
        }

        return smallest;
    }

    /** The height the text will actually draw, for laying out beneath it. */
    public static int wrappedHeight(Font font, Component text, int maxWidth)
    {
        // Counts lines at full size only, so it differs from a shrunk block, whose height comes
        // from Block.height.
        return UltraUi.wrap(font, text, maxWidth).size() * 10;
    }

    /** Draws a block at the shared scale, each line centred within width when centred, top-left when not. */
    public static void draw(GuiGraphics g, Font font, Block block, int x, int y, int width, boolean centred, int colour)
    {
        int ink = UltraUi.ink(colour);
        float s = block.scale();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);

        int row = 0;

        // Centring converts width to scaled units first: width 100 at s 0.8 is 125, so an 85-wide
        // line starts at round(20) = 20. Rows advance 10 unscaled pixels, which is 10 * s on
        // screen.
        for (FormattedCharSequence line : block.lines())
        {
            // Within the scaled space, which spans width in real pixels.
            int lx = centred ? Math.round((width / s - font.m_92724_(line)) / 2.0F) : 0;
            g.m_280649_(font, line, lx, row, ink, false);
            row += 10;
        }

        // Undoes the transform set up above so later drawing is unaffected.
        g.m_280168_().m_85849_();
    }
}
