/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: which material and colour a planet's ground shows. */
package com.butterjaffa.noeabosses;

public final class PlanetSurfaceStyle {
    public enum Material {
        GRASS(0x5FA046), SAND(0xD8C58A), STONE(0x8A8A8A), SNOW(0xF0F4F8), MAGMA(0xD9501E), WATER(0x2F5FB0);

        public final int rgb;

        Material(int rgb) { this.rgb = rgb; }
    }

    private static final int[] WATER = {0x2F5FB0, 0x6A2C70, 0x3B7F8F, 0x264D73, 0x7A5C2E, 0x4A90E2};

    private PlanetSurfaceStyle() {}

    /** The terrain palette of a body palette; 0 is the cloudy temperate one. */
    public static int terrainPalette(int palette) { return Math.floorMod(palette, 6); }

    public static int water(int palette) { return WATER[Math.floorMod(palette, WATER.length)]; }

    public static Material material(PlanetTerrainShape.Sample sample, int palette, long seed, int x, int z) {
        if (sample.theme() == PlanetTerrainShape.Theme.VOLCANIC && sample.detail() > 0.3) return Material.MAGMA;
        if (sample.height() < 64.0) return Material.WATER;
        if (sample.height() < 66.0) return Material.SAND;
        if (sample.theme() == PlanetTerrainShape.Theme.GLACIAL || sample.height() > 90.0) return Material.SNOW;
        if (sample.theme() == PlanetTerrainShape.Theme.LUNAR || sample.theme() == PlanetTerrainShape.Theme.DUNE) return Material.STONE;
        return Material.GRASS;
    }

    public static int orbitColor(long id, long seed, int palette, boolean moon, int x, int z) {
        PlanetTerrainShape.Sample sample = PlanetTerrainShape.sample(id, seed, x, z, moon, palette);
        return material(sample, palette, seed, x, z).rgb;
    }
}
