/* Stand-in for Minecraft (net.minecraft.util), which cannot be had here: a line of styled characters, as laid out for drawing. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds each character with its style to the sink; false when the sink stopped the walk. */
    boolean accept(FormattedCharSink sink);

    /** The characters of text, all in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The parts one after another. */
    static FormattedCharSequence composite(java.util.List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** The plain text of a sequence. */
    static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.accept((i, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
