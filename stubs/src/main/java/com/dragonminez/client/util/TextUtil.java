/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.util), which cannot be had here: text drawn with a dark border (drawn as plain text). */
package com.dragonminez.client.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import java.util.List;
import net.minecraft.network.chat.Style;

public class TextUtil {
    public static void drawStringWithBorder(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.m_280614_(font, text, x, y, color, false);
    }
    public static void drawStringWithBorder(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        g.m_280649_(font, text, x, y, color, false);
    }
    public static void drawCenteredStringWithBorder(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, false);
    }

    /** Scrollable wrapped text with a scrollbar (the scrollbar's fill, nothing drawn). */
    public static void renderScrollableText(GuiGraphics g, Font font, List<Component> lines, int x, int y, int width, int height, float scroll, float scale, int color, Style style) {
        g.m_280509_(x + width - 2, y, x + width, y + height, 0xFF808080);
    }

    /** A tooltip with a title, its lines and the extra lines under them (nothing is drawn here). */
    public static void renderAdvancedTooltip(GuiGraphics g, Font font, int mouseX, int mouseY, int screenWidth, int screenHeight, Component title,
                                             List<Component> lines, List<Component> extra, int width) { }
}
