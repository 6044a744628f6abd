/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the fusion dance screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FusionDanceScreen extends Screen {
    public FusionDanceScreen() {
        super(Component.m_237113_("Fusion Dance"));
    }
}
