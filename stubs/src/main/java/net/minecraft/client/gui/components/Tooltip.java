/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: a widget's tooltip text. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }

    public Component message() { return message; }
}
