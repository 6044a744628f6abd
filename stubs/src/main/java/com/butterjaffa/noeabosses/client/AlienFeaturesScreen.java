/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the alien features screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AlienFeaturesScreen extends Screen {
    private final Screen parent;

    public AlienFeaturesScreen(Screen parent) {
        super(Component.m_237113_("Alien Features"));
        this.parent = parent;
    }

    public Screen parent() { return parent; }

    /** One feature choice on the screen, drawn as the mod's own button. */
    public abstract static class Option extends net.minecraft.client.gui.components.AbstractButton {
        public Option(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }
    }
}
