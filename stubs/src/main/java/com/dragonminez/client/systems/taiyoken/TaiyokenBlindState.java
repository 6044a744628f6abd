/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.systems.taiyoken), which cannot be had here: whether the local player is blinded by a solar flare. */
package com.dragonminez.client.systems.taiyoken;

public class TaiyokenBlindState {
    private static boolean active;

    public static boolean isActive() { return active; }
    public static void setActive(boolean v) { active = v; }
}
