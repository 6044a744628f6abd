/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

/** What one text node says by itself (without its siblings). */
public interface ComponentContents {
    /** The node's plain text, with translations and arguments resolved. */
    String text();
}
