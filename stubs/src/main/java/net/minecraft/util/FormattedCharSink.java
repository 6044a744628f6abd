/* Stand-in for Minecraft (net.minecraft.util), which cannot be had here: receives styled characters one by one. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** One character (code point) at index with its style; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
