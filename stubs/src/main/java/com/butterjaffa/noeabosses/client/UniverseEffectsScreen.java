/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the universe effects screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UniverseEffectsScreen extends Screen {
    public UniverseEffectsScreen() {
        super(Component.m_237113_("Universe Effects"));
    }
}
