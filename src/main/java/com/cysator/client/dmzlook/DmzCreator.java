/*
 * Intercepts fill calls from the character creator, recognising its progress bar and picker boxes
 * purely by fill colour and drawing themed replacements through UltraUi; it also draws a themed
 * plate behind race names. Each entry point pushes the UltraUi palette, applies a theme, and pops
 * the palette in a finally block, so the theme never outlives the call. The progress bar depends
 * on call order: the frame fill must come before the fill fill, because the frame's bounds are
 * kept in static fields that the fill reuses. When DmzLook is off, progress and pickerBack pass
 * fills through unchanged.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Restyles the character creator's name plates, progress bar and picker boxes in the DmzLook theme.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzCreator
{
    /** The fill colours the creator uses for its progress bar's frame, track and fill. */
    private static final int PROGRESS_FRAME = 0xFFFFFFFF;

    /**
     * Fills are matched by exact ARGB value, so any unrelated fill of the same colour is
     * intercepted too.
     */
    private static final int PROGRESS_BACK = 0xFF111111;
    private static final int PROGRESS_FILL = 0xFF006400;

    /** The translucent black fill behind the picker's boxes. */
    private static final int PICKER_BACK = 0x88000000;

    /** Bounds of the progress bar, taken from its frame fill and reused when its fill is drawn. */
    private static int barX;

    /**
     * These keep the last frame's bounds until the next frame fill. They start at zero, so a fill
     * that arrives before any frame is skipped by the barW > 2 check.
     */
    private static int barY;
    private static int barW;
    private static int barH;

    private DmzCreator()
    {
    }

    /**
     * Repaints the panel behind a race name as a themed pane, with a rule under the title fading out from the centre toward both ends.
     */
    public static void textPlate(GuiGraphics g, UltraUi.Theme theme, int centre, int top, int bottom)
    {
        // Pushed before the try, so the finally pops exactly what was pushed here.
        UltraUi.pushPalette();
        g.m_280168_().m_85836_();

        try
        {
            // Lift the plate above what is already drawn.
            g.m_280168_().m_252880_(0, 0, 399);
            UltraUi.theme(theme);

            // Plate bounds around the name.
            int x = centre - 71;
            int y = top - 8;
            int w = 142;
            // The plate ends 19 pixels below bottom: top 50 and bottom 70 give y 42 and h 47.
            // Starting at centre - 71 with width 142 centres it on centre.
            int h = (bottom + 11 + 8) - y;

            UltraUi.batch(g, () ->
            {
                UltraUi.pane(g, x, y, w, h);

                // The rule fades out from the middle in both directions.
                int rule = UltraUi.argb(208, theme.accent);
                float ry = top + 10.5F;

                // Each half runs from a fully transparent end, which is the rule with its alpha
                // bits cleared, to the 208-alpha colour at centre, over a 1-pixel strip between x
                // + 10 and x + w - 10.
                UltraUi.shape(g, x + 10, ry, rule & 0x00FFFFFF, centre, ry, rule, centre, ry + 1, rule, x + 10, ry + 1, rule & 0x00FFFFFF);
                UltraUi.shape(g, centre, ry, rule, x + w - 10, ry, rule & 0x00FFFFFF, x + w - 10, ry + 1, rule & 0x00FFFFFF, centre, ry + 1, rule);
            });

            DmzLook.hit(DmzLook.Hook.RACE_PLATES);
        }

        finally
        {
            g.m_280168_().m_85849_();
            UltraUi.popPalette();
        }
    }

    /**
     * Replaces the creator's progress fills: the frame draws an empty themed bar and records its bounds, the fill redraws that bar filled in proportion, the track is skipped, and
     * any other colour is drawn as given.
     */
    public static void progress(GuiGraphics g, int x1, int y1, int x2, int y2, int colour)
    {
        if (!DmzLook.on())
        {
            g.m_280509_(x1, y1, x2, y2, colour);
            return;
        }

        UltraUi.pushPalette();

        try
        {
            UltraUi.Theme theme = DmzLook.theme();
            UltraUi.theme(theme);

            switch (colour)
            {
                case PROGRESS_FRAME -> // frame
                {
                    barX = x1;
                    barY = y1;
                    barW = x2 - x1;
                    barH = y2 - y1;

                    // Drawn with fraction 0, so the themed bar shows empty until the fill arrives.
                    UltraUi.bar(g, barX, barY, barW, barH, 0, 0xFF000000 | theme.accent);
                }
                case PROGRESS_FILL -> // fill
                {
                    DmzLook.hit(DmzLook.Hook.CREATOR_PROGRESS);

                    // Fill width against the frame's inner width.
                    if (barW > 2)
                    {
                        // The fill's own width divided by the frame's inner width gives the
                        // fraction: a frame 102 wide and a fill 50 wide give 50 / 100 = 0.5.
                        UltraUi.bar(g, barX, barY, barW, barH, (x2 - x1) / (float) (barW - 2), 0xFF000000 | theme.accent);
                    }
                }
                // Track: covered by the themed bar.
                case PROGRESS_BACK ->
                {
                }

                default -> g.m_280509_(x1, y1, x2, y2, colour);
            }
        }

        catch (RuntimeException failure)
        {
            // A failed themed draw falls back to the original fill so the bar still appears; the
            // finally still pops the palette.
            DmzLook.failed("the creator's progress line", failure);
            g.m_280509_(x1, y1, x2, y2, colour);
        }

        finally
        {
            UltraUi.popPalette();
        }
    }

    /**
     * Replaces the picker's translucent black box fills with a themed inset; other fills are drawn as given.
     */
    public static void pickerBack(GuiGraphics g, int x1, int y1, int x2, int y2, int colour)
    {
        // Only the two matched box colours are restyled; any other colour, or any fill while
        // DmzLook is off, is drawn exactly as given.
        if (!DmzLook.on() || (colour != PICKER_BACK && colour != 0xCC000000))
        {
            g.m_280509_(x1, y1, x2, y2, colour);
            return;
        }

        UltraUi.pushPalette();

        try
        {
            UltraUi.theme(DmzLook.theme());
            // Turns the corner coordinates into the width and height that inset takes.
            UltraUi.inset(g, x1, y1, x2 - x1, y2 - y1);
            DmzLook.hit(DmzLook.Hook.CREATOR_BOX);
        }

        finally
        {
            // An exception from the inset is not caught here and propagates, but the palette is
            // still restored.
            UltraUi.popPalette();
        }
    }
}
