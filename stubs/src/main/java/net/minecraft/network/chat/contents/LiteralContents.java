/* Stand-in for Minecraft (net.minecraft.network.chat.contents), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Plain text. */
public record LiteralContents(String text) implements ComponentContents {
    @Override public String toString() { return "literal{" + text + "}"; }
}
