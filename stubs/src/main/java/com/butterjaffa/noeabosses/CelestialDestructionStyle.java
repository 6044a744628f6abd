/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: how long a body's end takes and the colours it burns in. */
package com.butterjaffa.noeabosses;

public final class CelestialDestructionStyle {
    private static final int[] CORES = {0xFF6A2A, 0xFFC04A, 0xE04AFF, 0x4AD0FF, 0xFFF4C0};
    private static final int[] DUSTS = {0x6B4A3A, 0x8A7A5A, 0x4A3A6B, 0x3A5A6B, 0x7A6A4A};

    public final int core;
    public final int dust;

    private CelestialDestructionStyle(int core, int dust) {
        this.core = core;
        this.dust = dust;
    }

    public static CelestialDestructionStyle of(long id, int kind, int palette) {
        int pick = (int) Math.floorMod(id ^ palette, (long) CORES.length);
        return new CelestialDestructionStyle(kind == 4 ? CORES[4] : CORES[pick], DUSTS[pick]);
    }

    /** Ticks from the first blow to the collapse: stars 200, gas giants 140, others 100. */
    public static int collapseTicks(int kind) {
        return kind == 4 ? 200 : kind == 2 ? 140 : 100;
    }

    /** Ticks the whole picture lasts: the collapse and 200 ticks of debris. */
    public static int lifetime(int kind) {
        return collapseTicks(kind) + 200;
    }

    /** The distance at which something that far is drawn, squeezed inside the horizon. */
    public static double projection(double distance, double far) {
        if (distance <= 0.0 || far <= 0.0) return 0.0;
        return far * distance / (distance + far);
    }
}
