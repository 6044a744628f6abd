/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the mission state of the world the client stands on. */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.PlanetMissionPacket;

public final class PlanetMissionClient {
    private static volatile PlanetMissionPacket current;

    private PlanetMissionClient() {}

    public static PlanetMissionPacket current() { return current; }

    public static void receive(PlanetMissionPacket packet) { current = packet; }
}
