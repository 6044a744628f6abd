/* Stand-in for Minecraft (net.minecraft.network.chat.contents), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

/** A language key with arguments (and an optional fallback text), resolved through Language when read. */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String m_237508_() { return key; }

    public Object[] m_237523_() { return args; }

    public String getFallback() { return fallback; }

    @Override public String text() {
        Language lang = Language.m_128107_();
        String pattern = lang.m_6722_(key) || fallback == null ? lang.m_6834_(key) : fallback;
        return format(pattern, args);
    }

    /** Fills %s, %d and %n$s (n from 1) with the arguments; %% is a percent sign. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            int j = i + 1;
            int index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            // %d is filled here too, but the game's formatter takes only %s and %%. On any other
            // specifier, or an index past the arguments, the game shows the whole pattern
            // unformatted, whereas this stub keeps the lone percent sign and goes on.
            if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                int at = index >= 0 ? index : next++;
                if (at < args.length) {
                    out.append(argText(args[at]));
                    i = j + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        if (arg instanceof FormattedText t) return t.getString();
        return String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
