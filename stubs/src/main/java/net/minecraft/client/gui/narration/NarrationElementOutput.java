/* Stand-in for Minecraft (net.minecraft.client.gui.narration), which cannot be had here: where a widget says what it is (plain). */
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
