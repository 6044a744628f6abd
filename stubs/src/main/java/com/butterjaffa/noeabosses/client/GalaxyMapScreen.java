/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the galaxy map screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.GalaxySnapshotPacket;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GalaxyMapScreen extends Screen {
    public GalaxyMapScreen() {
        super(Component.m_237113_("Galaxy Map"));
    }

    /** The snapshot the map shows, or null before one arrived. */
    public GalaxySnapshotPacket snapshot() { return GalaxyClientState.state; }
}
