/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the weather a world has at a given time. */
package com.butterjaffa.noeabosses;

public final class PlanetClimate {
    public enum Weather { CLEAR, WINDY, RAIN, STORM, SNOW, ASHFALL }

    public record Climate(Weather weather, double temperature) {}

    private PlanetClimate() {}

    /** The weather changes every in-game day (24000 ticks), picked from the seed. */
    public static Climate sample(long seed, long gameTime, boolean moon, double biome) {
        if (moon) return new Climate(Weather.CLEAR, -40.0);
        Weather[] all = Weather.values();
        long day = Math.floorDiv(gameTime, 24000L);
        Weather w = all[(int) Math.floorMod(PlanetTerrainShape.mix(seed + day), (long) all.length)];
        return new Climate(w, 30.0 * biome - 5.0);
    }
}
