/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the galaxy snapshot the client was last sent. */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.GalaxySnapshotPacket;
import net.minecraftforge.client.event.RenderGuiEvent;

public final class GalaxyClientState {
    /** The last snapshot, or null before one arrived. */
    public static GalaxySnapshotPacket state;

    private GalaxyClientState() {}

    public static void receive(GalaxySnapshotPacket packet) { state = packet; }

    /** The travel HUD drawn over the game (nothing is drawn here). */
    public static void hud(RenderGuiEvent.Post event) { }
}
