/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.clash), which cannot be had here: the beam clash meter shown on the client. */
package com.dragonminez.client.clash;

public class ClientBeamClashState {
    private static boolean active;
    private static float advantage = 0.5f, meterPhase, sweetLow = 0.56f, sweetHigh = 0.72f;
    private static int beamColor = 0x4FC3FF;

    public static boolean isActive() { return active; }
    public static float advantage() { return advantage; }
    public static float meterPhase() { return meterPhase; }
    public static float sweetLow() { return sweetLow; }
    public static float sweetHigh() { return sweetHigh; }
    public static int beamColor() { return beamColor; }

    public static void set(boolean on, float adv, float phase, float low, float high, int color) {
        active = on; advantage = adv; meterPhase = phase; sweetLow = low; sweetHigh = high; beamColor = color;
    }
}
