/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: a planet's terrain as plain hashed value noise (theme, height, detail, biome). */
package com.butterjaffa.noeabosses;

public final class PlanetTerrainShape {
    /** In the order the mod reads the ordinals in (BodyLook: 0 temperate, 2 iced, 4 molten, 5 dunes, 6 moon). */
    public enum Theme { VERDANT, CRIMSON, GLACIAL, ASTRAL, VOLCANIC, DUNE, LUNAR }

    /** One ground sample: height in blocks (sea at 64), detail in -1..1, biome in 0..1. */
    public record Sample(Theme theme, double height, double detail, int biome) {}

    private PlanetTerrainShape() {}

    /** The side of the square surface of a world, in blocks. */
    public static int width(boolean moon) { return moon ? 512 : 1024; }

    public static Theme theme(long seed, boolean moon, int palette) {
        if (moon) return Theme.LUNAR;
        // A planet's theme is its terrain palette's: palette 0 is the living world, 4 the fire world.
        return Theme.values()[Math.floorMod(palette, 6)];
    }

    public static boolean ocean(Theme theme) {
        return theme == Theme.VERDANT || theme == Theme.GLACIAL || theme == Theme.CRIMSON;
    }

    public static Sample sample(long id, long seed, int x, int z, boolean moon, int palette) {
        // The surface wraps east-west with the world's width, so a world's map meets itself at its seam.
        int w = width(moon);
        double base = noise(seed, x / 128.0, z / 128.0, w / 128);
        double detail = noise(seed ^ 0x5DEECE66DL, x / 16.0, z / 16.0, w / 16) * 2.0 - 1.0;
        int biome = (int) Math.floor(noise(seed ^ id, x / 256.0, z / 256.0, w / 256) * 8.0);
        double height = 64.0 + (base - 0.45) * (moon ? 24.0 : 48.0) + detail * 3.0;
        return new Sample(theme(seed, moon, palette), height, detail, biome);
    }

    /** Smooth value noise in 0..1, repeating every {@code period} cells along x. */
    static double noise(long seed, double x, double z, int period) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        int xa = Math.floorMod(x0, period), xb = Math.floorMod(x0 + 1, period);
        double a = corner(seed, xa, z0), b = corner(seed, xb, z0);
        double c = corner(seed, xa, z0 + 1), d = corner(seed, xb, z0 + 1);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double corner(long seed, int x, int z) {
        return (mix(seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL)) >>> 11) / (double) (1L << 53);
    }

    static long mix(long v) {
        v = (v ^ (v >>> 33)) * 0xff51afd7ed558ccdL;
        v = (v ^ (v >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return v ^ (v >>> 33);
    }
}
