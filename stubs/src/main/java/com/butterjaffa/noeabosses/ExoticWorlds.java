/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the exotic palettes (rare worlds and moons), a fixed table. */
package com.butterjaffa.noeabosses;

public final class ExoticWorlds {
    /** Palettes 10 to 13 are exotic planets, 14 and 15 exotic moons. */
    private static final String[] NAMES = {"Crystal World", "Jungle World", "Ocean World", "Storm World", "Ice Moon", "Ember Moon"};
    private static final int[] COLORS = {0x9FE8FF, 0x2E8B3A, 0x1F5FBF, 0x6B5FA8, 0xDDEEFF, 0xC4502A};

    private ExoticWorlds() {}

    public static boolean planet(int palette) { return palette >= 10 && palette <= 13; }

    public static boolean moon(int palette) { return palette == 14 || palette == 15; }

    public static String name(int palette) { return planet(palette) || moon(palette) ? NAMES[palette - 10] : ""; }

    public static int color(int palette) { return planet(palette) || moon(palette) ? COLORS[palette - 10] : 0; }
}
