/*
 * Draws text shrunk to fit a width. factor picks a scale between 0.5 and 1, and draw either
 * renders at natural size or translates and scales the pose around the text. left and centred
 * differ only in anchoring. card splits a too-wide name over two centred lines at its most
 * balanced space or hyphen, and each line is itself shrunk as needed.
 */
package com.cysator.client.race;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws race page labels shrunk to fit a maximum width, down to a smallest scale.
 */
@OnlyIn(Dist.CLIENT)
final class RaceText {

    /** The smallest scale a label is shrunk to. */
    private static final float SMALLEST = 0.5f;

    private RaceText() {
    }

    /** The factor that fits {@code text} into {@code maxWidth}, or 1.0 where it already does. */
    static float factor(Font font, Component text, int maxWidth) {
        int width = UltraUi.width(font, text);
        // A zero or negative width counts as fitting, which also avoids dividing by zero. Example:
        // 120 into 90 gives 0.75; into 40 it would be 0.33, clamped to 0.5, so the text can still
        // overflow.
        if (width <= maxWidth || width <= 0) return 1f;
        return Math.max(SMALLEST, (float) maxWidth / width);
    }

    /** Draws {@code text} from {@code x}, scaled to fit {@code maxWidth}, outlined or plain. */
    static void left(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int argb, boolean outlined) {
        draw(g, font, text, x, y, maxWidth, argb, outlined, false);
    }

    /** As {@link #left}, with the text centred on {@code cx}. */
    static void centred(GuiGraphics g, Font font, Component text, int cx, int y, int maxWidth, int argb, boolean outlined) {
        draw(g, font, text, cx, y, maxWidth, argb, outlined, true);
    }

    private static void draw(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int argb,
                             boolean outlined, boolean centre) {
        float k = factor(font, text, maxWidth);
        int width = UltraUi.width(font, text);
        // A factor within rounding of 1 draws unscaled and skips the pose push.
        if (k >= 0.999f) {
            int at = centre ? x - width / 2 : x;
            if (outlined) UltraUi.text(g, font, text, at, y, argb);
            else UltraUi.plain(g, font, text, at, y, argb);
            return;
        }

        // The scaled width, used to centre the shrunk text: width 120 at 0.75 is 90 wide and
        // starts 45 left of x.
        float shown = width * k;
        float left = centre ? x - shown / 2f : x;
        // Scaled about the text's top-left, shifted down so the smaller text stays vertically centred on the 8-pixel line.
        g.m_280168_().m_85836_();
        try {
            // Example: a factor of 0.5 shifts the text 2 pixels down.
            g.m_280168_().m_252880_(left, y + 8f * (1f - k) / 2f, 0f);
            g.m_280168_().m_85841_(k, k, 1f);
            if (outlined) UltraUi.text(g, font, text, 0, 0, argb);
            else UltraUi.plain(g, font, text, 0, 0, argb);
        } finally {
            // Popped in finally so a throwing draw cannot leave the pose stack unbalanced.
            g.m_280168_().m_85849_();
        }
    }

    /**
     * A name too wide for {@code maxWidth} breaks once at a space or hyphen into two lines, each centred; otherwise it
     * is drawn as one line. Returns the lines it drew.
     */
    static int card(GuiGraphics g, Font font, String name, int cx, int y, int maxWidth, int argb, boolean outlined) {
        Component whole = Component.m_237113_(name);
        // A single line is drawn 4 pixels down so it sits midway in the slot that two 8-pixel rows
        // would fill.
        if (UltraUi.width(font, whole) <= maxWidth || (name.indexOf(' ') < 0 && name.indexOf('-') < 0)) {
            centred(g, font, whole, cx, y + 4, maxWidth, argb, outlined);
            return 1;
        }
        // The break lands on the space or hyphen that divides the name most evenly, so the rows balance. The hyphen
        // stays with the word it follows.
        List<Integer> cuts = new ArrayList<>();
        // The first and last characters are skipped so neither line can be empty.
        for (int i = 1; i < name.length() - 1; i++) {
            char c = name.charAt(i);
            if (c == ' ' || c == '-') cuts.add(i);
        }
        // Reached when the only spaces or hyphens sit at the ends of the name.
        if (cuts.isEmpty()) { centred(g, font, whole, cx, y + 4, maxWidth, argb, outlined); return 1; }
        int best = cuts.get(0);
        int gap = Integer.MAX_VALUE;
        for (int cut : cuts) {
            int left = UltraUi.width(font, Component.m_237113_(
                    name.substring(0, cut + (name.charAt(cut) == '-' ? 1 : 0))));
            int right = UltraUi.width(font, Component.m_237113_(name.substring(cut + 1)));
            // The strict comparison keeps the earliest cut on a tie.
            if (Math.abs(left - right) < gap) { gap = Math.abs(left - right); best = cut; }
        }
        // `best` indexes the space or hyphen itself: a hyphen stays with the first line, a space is dropped.
        boolean hyphen = name.charAt(best) == '-';
        // trim drops any further spaces next to the break.
        String first = name.substring(0, best + (hyphen ? 1 : 0)).trim();
        String second = name.substring(best + 1).trim();
        centred(g, font, Component.m_237113_(first), cx, y, maxWidth, argb, outlined);
        // The second row is 8 pixels lower; each row may still be shrunk by centred.
        centred(g, font, Component.m_237113_(second), cx, y + 8, maxWidth, argb, outlined);
        return 2;
    }
}
