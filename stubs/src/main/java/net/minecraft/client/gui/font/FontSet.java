/* Stand-in for Minecraft (net.minecraft.client.gui.font), which cannot be had here: a set of glyphs (plain). */
package net.minecraft.client.gui.font;

public class FontSet {
}
