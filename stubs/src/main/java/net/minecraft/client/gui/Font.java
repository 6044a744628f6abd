/* Stand-in for Minecraft (net.minecraft.client.gui), which cannot be had here: a plain font, 6 pixels a character and 9 a line. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;
    private final Function<ResourceLocation, FontSet> fonts;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
    }

    /** getFontSet: the font set of an id (FontSetAccessor reaches it through the mixin). */
    private FontSet getFontSet(ResourceLocation id) { return fonts.apply(id); }

    /** Draws a string: nothing is drawn; the string is kept in the frame (GuiGraphics.lastFrame). Gives the x after it. */
    public int m_272078_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light, boolean rtl) {
        // Where the text lands on the screen: its corners through the pose (which may scale as well as move).
        Vector3f from = pose.transformPosition(x, y, 0, new Vector3f());
        Vector3f to = pose.transformPosition(x + m_92895_(text), y + f_92710_, 0, new Vector3f());
        GuiGraphics.keep(plain(text), Math.round(Math.min(from.x, to.x)), Math.round(Math.min(from.y, to.y)), color,
                Math.round(Math.abs(to.x - from.x)), Math.round(Math.abs(to.y - from.y)));
        return Math.round(x) + m_92895_(text) + (shadow ? 1 : 0);
    }

    /** The plain text of a String, Component or FormattedCharSequence (formatting codes left out). */
    public static String plain(Object text) {
        if (text == null) return "";
        String s;
        if (text instanceof Component c) s = c.getString();
        else if (text instanceof FormattedCharSequence seq) s = FormattedCharSequence.plain(seq);
        else s = text.toString();
        return stripCodes(s);
    }

    private static String stripCodes(String s) {
        if (s.indexOf('\u00a7') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) i++;
            else b.append(c);
        }
        return b.toString();
    }

    public int m_92895_(String text) { return text == null ? 0 : stripCodes(text).length() * CHAR_WIDTH; }
    public int m_92852_(Component text) { return plain(text).length() * CHAR_WIDTH; }
    public int m_92724_(FormattedCharSequence text) { return plain(text).length() * CHAR_WIDTH; }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) {
        int n = Math.max(0, Math.min(text.length(), width / CHAR_WIDTH));
        return text.substring(0, n);
    }

    /** The text broken into lines of at most the width, at spaces where it can (a long word is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(plain(text), width)) out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        return out;
    }

    /** Word wrap of plain text at the width (6 per character). */
    public static List<String> wrap(String text, int width) {
        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
