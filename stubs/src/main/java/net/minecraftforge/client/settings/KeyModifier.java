/* Stand-in for Minecraft Forge (net.minecraftforge.client.settings), which cannot be had here. */
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE
}
