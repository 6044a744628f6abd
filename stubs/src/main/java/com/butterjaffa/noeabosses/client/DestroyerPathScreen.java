/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the Destroyer path screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DestroyerPathScreen extends Screen {
    public DestroyerPathScreen() {
        super(Component.m_237113_("Destroyer Path"));
    }
}
