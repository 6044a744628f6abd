/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the ends of bodies the client has been sent and still shows. */
package com.butterjaffa.noeabosses.client;

import java.util.ArrayList;
import java.util.List;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;

public final class CelestialDestructionClient {
    private static final List<CelestialDestructionPacket> VISIBLE = new ArrayList<>();

    private CelestialDestructionClient() {}

    public static synchronized void receive(CelestialDestructionPacket packet) {
        VISIBLE.removeIf(p -> p.id() == packet.id());
        VISIBLE.add(packet);
    }

    public static synchronized List<CelestialDestructionPacket> visible() { return List.copyOf(VISIBLE); }

    public static synchronized void clear() { VISIBLE.clear(); }
}
