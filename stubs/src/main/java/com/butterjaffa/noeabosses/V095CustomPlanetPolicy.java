/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the ids custom planets get from their names. */
package com.butterjaffa.noeabosses;

public final class V095CustomPlanetPolicy {
    private V095CustomPlanetPolicy() {}

    /** The same fixed id a named body of that name gets. */
    public static long stableId(String name) { return CanonicalSolarSystem.stableId(name == null ? "" : name); }
}
