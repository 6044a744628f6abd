/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.systems.kisense), which cannot be had here: whether ki sense is on (client). */
package com.dragonminez.client.systems.kisense;

public class KiSenseState {
    private static boolean active;

    public static boolean isActive() { return active; }
    public static void setActive(boolean v) { active = v; }
}
