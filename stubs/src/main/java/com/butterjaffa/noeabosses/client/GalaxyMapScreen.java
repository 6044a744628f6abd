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

    /** The map's zoom, and where a world point lands on the screen (the map centred on the origin). */
    private double zoom = 1.0;

    /** The panel's scale and its top-left corner on the screen. */
    private float scale = 1.0F;
    private int left;
    private int top;

    private double px(double worldX) { return this.f_96543_ / 2.0 + worldX * zoom; }

    private double py(double worldZ) { return this.f_96544_ / 2.0 + worldZ * zoom; }
}
