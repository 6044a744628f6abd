/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the space pod's smoothed motion on the client. */
package com.butterjaffa.noeabosses.client;

public final class PodMotionClient {
    private static double speed;
    private static float roll;

    private PodMotionClient() {}

    public static void reset() {
        speed = 0.0;
        roll = 0.0F;
    }

    public static double speed() { return speed; }
}
