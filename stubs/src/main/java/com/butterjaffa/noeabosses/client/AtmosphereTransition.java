/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the launch or descent fade on the client, on or off. */
package com.butterjaffa.noeabosses.client;

public final class AtmosphereTransition {
    private static volatile boolean active;

    private AtmosphereTransition() {}

    public static boolean active() { return active; }

    public static void set(boolean on) { active = on; }
}
