/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the universe sense screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UniverseSenseScreen extends Screen {
    public UniverseSenseScreen() {
        super(Component.m_237113_("Universe Sense"));
    }
}
