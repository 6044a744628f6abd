/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

/** Text that can give its plain string. */
public interface FormattedText {
    String getString();
}
